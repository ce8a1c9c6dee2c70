/*
 * Parses a field line whose keyword token is 2053 through the inherited fieldValue, and wraps the
 * trimmed rest of the line in a SessionNameField.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.SessionNameField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

public class SessionNameFieldParser extends FieldParser
{
	public SessionNameFieldParser(String field) {
		super(field);
	}

	public SDPField parse() throws ParseException
	{
		return new SessionNameField(fieldValue(2053));
	}
}
