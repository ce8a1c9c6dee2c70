/*
 * An RTSP-typed HTTP status line with no added behaviour.
 */
package com.normetro.rtsp.header.impl;

public class StatusLine extends com.normetro.http.header.impl.StatusLine {

	public StatusLine(String version, int statusCode, String reasonPhrase) {
		super(version, statusCode, reasonPhrase);
	}
}
