/*
 * A content type and subtype pair, such as a type "application" with a subtype "sdp", that can be
 * read and set separately.
 */
package com.normetro.rtsp.header;

public interface MediaType {
	public abstract String getContentSubType();

	public abstract String getContentType();

	public abstract void setContentSubType(String contentSubType);

	public abstract void setContentType(String contentType);
}
