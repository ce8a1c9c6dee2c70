/*
 * A request message whose first line is a RequestLine; the method and URI setters write into that
 * line.
 */
package com.normetro.http.message;

import com.normetro.http.address.URI;
import com.normetro.http.header.impl.RequestLine;

public class Request extends Message {
    /**
     * Starts with version HTTP/1.0 and no method or URI, so both must be set before encode, or the
     * line reads "null null HTTP/1.0".
     */
    private RequestLine m_requestLine = new RequestLine(null, null, "HTTP/1.0");

    /**
     * Replaces the whole line, so any later setter changes the new object.
     */
    public void setRequestLine(RequestLine requestLine) {
        m_requestLine = requestLine;
    }

    public String getMethod() {
        return m_requestLine.getMethod();
    }

    public void setMethod(String method) {
        m_requestLine.setMethod(method);
    }

    public void setRequestURI(URI uri) {
        m_requestLine.setURI(uri);
    }

    public void setHTTPVersion(String version) {
        m_requestLine.setVersion(version);
    }

    protected String encodeFirstLine() {
        return m_requestLine.encode();
    }
}
