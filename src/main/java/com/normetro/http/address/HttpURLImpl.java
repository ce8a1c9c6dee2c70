/*
 * Holds an HTTP or HTTPS URL as a scheme, a secure flag, a HostPort and a path, and encode joins
 * them into one string. setScheme and setSecure always set both the scheme and the flag, so the
 * two stay in step.
 */
package com.normetro.http.address;

import java.text.ParseException;

public class HttpURLImpl extends URIImpl implements HttpURL {
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private boolean m_bSecure = false;
    private String m_scheme = HTTP;
    private HostPort m_hostPort = new HostPort();
    private String m_path = null;

    public Object clone() {
        // Clones the HostPort, which clones its Host too, so changing the copy's host or port
        // leaves this URL unchanged.
        HttpURLImpl retval = (HttpURLImpl) super.clone();
        if (this.m_hostPort != null)
            retval.m_hostPort = (HostPort) this.m_hostPort.clone();
        return retval;
    }

    public String encode() {
        StringBuilder encode = new StringBuilder();
        encode.append(m_scheme);
        // No "//" is written: host "a.com", port 8080 and path "/x" encode as "http:a.com:8080/x".
        // With no port set (-1), no ":port" is added.
        encode.append(":").append(m_hostPort.toString());
        if (m_path != null) {
            encode.append(m_path);
        }
        return encode.toString();
    }

    public String getHost() {
        // Null when no host is set.
        Host host = m_hostPort.getHost();
        return host == null ? null : host.toString();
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

    public String getScheme() {
        return m_scheme;
    }

    public boolean isHttpURL() {
        return true;
    }

    public boolean isSecure() {
        return m_bSecure;
    }

    public void removePort() {
        m_hostPort.removePort();
    }

    public void setHost(String host) {
        // Host rejects null with IllegalArgumentException and stores the name trimmed and
        // lower-cased.
        m_hostPort.setHost(new Host(host));
    }

    public void setHostPort(HostPort hostPort) {
        // Copies into the existing HostPort rather than keeping the argument, but the Host object
        // itself is still shared with the caller.
        m_hostPort.setHost(hostPort.getHost());
        m_hostPort.setPort(hostPort.getPort());
    }

    public void setPath(String path) {
        m_path = path;
    }

    public void setPort(int port) {
        m_hostPort.setPort(port);
    }

    public void setScheme(String scheme) throws ParseException {
        // Matching is case-sensitive, so "HTTP" is rejected.
        if (scheme.equals(HTTP)) {
            m_bSecure = false;
            m_scheme = HTTP;
        } else if (scheme.equals(HTTPS)) {
            m_bSecure = true;
            m_scheme = HTTPS;
        } else {
            throw new ParseException("Unsupported scheme: " + scheme, 0);
        }
    }

    public void setSecure(boolean secure) {
        m_bSecure = secure;
        m_scheme = secure ? HTTPS : HTTP;
    }

    public String toString() {
        return encode();
    }
}
