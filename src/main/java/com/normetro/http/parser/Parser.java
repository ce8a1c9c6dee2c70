/*
 * Base for parsers that read through a Lexer; each subclass sets m_lexer itself, and its
 * exceptions carry offset 0.
 */
package com.normetro.http.parser;

import java.text.ParseException;

/**
 * Base of the lexer-driven parsers.
 */
public abstract class Parser {
    protected Lexer m_lexer;

    protected ParseException createParseException(String msg) {
        return new ParseException(msg, 0);
    }
}
