package com.normetro.rtsp.header;

/**
 * An RTSP header; RTSP headers have the form of HTTP ones (RFC 2326 12).
 */
public interface Header extends com.normetro.http.header.Header {
}
