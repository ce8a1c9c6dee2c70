package com.normetro.rtsp.parser;

import java.text.ParseException;

public class ParserFactory {

	/**
	 * A parser for one header line; a line without ':' throws.
	 */
	public static HeaderParser createParser(String line) throws ParseException {
		return new HeaderParser(line);
	}
}
