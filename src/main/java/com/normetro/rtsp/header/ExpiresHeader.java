package com.normetro.rtsp.header;

/**
 * The Expires entity-header field gives a time after which the response is
 * considered stale.
 */
public interface ExpiresHeader extends Header {

	public static final String NAME = "Expires";

	/**
	 * In seconds, as named in HeaderFactory.createExpiresHeader.
	 */
	public int getExpires();

	public void setExpires(int expTime);
}
