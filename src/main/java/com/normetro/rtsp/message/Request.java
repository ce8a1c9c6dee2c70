/*
 * Holds a request line and passes method and URI access through to it. getRequestLine returns that
 * same object, and it is changed in place, so changes made through it show in the request.
 */
package com.normetro.rtsp.message;

import com.normetro.rtsp.address.URI;
import com.normetro.rtsp.header.Version;
import com.normetro.rtsp.header.impl.RequestLine;

public class Request extends Message {
	/**
	 * By default only the version is filled; method and URI stay null until set.
	 */
	private RequestLine m_requestLine = new RequestLine(null, null, Version.RTSP_VERSION_STRING);

	public RequestLine getRequestLine() {
		return m_requestLine;
	}

	public void setRequestLine(RequestLine requestLine) {
		m_requestLine = requestLine;
	}

	public String getMethod() {
		return m_requestLine.getMethod();
	}

	public void setMethod(String method) {
		m_requestLine.setMethod(method);
	}

	public URI getRequestURI() {
		return m_requestLine.getURI();
	}

	public void setRequestURI(URI uri) {
		m_requestLine.setURI(uri);
	}

	protected String encodeFirstLine() {
		return m_requestLine.encode();
	}
}
