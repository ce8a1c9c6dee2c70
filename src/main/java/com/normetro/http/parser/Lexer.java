package com.normetro.http.parser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads one text (a URL, an SDP field line or a MIME header line) from left to right. Shared by
 * the URL, SDP field and entity header parsers; each names its keyword table ("http_urlLexer",
 * "sdpLexer", "command_keywordLexer"). Past the end, lookAhead gives '\0'.
 */
public class Lexer {
    /** Type of a run of token characters (RFC 2616 2.2 token). */
    public static final int ID = 0xFFF;
    /** Keywords are numbered from here; a separator's type is the character itself. */
    public static final int START = 2051;

    private static final Map<String, Map<String, Integer>> KEYWORDS = new HashMap<String, Map<String, Integer>>();

    static {
        addKeywords("http_urlLexer", "http", "https");
        // In the order of FieldParserFactory's table.
        addKeywords("sdpLexer", "v", "o", "s", "a", "t", "m", "i", "c", "b", "k");
        addKeywords("command_keywordLexer", "content-language");
    }

    private static void addKeywords(String lexerName, String... words) {
        Map<String, Integer> table = new HashMap<String, Integer>();
        for (int i = 0; i < words.length; i++) {
            table.put(words[i], START + i);
        }
        KEYWORDS.put(lexerName, table);
    }

    private final String m_buffer;
    private int m_ptr;
    private Map<String, Integer> m_keywords;
    private Token m_match;

    public Lexer(String lexerName, String input) {
        m_buffer = input;
        selectLexer(lexerName);
    }

    public void selectLexer(String lexerName) {
        m_keywords = KEYWORDS.containsKey(lexerName) ? KEYWORDS.get(lexerName) : new HashMap<String, Integer>();
    }

    public char lookAhead(int k) throws ParseException {
        int i = m_ptr + k;
        return i < m_buffer.length() ? m_buffer.charAt(i) : '\0';
    }

    public void consume(int n) {
        m_ptr = Math.min(m_ptr + n, m_buffer.length());
    }

    private static boolean isTokenChar(char c) {
        return isAlpha(c) || isDigit(c) || "-!#$%&'*+.^_`|~".indexOf(c) != -1;
    }

    private String readId() {
        int start = m_ptr;
        while (m_ptr < m_buffer.length() && isTokenChar(m_buffer.charAt(m_ptr))) {
            m_ptr++;
        }
        return m_buffer.substring(start, m_ptr);
    }

    /**
     * Matches a run of token characters (ID), a keyword of this lexer, or the one separator
     * character given. An ID may be empty only at the end of the line.
     */
    public Token match(int tokenType) throws ParseException {
        int start = m_ptr;
        if (tokenType == ID) {
            String id = readId();
            if (id.length() == 0 && lookAhead(0) != '\r' && lookAhead(0) != '\n' && lookAhead(0) != '\0') {
                throw new ParseException("Lexer::match: expecting a token at: " + m_buffer.substring(start), start);
            }
            m_match = new Token(ID, id);
        } else if (tokenType >= START) {
            String id = readId();
            Integer type = m_keywords.get(id.toLowerCase());
            if (type == null || type != tokenType) {
                m_ptr = start;
                throw new ParseException("Lexer::match: unexpected keyword: " + id, start);
            }
            m_match = new Token(tokenType, id);
        } else {
            if (lookAhead(0) != tokenType) {
                throw new ParseException("Lexer::match: expecting '" + (char) tokenType + "' at: " + m_buffer.substring(start), start);
            }
            consume(1);
            m_match = new Token(tokenType, charAsString((char) tokenType));
        }
        return m_match;
    }

    public Token getMatch() {
        return m_match;
    }

    /**
     * The next tokens, typed as match would type them, without consuming them.
     */
    public ArrayList<Token> peekNextToken(int ntokens) throws ParseException {
        int start = m_ptr;
        ArrayList<Token> tokens = new ArrayList<Token>();
        while (tokens.size() < ntokens && m_ptr < m_buffer.length()) {
            char c = lookAhead(0);
            if (isTokenChar(c)) {
                String id = readId();
                Integer type = m_keywords.get(id.toLowerCase());
                tokens.add(new Token(type == null ? ID : type, id));
            } else {
                consume(1);
                tokens.add(new Token(c, charAsString(c)));
            }
        }
        m_ptr = start;
        return tokens;
    }

    public static String charAsString(char ch) {
        return String.valueOf(ch);
    }

    /**
     * The next nchars characters, not consumed.
     */
    public String charAsString(int nchars) {
        return m_buffer.substring(m_ptr, Math.min(m_ptr + nchars, m_buffer.length()));
    }

    public static boolean isHexDigit(char ch) {
        return isDigit(ch) || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
    }

    public static boolean isAlpha(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    public static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /** Skips spaces and tabs. */
    public void SPorHT() {
        while (m_ptr < m_buffer.length() && (m_buffer.charAt(m_ptr) == ' ' || m_buffer.charAt(m_ptr) == '\t')) {
            m_ptr++;
        }
    }

    /** Skips spaces, tabs and the line end. */
    public void trailingWS() {
        while (m_ptr < m_buffer.length() && " \t\r\n".indexOf(m_buffer.charAt(m_ptr)) != -1) {
            m_ptr++;
        }
    }

    /**
     * The text up to the delimiter (or the end), which is left unread.
     */
    public String getNextToken(char delim) {
        int end = m_buffer.indexOf(delim, m_ptr);
        String s = m_buffer.substring(m_ptr, end == -1 ? m_buffer.length() : end);
        m_ptr += s.length();
        return s;
    }

    /**
     * The text up to the character, which is consumed too.
     */
    public String getString(char c) {
        String s = getNextToken(c);
        consume(1);
        return s;
    }

    /** A run of digits, possibly empty. */
    public String number() {
        int start = m_ptr;
        while (m_ptr < m_buffer.length() && isDigit(m_buffer.charAt(m_ptr))) {
            m_ptr++;
        }
        return m_buffer.substring(start, m_ptr);
    }

    /**
     * A quoted-string (RFC 2616 2.2) without its quotes; a backslash keeps the next character.
     * Null if no quote comes next.
     */
    public String quotedString() throws ParseException {
        if (lookAhead(0) != '"') {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = m_ptr + 1; i < m_buffer.length(); i++) {
            char c = m_buffer.charAt(i);
            if (c == '"') {
                m_ptr = i + 1;
                return sb.toString();
            }
            if (c == '\\' && i + 1 < m_buffer.length()) {
                c = m_buffer.charAt(++i);
            }
            sb.append(c);
        }
        throw new ParseException("Lexer::quotedString: no closing quote", m_ptr);
    }

    /** The rest of the line, with its line end. */
    public String getLine() {
        int end = m_buffer.indexOf('\n', m_ptr);
        String s = m_buffer.substring(m_ptr, end == -1 ? m_buffer.length() : end + 1);
        m_ptr += s.length();
        return s;
    }

    /** Name of an SDP field "n=value"; null without '='. */
    public static String getFieldName(String line) {
        return part(line, '=', true);
    }

    /** Value of an SDP field, trimmed; "" for "s=", null without '='. */
    public static String getFieldValue(String line) {
        return part(line, '=', false);
    }

    public static String getHeaderName(String line) {
        return part(line, ':', true);
    }

    public static String getHeaderValue(String line) {
        return part(line, ':', false);
    }

    private static String part(String line, char sep, boolean name) {
        int i = line.indexOf(sep);
        if (i == -1) {
            return null;
        }
        return (name ? line.substring(0, i) : line.substring(i + 1)).trim();
    }
}
