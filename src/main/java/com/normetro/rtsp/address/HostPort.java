/*
 * Pairs a Host with an optional port, where -1 means that no port is set. The pair can be cloned,
 * compared and rendered as "host:port" for use in RTSP URLs.
 */
package com.normetro.rtsp.address;

public class HostPort implements Cloneable {

	private Host m_host;

	/**
	 * -1 stands for no port, both here and in hasPort, removePort and toString.
	 */
	private int m_port;

	public HostPort() {
		m_host = null;
		m_port = -1;
	}

	public HostPort(String hostname, int port) {
		m_host = new Host(hostname);
		m_port = port;
	}

	@Override
	public Object clone() {
		try {
			HostPort retval = (HostPort) super.clone();
			if (m_host != null) {
				// Deep-copies the Host so that a setHostname call on the clone's host does not
				// change the original.
				retval.m_host = (Host) m_host.clone();
			}
			return retval;
		} catch (CloneNotSupportedException ex) {
			throw new Error("HostPort::clone: Cannot clone HostPort object");
		}
	}

	@Override
	public boolean equals(Object x) {
		boolean retval = false;

		if (this.getClass().equals(x.getClass())) {
			HostPort other = (HostPort) x;

			// Both the port and the host text must match, so a pair without a port never equals
			// the same host with port 554.
			if (m_port == other.m_port && m_host.equals(other.m_host)) {
				retval = true;
			}
		}

		return retval;
	}

	@Override
	public int hashCode() {
		// Uses the same fields that equals compares, with a missing host counted as 0.
		return (m_host == null ? 0 : m_host.hashCode()) * 31 + m_port;
	}

	public Host getHost() {
		return m_host;
	}

	public int getPort() {
		return m_port;
	}

	public boolean hasPort() {
		return m_port != -1;
	}

	public void removePort() {
		m_port = -1;
	}

	public void setHost(Host host) {
		m_host = host;
	}

	public void setPort(int port) {
		m_port = port;
	}

	@Override
	public String toString() {
		String retval = null;

		if (m_host != null) {
			StringBuilder val = new StringBuilder();
			val.append(m_host.toString());
			if (m_port != -1) {
				val.append(':').append(m_port);
			}
			retval = val.toString();
		} else {
			retval = "";
		}

		return retval;
	}
}
