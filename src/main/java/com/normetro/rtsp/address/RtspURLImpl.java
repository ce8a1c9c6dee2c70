/*
 * Implements an RTSP URL as a scheme, a HostPort and a path. A new instance starts as "rtsp" with
 * no host and no port. setScheme and setSecure keep the secure flag in step with the scheme, and
 * encode joins the parts into the text that toString returns.
 */
package com.normetro.rtsp.address;

import java.text.ParseException;

public class RtspURLImpl extends URIImpl implements RtspURL {

	private static final String RTSP = "rtsp";

	private static final String RTSPS = "rtsps";

	private static final String RTSPU = "rtspu";

	/**
	 * True only when the scheme is "rtsps".
	 */
	private boolean m_bSecure = false;

	private String m_scheme = RTSP;

	private HostPort m_hostPort = new HostPort();

	private String m_path = null;

	public Object clone() {
		RtspURLImpl copy = (RtspURLImpl) super.clone();
		if (m_hostPort != null) {
			// Gives the copy its own HostPort, because a shared one would let setPort on the copy
			// change the original.
			copy.m_hostPort = (HostPort) m_hostPort.clone();
		}
		return copy;
	}

	@Override
	public String encode() {
		StringBuilder encoded = new StringBuilder();
		encoded.append(m_scheme);
		encoded.append(':').append(m_hostPort.toString());

		if (m_path != null) {
			encoded.append(m_path);
		}

		return encoded.toString();
	}

	public String getHost() {
		return m_hostPort.getHost().toString();
	}

	public HostPort getHostPort() {
		return m_hostPort;
	}

	public String getPath() {
		return m_path;
	}

	public int getPort() {
		return m_hostPort.getPort();
	}

	@Override
	public String getScheme() {
		return m_scheme;
	}

	@Override
	public boolean isRtspURL() {
		return true;
	}

	public boolean isSecure() {
		return m_bSecure;
	}

	public void removePort() {
		m_hostPort.removePort();
	}

	public void setHost(String host) {
		// What if port already specified???
		m_hostPort.setHost(new Host(host));
	}

	public void setHostPort(HostPort hostPort) {
		// Copies the argument's host reference and port into the existing HostPort instead of
		// keeping the argument itself.
		m_hostPort.setHost(hostPort.getHost());
		m_hostPort.setPort(hostPort.getPort());
	}

	public void setPath(String path) {
		m_path = path;
	}

	public void setPort(int port) { // what if no host set yet?
		m_hostPort.setPort(port);
	}

	/**
	 * Only the exact lower-case texts "rtsp", "rtspu" and "rtsps" are accepted; any other value
	 * throws at offset 0 and changes nothing.
	 */
	public void setScheme(String scheme) throws ParseException {
		if (scheme.equals(RTSP)) {
			m_bSecure = false;
			m_scheme = RTSP;
		} else if (scheme.equals(RTSPU)) {
			m_bSecure = false;
			m_scheme = RTSPU;
		} else if (scheme.equals(RTSPS)) {
			m_bSecure = true;
			m_scheme = RTSPS;
		} else {
			throw new ParseException("Unsupported scheme: " + scheme, 0);
		}
	}

	@Override
	public void setSecure(boolean secure) {
		m_bSecure = secure;
		// Turning security off always gives "rtsp", so a URL that used "rtspu" loses that scheme
		// here.
		m_scheme = secure ? RTSPS : RTSP;
	}

	public String toString() {
		return encode();
	}

}
