/*
 * Types the RTSP Accept header, which also carries a media type.
 */
package com.normetro.rtsp.header;

public interface AcceptHeader extends Header, MediaType {
	public static final String NAME = "Accept";
}
