package com.normetro.rtsp.address;

import java.text.ParseException;

/**
 * A URI kept as its text, query included, e.g. "rtsp://host:554/live?X-videoToken=...".
 */
public class URIImpl extends com.normetro.http.address.URIImpl implements URI {

	public URIImpl() {
	}

	public URIImpl(String uri) throws ParseException {
		super(uri);
	}

	/** The scheme before the first ':' (RFC 2396 3.1); null if the text has none. */
	public String getScheme() {
		String uri = encode();
		int colon = uri == null ? -1 : uri.indexOf(':');
		return colon > 0 && uri.substring(0, colon).matches("[A-Za-z][-+.A-Za-z0-9]*") ? uri.substring(0, colon) : null;
	}

	public boolean isRtspURL() {
		return false;
	}
}
