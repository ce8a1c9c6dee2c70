/*
 * Builds RTSP headers from typed values by formatting each value as text. The result is a
 * HeaderImpl, or a ParametersHeaderImpl for Accept-Language, RTP-Info, Session and Transport.
 * createHeader and createHeaders instead run raw text through HeaderParser, as they would a
 * received line.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.AcceptHeader;
import com.normetro.rtsp.header.AcceptLanguageHeader;
import com.normetro.rtsp.header.AuthorizationHeader;
import com.normetro.rtsp.header.CSeqHeader;
import com.normetro.rtsp.header.ConnectionHeader;
import com.normetro.rtsp.header.ContentEncodingHeader;
import com.normetro.rtsp.header.ContentLanguageHeader;
import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.ContentTypeHeader;
import com.normetro.rtsp.header.ExpiresHeader;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.header.ProxyRequireHeader;
import com.normetro.rtsp.header.PublicHeader;
import com.normetro.rtsp.header.RTPInfoHeader;
import com.normetro.rtsp.header.RequireHeader;
import com.normetro.rtsp.header.ServerHeader;
import com.normetro.rtsp.header.SessionHeader;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.UnsupportedHeader;
import com.normetro.rtsp.header.UserAgentHeader;
import com.normetro.rtsp.parser.HeaderParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loaded by name by RtspFactory. Each method makes the header of that name with that value.
 */
public class HeaderFactoryImpl implements HeaderFactory {

	public AcceptHeader createAcceptHeader(String contentType, String contentSubType) {
		// For example, "application" and "sdp" give "application/sdp"; createContentTypeHeader
		// uses the same form.
		return new HeaderImpl(AcceptHeader.NAME, contentType + "/" + contentSubType);
	}

	public AcceptLanguageHeader createAcceptLanguageHeader(Locale language) {
		// Only the Locale's language code is kept, e.g. Locale("en", "US") gives "en".
		return new ParametersHeaderImpl(AcceptLanguageHeader.NAME, language.getLanguage());
	}

	public AuthorizationHeader createAuthorizationHeader(String scheme, String credentials) {
		// The scheme and credentials are joined by one space, e.g. "Basic" and "abc" give "Basic
		// abc".
		return new HeaderImpl(AuthorizationHeader.NAME, scheme + " " + credentials);
	}

	public CSeqHeader createCSeqHeader(int seqNum) {
		return new HeaderImpl(CSeqHeader.NAME, Integer.toString(seqNum));
	}

	public ConnectionHeader createConnectionHeader(String connectionOption) {
		return new HeaderImpl(ConnectionHeader.NAME, connectionOption);
	}

	public ContentEncodingHeader createContentEncodingHeader(String contentEncoding) {
		return new HeaderImpl(ContentEncodingHeader.NAME, contentEncoding);
	}

	public ContentLanguageHeader createContentLanguageHeader(Locale contentLanguage) {
		// Keeps only the language code, as createAcceptLanguageHeader does, but in a plain
		// HeaderImpl.
		return new HeaderImpl(ContentLanguageHeader.NAME, contentLanguage.getLanguage());
	}

	public ContentLengthHeader createContentLengthHeader(int contentLength) {
		return new HeaderImpl(ContentLengthHeader.NAME, Integer.toString(contentLength));
	}

	public ContentTypeHeader createContentTypeHeader(String contentType, String contentSubType) {
		return new HeaderImpl(ContentTypeHeader.NAME, contentType + "/" + contentSubType);
	}

	public ExpiresHeader createExpiresHeader(int seconds) {
		return new HeaderImpl(ExpiresHeader.NAME, Integer.toString(seconds));
	}

	/** Parsed as a received header line would be. */
	public Header createHeader(String name, String value) throws ParseException {
		// The result is whatever HeaderParser builds for the joined line, and text that it rejects
		// throws ParseException.
		return new HeaderParser(name + ": " + value).parse();
	}

	/** One header per CRLF-separated line. */
	public List<Header> createHeaders(String headers) throws ParseException {
		List<Header> list = new ArrayList<Header>();
		// The text is split only on CRLF, so a bare LF stays inside a line and reaches
		// HeaderParser.
		for (String line : headers.split("\r\n")) {
			// For example, "A: 1\r\n\r\nB: 2" has a blank middle part, which is skipped rather
			// than parsed.
			if (line.trim().length() > 0) {
				list.add(new HeaderParser(line).parse());
			}
		}
		return list;
	}

	public ProxyRequireHeader createProxyRequireHeader(String optionTag) {
		return new HeaderImpl(ProxyRequireHeader.NAME, optionTag);
	}

	public PublicHeader createPublicHeader(String options) {
		return new HeaderImpl(PublicHeader.NAME, options);
	}

	public RTPInfoHeader createRTPInfoHeader(String url, int seqNum, int rtpTime) {
		return new ParametersHeaderImpl(RTPInfoHeader.NAME, "url=" + url + ";seq=" + seqNum + ";rtptime=" + rtpTime);
	}

	public RequireHeader createRequireHeader(String optionTag) {
		return new HeaderImpl(RequireHeader.NAME, optionTag);
	}

	public ServerHeader createServerHeader(List<String> product) {
		// The product tokens are joined with single spaces, e.g. ["A/1", "B"] gives "A/1 B".
		return new HeaderImpl(ServerHeader.NAME, String.join(" ", product));
	}

	/** A timeout of -1 means none: no timeout parameter is written. */
	public SessionHeader createSessionHeader(String id, int timeout) {
		// For example, "abc" with 60 gives "abc;timeout=60". Only exactly -1 omits the parameter,
		// so other negative values are written as they are.
		return new ParametersHeaderImpl(SessionHeader.NAME, timeout == -1 ? id : id + ";timeout=" + timeout);
	}

	/**
	 * "protocol/profile[/lowerTransport];parameters" with client_port and server_port when the
	 * callers give them (-1 means absent), e.g. "RTP/AVP/UDP;unicast;client_port=9000-9001".
	 */
	public TransportHeader createTransportHeader(String protocol, String profile, String lowerTransport,
			String parameters, int clientPortLow, int clientPortHigh, int serverPortLow, int serverPortHigh) {
		StringBuilder value = new StringBuilder(protocol).append('/').append(profile);
		// With lowerTransport null the spec stays two parts, e.g. "RTP/AVP".
		if (lowerTransport != null) {
			value.append('/').append(lowerTransport);
		}
		// The ';' is always added, so parameters must not start with ';' or the value would
		// contain ";;".
		value.append(';').append(parameters);
		// A range is written only when its low end is not -1, and the high end is not checked. For
		// example, server ports 6970 and 6971 add ";server_port=6970-6971".
		if (clientPortLow != -1) {
			value.append(";client_port=").append(clientPortLow).append('-').append(clientPortHigh);
		}
		if (serverPortLow != -1) {
			value.append(";server_port=").append(serverPortLow).append('-').append(serverPortHigh);
		}
		return new ParametersHeaderImpl(TransportHeader.NAME, value.toString());
	}

	public UnsupportedHeader createUnsupportedHeader(String optionTag) {
		return new HeaderImpl(UnsupportedHeader.NAME, optionTag);
	}

	public UserAgentHeader createUserAgentHeader(List<String> product) {
		return new HeaderImpl(UserAgentHeader.NAME, String.join(" ", product));
	}
}
