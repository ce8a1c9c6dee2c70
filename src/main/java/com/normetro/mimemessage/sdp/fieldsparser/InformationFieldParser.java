/*
 * Parses a field line whose keyword token is 2057 through the inherited fieldValue, and wraps the
 * trimmed rest of the line in an InformationField.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.InformationField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

public class InformationFieldParser extends FieldParser
{
	public InformationFieldParser(String field) {
		super(field);
	}

	public SDPField parse() throws ParseException
	{
		return new InformationField(fieldValue(2057));
	}
}
