/*
 * Holds the first line of a response; its fields are final, so it never changes after
 * construction.
 */
package com.normetro.http.header.impl;

/**
 * "VERSION code reason" CRLF.
 */
public class StatusLine {
    private final String m_version;
    private final int m_statusCode;
    private final String m_reasonPhrase;

    public StatusLine(String version, int statusCode, String reasonPhrase) {
        m_version = version;
        m_statusCode = statusCode;
        m_reasonPhrase = reasonPhrase;
    }

    public String getVersion() {
        return m_version;
    }

    public int getStatusCode() {
        return m_statusCode;
    }

    public String getReasonPhrase() {
        return m_reasonPhrase;
    }

    /**
     * E.g. "HTTP/1.0", 404 and "Not Found" give "HTTP/1.0 404 Not Found\r\n".
     */
    public String encode() {
        return m_version + " " + m_statusCode + " " + m_reasonPhrase + "\r\n";
    }
}
