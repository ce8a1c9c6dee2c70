/*
 * Parses a status line into version, three-digit code and reason, and builds a StatusLine from
 * them. The protocol name defaults to HTTP, and the protected constructor lets subclasses set
 * another.
 */
package com.normetro.http.parser;

import com.normetro.http.header.impl.StatusLine;

import java.text.ParseException;

/**
 * Parses "PROTOCOL/major.minor code reason"; the reason may hold spaces or be empty.
 */
public class StatusLineParser {
    private final String m_line;
    private final String m_protocol;

    public StatusLineParser(String line) {
        this(line, "HTTP");
    }

    protected StatusLineParser(String line, String protocol) {
        m_line = line;
        m_protocol = protocol;
    }

    public StatusLine parse() throws ParseException {
        // The limit of 3 keeps spaces inside the reason, e.g. "HTTP/1.1 404 Not Found" gives the
        // reason "Not Found".
        String[] parts = m_line.trim().split(" ", 3);
        if (parts.length < 2 || !parts[0].matches(m_protocol + "/[0-9]+\\.[0-9]+") || !parts[1].matches("[0-9]{3}")) {
            throw new ParseException("StatusLineParser: invalid status line: " + m_line.trim(), 0);
        }
        // A line with no reason part gets an empty reason instead of failing.
        return new StatusLine(parts[0], Integer.parseInt(parts[1]), parts.length == 3 ? parts[2].trim() : "");
    }
}
