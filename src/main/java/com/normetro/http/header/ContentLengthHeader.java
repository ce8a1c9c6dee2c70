/*
 * Declares the Content-Length header, whose value getContentLength returns as an int.
 */
package com.normetro.http.header;

public interface ContentLengthHeader extends Header {
    public static final String NAME = "Content-Length";

    public int getContentLength();
}
