/*
 * Parses a field line whose keyword token is 2058 through the inherited fieldValue, and wraps the
 * trimmed rest of the line in a ConnectionField.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.ConnectionField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

public class ConnectionFieldParser extends FieldParser
{
	public ConnectionFieldParser(String field) {
		super(field);
	}

	public SDPField parse() throws ParseException
	{
		return new ConnectionField(fieldValue(2058));
	}
}
