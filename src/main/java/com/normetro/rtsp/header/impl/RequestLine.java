/*
 * Narrows the HTTP request line to RTSP by taking an RTSP URI and casting getURI back to it.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.address.URI;

public class RequestLine extends com.normetro.http.header.impl.RequestLine {

	public RequestLine(String method, URI uri, String version) {
		super(method, uri, version);
	}

	@Override
	public URI getURI() {
		return (URI) super.getURI();
	}
}
