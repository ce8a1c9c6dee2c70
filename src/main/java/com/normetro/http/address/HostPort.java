package com.normetro.http.address;

/**
 * A port of -1 means no port is set.
 */
public class HostPort implements Cloneable {

    /** Field name host
     */

    private Host m_host;
    /** Host port
     */
    private int m_port;


    /** Constructor.
     */
    public HostPort() {
        m_host = null;
        m_port = -1;
    }

    /** Constructor.
     *@param host is the host name.
     *@param port is the port of the host.
     */
    public HostPort(String host, int port) {
        // A null host makes Host throw IllegalArgumentException.
        m_host = new Host(host);
        this.m_port = port;
    }

    /**
     * Return a deep cloned object.
     *
     * @return a cloned instance of this object.
     */
    public Object clone() {
        try {
            // The Host is cloned as well, so changing the copy's host leaves this one untouched.
            HostPort retval = (HostPort) super.clone();
            if (this.m_host != null)
                retval.m_host = (Host) this.m_host.clone();
            return retval;
        } catch (CloneNotSupportedException ex) {
            throw new Error("HostPort::clone: Cannot clone HostPort object");
        }
    }

    /** Equals predicate
     *@param other Other object to compare against this one.
     *@return true if the objects compare for equality
     */
    public boolean equals(Object other) {
        // other must not be null, and this host must be set.
        if (this.getClass() != other.getClass())
            return false;
        HostPort otherHostPort = (HostPort) other;
        return (this.m_port == otherHostPort.m_port) &&
                (this.m_host.equals(otherHostPort.m_host));
    }

    /** Hash code from the host and port, as equals compares.
     *@return the hash code.
     */
    public int hashCode() {
        return (m_host == null ? 0 : m_host.hashCode()) * 31 + m_port;
    }


    /** gets the host (or null if no host has been set).
     *@return the Host.
     */
    public Host getHost() {
        return m_host;
    }

    /** gets the port of the host.
     *@return the port.
     */
    public int getPort() {
        return m_port;
    }

    /** Return true if the port is set.
     * @return boolean
     */
    public boolean hasPort() {
        return m_port != -1;
    }

    /** Remove the port specifier.
     */
    public void removePort() {
        m_port = -1;
    }

    /** Sets the host member field.
     *@param h is the host name.
     */
    public void setHost(Host h) {
        m_host = h;

    }

    /** sets the port of the the host.
     *@param p is the port of the host.
     */
    public void setPort(int p) {
        m_port = p;
    }

    /** Encode this host and port into a String.
     *@return String.
     *
     */
    public String toString() {
        // Without a host the result is empty, even when a port is set.
        if (m_host == null)
            return "";
        StringBuilder encoding = new StringBuilder();
        encoding.append(m_host.toString());
        if (m_port != -1) {
            // For example, host "h" with port 8080 gives "h:8080".
            encoding.append(":").append(m_port);
        }
        return encoding.toString();
    }
}
