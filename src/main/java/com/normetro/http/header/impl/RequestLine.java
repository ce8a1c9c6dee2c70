/*
 * Holds the first line of a request and writes it out as the method, the URI and the version,
 * separated by single spaces.
 */
package com.normetro.http.header.impl;

import com.normetro.http.address.URI;

/**
 * "METHOD uri VERSION" CRLF.
 */
public class RequestLine {
    private String m_method;
    /**
     * Written through string concatenation, so encode uses the URI's toString; for URIImpl that is
     * its text.
     */
    private URI m_uri;
    private String m_version;

    public RequestLine(String method, URI uri, String version) {
        m_method = method;
        m_uri = uri;
        m_version = version;
    }

    public String getMethod() {
        return m_method;
    }

    public void setMethod(String method) {
        m_method = method;
    }

    public URI getURI() {
        return m_uri;
    }

    public void setURI(URI uri) {
        m_uri = uri;
    }

    public void setVersion(String version) {
        m_version = version;
    }

    /**
     * E.g. "GET", "/live.sdp" and "HTTP/1.0" give "GET /live.sdp HTTP/1.0\r\n"; a null field is
     * written as the text "null".
     */
    public String encode() {
        return m_method + " " + m_uri + " " + m_version + "\r\n";
    }
}
