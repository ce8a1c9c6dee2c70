package com.normetro.http.address;

import java.text.ParseException;

/**
 * A URI kept as its text, e.g. "/live.sdp" or "rtsp://host:554/a?b=c".
 */
public class URIImpl implements URI, Cloneable {
    private String m_uri;

    public URIImpl() {
    }

    /**
     * Text holding a space or a control character cannot stand in a request line and is rejected.
     */
    public URIImpl(String uri) throws ParseException {
        for (int i = 0; uri != null && i < uri.length(); i++) {
            if (uri.charAt(i) <= ' ') {
                throw new ParseException("URIImpl: invalid character in " + uri, i);
            }
        }
        m_uri = uri;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("Cannot clone URIImpl");
        }
    }

    public String encode() {
        return m_uri;
    }

    public String toString() {
        return encode();
    }
}
