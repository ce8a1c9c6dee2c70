/*
 * Splits a request line on runs of spaces into method, URI text and version, and checks each part
 * with a regular expression. parse() then builds a RequestLine, with the URI text parsed by
 * URIImpl. The protocol name defaults to HTTP, and subclasses can pass another one to the
 * protected constructor.
 */
package com.normetro.http.parser;

import com.normetro.http.address.URIImpl;
import com.normetro.http.header.impl.RequestLine;

import java.text.ParseException;

/**
 * Parses "METHOD uri PROTOCOL/major.minor" (spaces around the line allowed).
 */
public class RequestLineParser {
    private final String m_line;
    /**
     * Goes into the version pattern as regex text, followed by "/major.minor".
     */
    private final String m_protocol;

    public RequestLineParser(String line) {
        this(line, "HTTP");
    }

    protected RequestLineParser(String line, String protocol) {
        m_line = line;
        m_protocol = protocol;
    }

    /**
     * Method, URI text and version; throws unless the line has exactly that form.
     */
    protected String[] split() throws ParseException {
        // Trimming first keeps leading blanks from giving an empty first part, e.g. "  GET  /a
        // HTTP/1.1 " gives exactly three parts.
        String[] parts = m_line.trim().split(" +");
        // A fourth part, a method with a space or other non-token character, or a version like
        // "HTTP/1" makes the line fail.
        if (parts.length != 3 || !parts[0].matches("[-!#$%&'*+.^_`|~0-9A-Za-z]+")
                || !parts[2].matches(m_protocol + "/[0-9]+\\.[0-9]+")) {
            throw new ParseException("RequestLineParser: invalid request line: " + m_line.trim(), 0);
        }
        return parts;
    }

    public RequestLine parse() throws ParseException {
        String[] parts = split();
        return new RequestLine(parts[0], new URIImpl(parts[1]), parts[2]);
    }
}
