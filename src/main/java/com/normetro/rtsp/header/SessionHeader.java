package com.normetro.rtsp.header;

/**
 * Session: id[;timeout=seconds] (RFC 2326 12.37).
 */
public interface SessionHeader extends Header {
	public static final String NAME = "Session";

	public String getSessionId();

	/** The timeout in seconds; -1 when none is given. */
	public int getTimeout();
}
