/*
 * A response message whose first line is its StatusLine.
 */
package com.normetro.http.message;

import com.normetro.http.header.impl.StatusLine;

public class Response extends Message {
    /**
     * Null until setStatusLine runs; MessageFactory.createResponse sets it at once.
     */
    private StatusLine m_statusLine;

    public void setStatusLine(StatusLine statusLine) {
        m_statusLine = statusLine;
    }

    public int getStatusCode() {
        return m_statusLine.getStatusCode();
    }

    public String getReasonPhrase() {
        return m_statusLine.getReasonPhrase();
    }

    protected String encodeFirstLine() {
        return m_statusLine.encode();
    }
}
