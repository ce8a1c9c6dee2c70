package com.normetro.http.address;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stores the host trimmed and lowercased, with its type. The address is resolved only when asked
 * for and then cached.
 */
public class Host implements Cloneable {

    protected static final int HOSTNAME = 1;
    protected static final int IPV4ADDRESS = 2;
    protected static final int IPV6ADDRESS = 3;
    private InetAddress m_inetAddress;
    private String m_hostName;
    private int m_addressType;

    /**
     * Default constructor.
     */
    public Host() {
        m_addressType = HOSTNAME;
        m_inetAddress = null;
        m_hostName = null;
    }

    /**
     * Construct a host given the host address or host name.
     *
     * @param host Host address or host name.
     */
    public Host(String host) {
        if (host == null) {
            throw new IllegalArgumentException("Host::Host: null host name");
        }
        setHostname(host);
    }

    /**
     * Create a new host based on a host address or host name.
     */
    public Host(String hostName, int addrType) {
        m_inetAddress = null;
        m_addressType = addrType;

        // The given type is used without checking it; hostName must not be null.
        m_hostName = hostName.trim().toLowerCase();
    }

    /**
     * Return true if string is a valid Ipv4 address.
     *
     * @returns true if address is an Ipv4 address.
     */
    private boolean isIPv4Address(String hostname) {
        // True only with exactly three dots, where every segment before a dot parses as an integer
        // from 0 to 255. An empty segment fails parseInt and gives false.
        boolean rval = false;
        if (hostname != null) {
            String next = new String();
            int i = 0;
            int dotCount = 0;
            while (i < hostname.length()) {
                if (dotCount > 3)
                    return false;
                if (hostname.charAt(i) == '.') {
                    try {
                        int val = Integer.parseInt(next);
                        if (val < 0 || val > 255)
                            return false;
                        dotCount++;
                        next = "";
                    } catch (NumberFormatException ex) {
                        return false;
                    }

                } else {
                    next += hostname.charAt(i);
                }
                i++;
            }
            if (dotCount == 3)
                rval = true;
        }
        return rval;
    }

    /**
     * Return true if string is an IPv6 address and false otherwise.
     *
     * @returns true if argument is an IPv6 addresss.
     */
    private boolean isIPv6Address(String address) {
        // Any colon counts as IPv6, so setHostname tests this before IPv4.
        if (address != null && (address.indexOf(':') != -1)) {
            return true;
        }
        return false;
    }

    /**
     * Return true if this is an IPv6 reference and false otherwise.
     */
    private boolean isIPv6Reference(String address) {
        // The address must not be empty.
        if (address.charAt(0) == '[' &&
                address.charAt(address.length() - 1) == ']')
            return true;
        return false;
    }

    /**
     * Returns a copy of this object.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new Error("Cannot clone Host object");
        }
    }

    /**
     * Compare for equality.
     *
     * @param o - the object to compare with
     * @return true if the two objects compare for equality.
     */
    public boolean equals(Object o) {
        // o must not be null. Only the host strings are compared, not the type or the resolved
        // address.
        if (getClass() != o.getClass()) {
            return false;
        }
        return ((Host) o).m_hostName.equals(m_hostName);
    }

    /**
     * From the host string alone, as equals compares.
     */
    public int hashCode() {
        return m_hostName == null ? 0 : m_hostName.hashCode();
    }

    /**
     * Return the host name (or host IP address if host name was not set).
     *
     * @return The host.
     */
    public String getHostname() {
        return m_hostName;
    }

    /**
     * Return the host IP address string.
     *
     * @return The host address.
     * @throws UnknownHostException if host IP address not found.
     */
    public String getIPAddress() throws UnknownHostException {
        String rval;
        if (m_hostName == null) {
            rval = null;
        } else {
            // Only host names go through DNS; IP literals are returned as stored.
            if (m_addressType == HOSTNAME) {
                if (m_inetAddress == null) {
                    m_inetAddress = InetAddress.getByName(m_hostName);
                }
                rval = m_inetAddress.getHostAddress();
            } else {
                rval = m_hostName;
            }
        }
        return rval;
    }

    /**
     * Return the InetAddress for this host.
     *
     * @return The InetAddress for this host.
     * @throws UnknownHostException if host not found.
     */
    public InetAddress getInetAddress() throws UnknownHostException {
        if (m_hostName == null) {
            return null;
        } else if (m_inetAddress != null) {
            return m_inetAddress;
        } else {
            // Resolved once and cached until setHostname clears it.
            m_inetAddress = InetAddress.getByName(m_hostName);
            return m_inetAddress;
        }
    }

    /**
     * Check if the host is a host name.
     *
     * @return true if the host is a host name.
     */
    public boolean isHostname() {
        return m_addressType == HOSTNAME;
    }

    /**
     * Returns true if this is an IP address and false otherwise.
     *
     * @returns true if IP address.
     */
    public boolean isIPAddress() {
        return m_addressType != HOSTNAME;
    }

    /**
     * Set the hostname (may be a host name or the host address string.)
     *
     * @param hostName Host name parameter.
     */
    public void setHostname(String hostName) {
        // Dropping the cached address makes the next getter resolve the new name. A null name
        // keeps the previous type.
        m_inetAddress = null;
        if (hostName != null) {
            m_hostName = hostName.trim().toLowerCase();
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

    /**
     * Return the encoded URL.
     */
    public String toString() {
        // Somebody didn't enclose the name in brackets.
        if (m_addressType == IPV6ADDRESS && !isIPv6Reference(m_hostName)) {
            // "::1" is printed as "[::1]"; an already bracketed value is returned unchanged.
            return "[" + m_hostName + "]";
        } else {
            return m_hostName;
        }
    }
}
