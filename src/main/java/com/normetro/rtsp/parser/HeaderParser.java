/*
 * Builds a header object from the name and value the parent constructor read from the line. Names
 * are compared case-insensitively, and the first branch that matches decides the header type.
 */
package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.CSeqHeader;
import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.ContentTypeHeader;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.SessionHeader;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.impl.ExtensionHeaderList;
import com.normetro.rtsp.header.impl.HeaderImpl;
import com.normetro.rtsp.header.impl.ParametersHeaderImpl;
import com.normetro.rtsp.header.impl.TransportHeaderList;

import java.text.ParseException;

/**
 * Parses one RTSP header line: CSeq, Content-Length, Content-Type and Session into their typed
 * headers, Transport into a TransportHeaderList (one spec per comma), any other name into an
 * ExtensionHeaderList.
 */
public class HeaderParser extends com.normetro.http.parser.HeaderParser {

	public HeaderParser(String line) throws ParseException {
		super(line);
	}

	@Override
	public Header parse() throws ParseException {
		if (m_name.equalsIgnoreCase(ContentLengthHeader.NAME) || m_name.equalsIgnoreCase(CSeqHeader.NAME)) {
			// Both numeric headers go through the parent's parseNumber and are then kept as a
			// plain HeaderImpl, whose getters parse the text again on each read.
			parseNumber();
			return new HeaderImpl(m_name, m_value);
		}
		if (m_name.equalsIgnoreCase(ContentTypeHeader.NAME)) {
			return new HeaderImpl(m_name, m_value);
		}
		if (m_name.equalsIgnoreCase(SessionHeader.NAME)) {
			return new ParametersHeaderImpl(m_name, m_value);
		}
		if (m_name.equalsIgnoreCase(TransportHeader.NAME)) {
			TransportHeaderList list = new TransportHeaderList();
			// Each comma-separated spec becomes its own parameter header:
			// "RTP/AVP;client_port=8000-8001,RTP/AVP/TCP;interleaved=0-1" yields two entries, in
			// the order written.
			for (String spec : m_value.split(",")) {
				list.add(new ParametersHeaderImpl(m_name, spec.trim()));
			}
			return list;
		}
		// Even one line yields a list, holding a single entry.
		ExtensionHeaderList list = new ExtensionHeaderList();
		list.add(new HeaderImpl(m_name, m_value));
		return list;
	}
}
