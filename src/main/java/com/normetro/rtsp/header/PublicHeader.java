/*
 * Types the RTSP Public header and holds the name written for it.
 */
package com.normetro.rtsp.header;

public interface PublicHeader extends Header {
	public static final String NAME = "Public";
}
