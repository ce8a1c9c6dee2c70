/*
 * Types the RTSP Content-Encoding header, which also carries an encoding.
 */
package com.normetro.rtsp.header;

public interface ContentEncodingHeader extends Header, Encoding {
	public static final String NAME = "Content-Encoding";
}
