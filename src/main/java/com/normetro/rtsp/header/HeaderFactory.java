/*
 * Declares one creation method for each RTSP header kind, and each method takes the values that
 * its header carries. Two further methods build headers from raw text: createHeader works from a
 * name and a value, and createHeaders works from a block of header text. Both report malformed
 * input with a ParseException. Callers use this interface to get header objects without naming
 * their implementing classes.
 */
package com.normetro.rtsp.header;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;

public interface HeaderFactory {
	public abstract AcceptHeader createAcceptHeader(String contentType, String contentSubType);

	public abstract AcceptLanguageHeader createAcceptLanguageHeader(Locale language);

	public abstract AuthorizationHeader createAuthorizationHeader(String scheme, String credentials);

	/**
	 * The number that a response repeats so that it can be matched to its request.
	 */
	public abstract CSeqHeader createCSeqHeader(int seqNum);

	public abstract ConnectionHeader createConnectionHeader(String connectionOption);

	public abstract ContentEncodingHeader createContentEncodingHeader(String contentEncoding);

	public abstract ContentLanguageHeader createContentLanguageHeader(Locale contentLanguage);

	public abstract ContentLengthHeader createContentLengthHeader(int contentLength);

	public abstract ContentTypeHeader createContentTypeHeader(String contentType, String contentSubType);

	public abstract ExpiresHeader createExpiresHeader(int seconds);

	/**
	 * Create a new RTSP header.
	 * 
	 * @param name Header name
	 * @param value Header value
	 * @return The new header
	 * @exception ParseException if there was a problem parsing the line.
	 */
	public abstract Header createHeader(String name, String value) throws ParseException;

	/**
	 * Create headers from a list
	 * 
	 */
	public abstract List<Header> createHeaders(String headers) throws ParseException;

	public abstract ProxyRequireHeader createProxyRequireHeader(String optionTag);

	public abstract PublicHeader createPublicHeader(String options);

	/**
	 * Takes the stream URL along with the RTP sequence number and RTP timestamp for that stream.
	 */
	public abstract RTPInfoHeader createRTPInfoHeader(String url, int seqNum, int rtpTime);

	public abstract RequireHeader createRequireHeader(String optionTag);

	public abstract ServerHeader createServerHeader(List<String> product);

	/**
	 * Takes the session identifier together with a timeout value.
	 */
	public abstract SessionHeader createSessionHeader(String id, int timeout);

	/**
	 * Takes the transport protocol, profile and lower transport as separate strings, any extra
	 * parameters as one string, and then the low and high bounds of the client port range followed
	 * by those of the server port range.
	 */
	public abstract TransportHeader createTransportHeader(String protocol, String profile, String lowerTransport, String parameters, int clientPortLow, int clientPortHigh, int serverPortLow, int serverPortHigh);

	public abstract UnsupportedHeader createUnsupportedHeader(String optionTag);

	public abstract UserAgentHeader createUserAgentHeader(List<String> product);

}
