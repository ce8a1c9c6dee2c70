package com.normetro.rtsp.message;

import com.normetro.mimemessage.MIMEMessage;
import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.ContentTypeHeader;
import com.normetro.rtsp.header.impl.HeaderImpl;
import com.normetro.rtsp.header.impl.StatusLine;

import java.text.ParseException;

public class Response extends Message {
	private StatusLine m_statusLine;

	public void setStatusLine(StatusLine statusLine) {
		m_statusLine = statusLine;
	}

	public int getStatusCode() {
		return m_statusLine.getStatusCode();
	}

	public String getReasonPhrase() {
		return m_statusLine.getReasonPhrase();
	}

	/**
	 * The body parsed as the MIME type its Content-Type names; null without body or type.
	 */
	public MIMEMessage getMIMEContent() throws ParseException {
		ContentTypeHeader type = (ContentTypeHeader) getHeader(ContentTypeHeader.NAME);
		if (type == null || m_content == null) {
			return null;
		}
		return MIMEMessage.parseMessage(m_content, type.getContentType(), type.getContentSubType(), null);
	}

	/**
	 * Sets the body to the encoded content, with its Content-Type and Content-Length.
	 */
	public void setContent(MIMEMessage content, ContentTypeHeader type) {
		String body = content.encode();
		addHeader(type);
		addHeader(new HeaderImpl(ContentLengthHeader.NAME, Integer.toString(body.length())));
		setMessageContent(body);
	}

	protected String encodeFirstLine() {
		return m_statusLine.encode();
	}
}
