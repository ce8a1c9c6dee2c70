/*
 * Types the RTSP Require header, which also carries an option tag.
 */
package com.normetro.rtsp.header;

public interface RequireHeader extends Header, OptionTag {
	public static final String NAME = "Require";
}
