package com.normetro.rtsp.parser;

import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.impl.RequestLine;

import java.text.ParseException;

/**
 * Parses "METHOD uri RTSP/1.0"; anything else throws, which is how binary data is told apart.
 */
public class RequestLineParser extends com.normetro.http.parser.RequestLineParser {

	public RequestLineParser(String line) {
		super(line, "RTSP");
	}

	@Override
	public RequestLine parse() throws ParseException {
		String[] parts = split();
		return new RequestLine(parts[0], new URIImpl(parts[1]), parts[2]);
	}
}
