/*
 * Types the RTSP Content-Type header, which also carries a media type.
 */
package com.normetro.rtsp.header;

public interface ContentTypeHeader extends Header, MediaType {
	public static final String NAME = "Content-Type";
}
