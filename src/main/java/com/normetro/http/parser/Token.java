package com.normetro.http.parser;

/**
 * A lexer token: its type (Lexer.ID for a run of token characters, a keyword number, or the
 * separator character itself) and its text.
 */
public class Token {
    public String m_tokenValue;
    public int m_tokenType;

    public Token(int tokenType, String tokenValue) {
        m_tokenType = tokenType;
        m_tokenValue = tokenValue;
    }

    public String getTokenValue() {
        return m_tokenValue;
    }

    public int getTokenType() {
        return m_tokenType;
    }
}
