/*
 * Parses a field line whose keyword token is 2055 through the inherited fieldValue and wraps the
 * trimmed rest in a TimeField.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.TimeField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

public class TimeFieldParser extends FieldParser
{
	public TimeFieldParser(String field) {
		super(field);
	}

	public SDPField parse() throws ParseException
	{
		return new TimeField(fieldValue(2055));
	}
}
