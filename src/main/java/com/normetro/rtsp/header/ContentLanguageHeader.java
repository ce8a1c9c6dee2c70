/*
 * Types the RTSP Content-Language header and holds its written name.
 */
package com.normetro.rtsp.header;

public interface ContentLanguageHeader extends Header {
	public static final String NAME = "Content-Language";
}
