/*
 * Holds one host as lower-cased, trimmed text and sorts it as a host name, an IPv4 address or an
 * IPv6 address when it is set through setHostname. Only a name typed as HOSTNAME is resolved,
 * lazily through InetAddress, and the result is cached until setHostname clears it. equals and
 * hashCode both use the host text alone. toString wraps a bare IPv6 literal in brackets so that a
 * port can follow it.
 */
package com.normetro.rtsp.address;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Host implements Cloneable {

	/**
	 * One of the three type constants below, chosen by setHostname or given to the two-argument
	 * constructor without any check.
	 */
	private int m_addressType;

	protected static final int HOSTNAME = 1;

	protected static final int IPV4ADDRESS = 2;

	protected static final int IPV6ADDRESS = 3;

	/**
	 * Cache of the resolved address; null until first resolved and reset by every setHostname
	 * call.
	 */
	private InetAddress m_inetAddress;

	private String m_hostName;

	public Host() {
		this.m_addressType = HOSTNAME;
		this.m_inetAddress = null;
		this.m_hostName = null;
	}

	public Host(String host) {
		if (host != null) {
			setHostname(host);
		} else {
			throw new IllegalArgumentException("Host::Host: null host name");
		}
	}

	/**
	 * Takes the caller's type as given and does not classify the text.
	 */
	public Host(String host, int addressType) {
		m_inetAddress = null;
		m_addressType = addressType;
		m_hostName = host.trim().toLowerCase();
	}

	private boolean isIPv4Address(String hostname) {
		boolean v4addrFound = false;

		if (hostname != null) {
			int dotCount = 0;
			String v4token = new String();
			for (int i = 0; i < hostname.length(); i++) {
				// anything more than three dots is invalid
				if (dotCount > 3)
					return v4addrFound;
				if (hostname.charAt(i) == '.') {
					try {
						int octet = Integer.parseInt(v4token);
						if (octet < 0 || octet > 255) {
							return v4addrFound;
						}
						dotCount++;
						v4token = "";
					} catch (NumberFormatException nfe) {
						return v4addrFound;
					}
				} else {
					v4token += hostname.charAt(i);
				}
			}
			if (dotCount == 3) {
				// the last octet follows no dot, so check it here
				try {
					int octet = Integer.parseInt(v4token);
					v4addrFound = octet >= 0 && octet <= 255;
				} catch (NumberFormatException nfe) {
					return false;
				}
			} else
				return false;
		}

		return v4addrFound;
	}

	/**
	 * Any colon at all counts as IPv6, so this test is run before the IPv4 test.
	 */
	private boolean isIPv6Address(String hostname) {

		return hostname != null && hostname.indexOf(':') != -1;
	}

	/**
	 * True when the text already carries brackets, as in "[::1]".
	 */
	private boolean isIPv6Reference(String hostname) {
		return (hostname.charAt(0) == '[' && hostname.charAt(hostname.length() - 1) == ']');
	}

	@Override
	public Object clone() {
		try {
			// A field-by-field copy, so the clone shares the same cached InetAddress reference.
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new Error("Cannot clone Host object");
		}
	}

	@Override
	public boolean equals(Object x) {
		if (!getClass().equals(x.getClass())) {
			return false;
		}
		return ((Host) x).m_hostName.equals(m_hostName);
	}

	@Override
	public int hashCode() {
		// From the host text alone, as equals compares.
		return m_hostName == null ? 0 : m_hostName.hashCode();
	}

	public String getHostname() {
		return m_hostName;
	}

	/**
	 * A host name is resolved once and then served from the cache, while an IP literal is returned
	 * as the stored text without any lookup.
	 */
	public String getIPAddress() throws UnknownHostException {
		if (m_hostName == null) {
			return null;
		} else if (m_addressType == HOSTNAME) { // host name
			if (m_inetAddress == null) {
				m_inetAddress = InetAddress.getByName(m_hostName);
			}
			return m_inetAddress.getHostAddress();
		} else { // IP address
			return m_hostName;
		}
	}

	public InetAddress getInetAddress() throws UnknownHostException {
		if (m_hostName == null) {
			return null;
		}

		if (m_inetAddress != null) {
			return m_inetAddress;
		}

		m_inetAddress = InetAddress.getByName(m_hostName);

		return m_inetAddress;
	}

	public boolean isHostname() {
		return m_addressType == HOSTNAME;
	}

	public boolean isIPAddress() {
		return m_addressType != HOSTNAME;
	}

	/**
	 * A null address clears the text but leaves the previous address type unchanged.
	 */
	public void setHostname(String address) {
		m_inetAddress = null;

		if (address != null) {
			m_hostName = address.trim().toLowerCase();
			if (isIPv6Address(m_hostName)) {
				m_addressType = IPV6ADDRESS;
			} else if (isIPv4Address(m_hostName)) {
				m_addressType = IPV4ADDRESS;
			} else {
				m_addressType = HOSTNAME;
			}
		} else {
			m_hostName = null;
		}
	}

	@Override
	public String toString() {
		// "::1" is returned as "[::1]", and "[::1]" is returned unchanged.
		if (m_addressType == IPV6ADDRESS && !isIPv6Reference(m_hostName)) {
			return '[' + m_hostName + ']';
		} else {
			return m_hostName;
		}
	}
}
