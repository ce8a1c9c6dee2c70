package com.normetro.mimemessage.sdp.fields;

import com.normetro.mimemessage.sdp.fieldsparser.FieldParserFactory;

import java.text.ParseException;

/**
 * One SDP line (RFC 4566 5): a one-letter type, '=', the value, CRLF.
 */
public abstract class SDPField {
	private final String m_name;

	protected SDPField(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	protected abstract String encodeBody();

	public String encode() {
		return m_name + "=" + encodeBody() + "\r\n";
	}

	/**
	 * Parses one line with the parser the field letter selects.
	 */
	public static SDPField parseField(String line) throws ParseException {
		return FieldParserFactory.createParser(line).parse();
	}
}
