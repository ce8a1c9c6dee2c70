package com.normetro.http.header;

/**
 * One message header; encode gives its line(s), each ending in CRLF.
 */
public interface Header {
    public String getName();

    public String encode();
}
