package com.normetro.rtsp.message;

import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.HeaderImpl;

/**
 * An RTSP message (RFC 2326 4); it has the form of an HTTP one and holds only RTSP headers.
 */
public abstract class Message extends com.normetro.http.message.Message {

	public void addHeader(String name, String value) {
		addHeader(new HeaderImpl(name, value));
	}

	@Override
	public Header getHeader(String name) {
		return (Header) super.getHeader(name);
	}

	@Override
	public ContentLengthHeader getContentLength() {
		return (ContentLengthHeader) super.getContentLength();
	}
}
