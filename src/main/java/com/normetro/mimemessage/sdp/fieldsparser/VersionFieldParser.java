/*
 * Parses the version field, whose keyword is matched as Lexer.START, and wraps the trimmed value
 * in a VersionField.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.mimemessage.sdp.fields.VersionField;
import com.normetro.http.parser.Lexer;

import java.text.ParseException;

public class VersionFieldParser extends FieldParser
{
	public VersionFieldParser(String field) {
		super(field);
	}

	public SDPField parse() throws ParseException
	{
		try {
			return new VersionField(fieldValue(Lexer.START));
		} catch (NumberFormatException e) {
			throw new ParseException("VersionFieldParser::parse: " + e, 0);
		}
	}
}
