/*
 * Parses a field line whose keyword token is 2059 through the inherited fieldValue, and wraps the
 * trimmed rest of the line in a BandwidthField.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.BandwidthField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

public class BandwidthFieldParser extends FieldParser
{
	public BandwidthFieldParser(String field) {
		super(field);
	}

	public SDPField parse() throws ParseException
	{
		return new BandwidthField(fieldValue(2059));
	}
}
