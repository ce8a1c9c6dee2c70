/*
 * Builds each header as a HeaderImpl, the one class that encodes a name and value pair. Only
 * createHeader validates its input, through checkHeader, which HeaderParser also calls on every
 * parsed line.
 */
package com.normetro.http.header.impl;

import com.normetro.http.header.Header;
import com.normetro.http.header.HeaderFactory;

import java.text.ParseException;

/**
 * Loaded by name by HttpFactory.
 */
public class HeaderFactoryImpl implements HeaderFactory {

    public Header createAcceptHeader(String contentType, String contentSubType) {
        // The value joins type and subtype with a slash, e.g. "application" and "sdp" give
        // "application/sdp".
        return new HeaderImpl("Accept", contentType + "/" + contentSubType);
    }

    public Header createConnectionHeader(String connectionOption) {
        return new HeaderImpl("Connection", connectionOption);
    }

    public Header createContentTypeHeader(String contentType, String contentSubType) {
        return new HeaderImpl("Content-Type", contentType + "/" + contentSubType);
    }

    /**
     * The name must be a token (RFC 2616 2.2) and the value one line.
     */
    public Header createHeader(String name, String value) throws ParseException {
        // The check runs before construction, so a header that fails it is never built.
        checkHeader(name, value);
        return new HeaderImpl(name, value);
    }

    public static void checkHeader(String name, String value) throws ParseException {
        // Only token characters are allowed, and the + needs at least one, so an empty name fails,
        // and so does "X Foo" at its space.
        if (!name.matches("[-!#$%&'*+.^_`|~0-9A-Za-z]+")) {
            throw new ParseException("HeaderFactory: invalid header name: " + name, 0);
        }
        // HeaderImpl.encode writes "Name: value" CRLF, so a CR or LF inside the value would split
        // one header into several lines.
        if (value.indexOf('\r') != -1 || value.indexOf('\n') != -1) {
            throw new ParseException("HeaderFactory: line break in the value of " + name, 0);
        }
    }
}
