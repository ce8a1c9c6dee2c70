/*
 * Lets the HTTP parser check the line with "RTSP" as its protocol name, then copies version, code
 * and reason into an RTSP StatusLine, so callers receive the RTSP type.
 */
package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.impl.StatusLine;

import java.text.ParseException;

/**
 * Parses "RTSP/1.0 code reason".
 */
public class StatusLineParser extends com.normetro.http.parser.StatusLineParser {

	public StatusLineParser(String line) {
		super(line, "RTSP");
	}

	@Override
	public StatusLine parse() throws ParseException {
		com.normetro.http.header.impl.StatusLine s = super.parse();
		return new StatusLine(s.getVersion(), s.getStatusCode(), s.getReasonPhrase());
	}
}
