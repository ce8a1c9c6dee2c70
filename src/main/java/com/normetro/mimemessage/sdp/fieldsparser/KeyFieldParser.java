/*
 * Parses a field line whose keyword token is 2060 through the inherited fieldValue and wraps the
 * trimmed rest in a KeyField.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.KeyField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

public class KeyFieldParser extends FieldParser
{
	public KeyFieldParser(String field) {
		super(field);
	}

	public SDPField parse() throws ParseException
	{
		return new KeyField(fieldValue(2060));
	}
}
