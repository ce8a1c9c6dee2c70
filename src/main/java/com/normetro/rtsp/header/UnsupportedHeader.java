/*
 * Types the RTSP Unsupported header, which also carries an option tag.
 */
package com.normetro.rtsp.header;

public interface UnsupportedHeader extends Header, OptionTag {
	public static final String NAME = "Unsupported";
}
