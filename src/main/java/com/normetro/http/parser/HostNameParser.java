/*
 * Reads the host and optional port from wherever the shared lexer stands, leaving the lexer just
 * past them. A bracketed host is read up to ']', anything else as one run of token characters.
 */
package com.normetro.http.parser;

import com.normetro.http.address.HostPort;

import java.text.ParseException;

/**
 * Reads host [":" port] from a shared lexer; an IPv6 host stays in its brackets.
 */
public class HostNameParser extends Parser {

    public HostNameParser(Lexer lexer) {
        m_lexer = lexer;
    }

    public HostPort parseHostPort() throws ParseException {
        String host;
        // For "[::1]:554", getString returns "[::1" and consumes ']', so the ']' is appended back
        // to give "[::1]".
        if (m_lexer.lookAhead(0) == '[') {
            host = m_lexer.getString(']') + "]";
        } else {
            // Stops at ':' because it is not a token character but '.' is, so "cam.local:554"
            // yields host "cam.local".
            host = m_lexer.match(Lexer.ID).getTokenValue();
        }
        if (host.length() == 0) {
            throw createParseException("HostNameParser::parseHostPort: no host");
        }
        // A port of -1 means the text gave no port.
        int port = -1;
        if (m_lexer.lookAhead(0) == ':') {
            m_lexer.consume(1);
            String number = m_lexer.number();
            if (number.length() == 0) {
                throw createParseException("HostNameParser::parseHostPort: no port after ':'");
            }
            // number() returns digits only, so "cam.local:554" gives 554.
            port = Integer.parseInt(number);
        }
        return new HostPort(host, port);
    }
}
