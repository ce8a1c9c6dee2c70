package com.normetro.rtsp.header;

public interface ContentLengthHeader extends Header {

	public static final String NAME = "Content-Length";

	/**
	 * Length of the message body, as an int.
	 */
	public int getContentLength();

	public void setContentLength(int len);

}
