/*
 * Reads an SDP media line into a MediaDescriptionField: media name, port, an optional port count
 * after '/', the protocol, then one or more format names. For example, "audio 49170/2 RTP/AVP 0 8"
 * gives media audio, port 49170, port count 2, protocol RTP/AVP and formats 0 and 8.
 */
package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.http.parser.Lexer;
import com.normetro.http.parser.Token;

import java.text.ParseException;

public class MediaDescriptionFieldParser extends FieldParser
{

	public MediaDescriptionFieldParser(String field) {
		super(field);
	}

	public MediaDescriptionFieldParser(Lexer lexer) {
		super(lexer);
	}

	public SDPField parse() throws ParseException
	{
		fieldName(2056);
		MediaDescriptionField md = new MediaDescriptionField();
		// The media name is read as a token
		Token media = m_lexer.match(Lexer.ID);
		String mediaName = media.getTokenValue();
		md.setMedia(mediaName);

		m_lexer.SPorHT();
		String port = m_lexer.number();
		md.setPort(Integer.parseInt(port));
		m_lexer.SPorHT();
		// Optional port count.
		if (m_lexer.lookAhead(0) == '/') {
			// Consumes the '/' so that number() reads the count digits that follow it.
			m_lexer.match('/');
			String portCount = m_lexer.number();
			md.setPortCount(Integer.parseInt(portCount));
			m_lexer.SPorHT();
		}
		// The protocol runs up to the next space, so a slash inside it, as in RTP/AVP, stays part
		// of the protocol.
		String proto = m_lexer.getNextToken(' ');

		md.setProtocol(proto);

		m_lexer.SPorHT();

		// Get the format info.
		Token fmt = m_lexer.match(Lexer.ID);
		String fmtname = fmt.getTokenValue();
		md.addFormat(fmtname);
		// Collect the remaining format names.
		while (m_lexer.lookAhead(0) == ' ') {
			m_lexer.SPorHT();
			fmt = m_lexer.match(Lexer.ID);
			fmtname = fmt.getTokenValue();
			// An empty format token ends the list early.
			if (fmtname.length() == 0)
				break;
			else
				md.addFormat(fmtname);
		}
		// Trailing whitespace.
		m_lexer.trailingWS();
		return md;
	}
}
