/*
 * Reads an SDP origin line into an OriginField, in this order: username, session id, session
 * version, net type, address type and address. A ParseException at any step is caught, so the
 * field comes back filled up to that step. Values that were never reached keep their defaults,
 * such as IN and IP4.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.OriginField;
import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.http.parser.Lexer;

import java.text.ParseException;

public class OriginFieldParser extends FieldParser
{

	public OriginFieldParser(String field) {
		super(field);
	}

	public OriginFieldParser(Lexer lexer) {
		super(lexer);
	}

	public SDPField parse() throws ParseException
	{
		try {
			long sessionId;
			long sessionVersion;

			fieldName(2052);

			OriginField myOrigin = new OriginField();

			try {
				// Read the field data.
				myOrigin.setUsername(m_lexer.match(Lexer.ID).getTokenValue());
				// Absorb space.
				m_lexer.SPorHT();

				String sessionIdString = m_lexer.number();
				// A session id too large for a long throws NumberFormatException, which the outer
				// catch turns into a ParseException.
				sessionId = Long.parseLong(sessionIdString);
				myOrigin.setSessionId(sessionId);

				// Absorb space.
				m_lexer.SPorHT();

				// Only the version has its own catch: a non-numeric version token is skipped and
				// the version stays 0.
				try {
					String sessionVersionString = m_lexer.number();
					sessionVersion = Long.parseLong(sessionVersionString);
					myOrigin.setSessionVersion(sessionVersion);
				} catch (NumberFormatException e) {
					// Non-numeric session version; skip the token.
					m_lexer.match(Lexer.ID);
				}

				// Absorb space.
				m_lexer.SPorHT();

				myOrigin.setNetType(m_lexer.match(Lexer.ID).getTokenValue());
				// Absorb space.
				m_lexer.SPorHT();
				myOrigin.setAddressType(m_lexer.match(Lexer.ID).getTokenValue());
				// Absorb space.
				m_lexer.SPorHT();

				myOrigin.setAddress(m_lexer.match(Lexer.ID).getTokenValue());
			} catch (ParseException e) {
			}

			// Get rid of the trailing whitespace.
			m_lexer.trailingWS();

			return myOrigin;
		} catch (NumberFormatException e) {
			// The error offset is always 0, not the position in the text.
			throw new ParseException("OriginFieldParser::parse: " + e, 0);
		}
	}
}
