/*
 * Types the RTSP Connection header and holds the name written for it.
 */
package com.normetro.rtsp.header;

public interface ConnectionHeader extends Header {
	public static final String NAME = "Connection";
}
