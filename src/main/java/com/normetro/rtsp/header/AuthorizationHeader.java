package com.normetro.rtsp.header;

/**
 * The Authorization header answers the challenge of its corresponding
 * WWW-Authenticate header.
 */
public interface AuthorizationHeader extends Header {

	public static final String NAME = "Authorization";

	public abstract String getAuthorization();

	/**
	 * Scheme and credentials are set together, and getAuthorization returns them as one string.
	 */
	public abstract void setAuthorization(String scheme, String credentials);
}
