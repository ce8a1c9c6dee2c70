/*
 * The RTSP Content-Length header, which is also usable as the HTTP content-length header type and
 * carries the body length as an int.
 */
package com.normetro.rtsp.header;

public interface ContentLengthHeader extends Header, com.normetro.http.header.ContentLengthHeader {

	public static final String NAME = "Content-Length";

	public int getContentLength();

	public void setContentLength(int len);

}
