/*
 * Holds the RTSP version string, which defaults to "RTSP/1.0", and splits it into its major and
 * minor parts by scanning the characters.
 */
package com.normetro.rtsp.header;

/**
 * This class implements basic operations on the RTSP Version.
 */

public class Version {

	public static final String RTSP_VERSION_STRING = "RTSP/1.0";

	protected String m_rtspVersion;

	/**
	 * constructor
	 */
	public Version() {
		m_rtspVersion = RTSP_VERSION_STRING;
	}

	/**
	 * constructor
	 */
	public Version(String version) {
		m_rtspVersion = version;
	}

	public String getRTSPVersion() {
		return m_rtspVersion;
	}

	/**
	 * Collects the characters after the first '/' up to the first dot, so "RTSP/1.0" gives "1" and
	 * "RTSP/2" gives "2". The result is null when no '/' comes before the first dot.
	 */
	public String getVersionMajor() {
		String major = null;
		if (m_rtspVersion != null) {
			boolean first = false;

			for (int i = 0; i < m_rtspVersion.length(); i++) {
				if (m_rtspVersion.charAt(i) != '.') {
					if (first) {
						if (major == null) {
							major = "" + m_rtspVersion.charAt(i);
						} else {
							major += m_rtspVersion.charAt(i);
						}
					}
					if (m_rtspVersion.charAt(i) == '/') {
						first = true;
					}
				} else {
					break;
				}
			}
		}

		return major;
	}

	/**
	 * Collects every character after the first dot, later dots included, so "RTSP/1.0" gives "0"
	 * and "RTSP/1.0.2" gives "0.2". The result is null when there is no dot or nothing follows it.
	 */
	public String getVersionMinor() {
		String minor = null;
		if (m_rtspVersion != null) {
			boolean first = false;

			for (int i = 0; i < m_rtspVersion.length(); i++) {
				if (first) {
					if (minor == null) {
						minor = "" + m_rtspVersion.charAt(i);
					} else {
						minor += m_rtspVersion.charAt(i);
					}
				}
				if (m_rtspVersion.charAt(i) == '.') {
					first = true;
				}
			}
		}

		return minor;
	}

	public void setRTSPVersion(String rtspVersion) {
		m_rtspVersion = rtspVersion;
	}

}
