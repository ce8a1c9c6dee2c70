package com.normetro.http.address;

/**
 * A URL with an http or https scheme, a host and port, and a path. A port of -1 means none;
 * getHost and getPath may return null when those parts are unset.
 */
public interface HttpURL extends URI {
    /**
     * Return the encoded representation of the URL
     *
     * @return Encoded URL
     */
    String toString();

    /**
     * Return the host portion or null if no host
     *
     * @return Host value
     */
    String getHost();

    /**
     * Return the path portion or null if no path
     *
     * @return Path value
     */
    String getPath();

    /**
     * Return the port value, or -1 if there is no port value
     *
     * @return port value
     */
    int getPort();

    /**
     * Return true if it is a secure URL
     *
     * @return True or False for secure URL
     */
    boolean isSecure();

    /**
     * Remove the port value
     */
    void removePort();

    /**
     * Set the host portion
     *
     * @param host Host to set in the URL
     */
    void setHost(String host);

    /**
     * Set the path portion
     *
     * @param path Path to set in the URL
     */
    void setPath(String path);

    /**
     * Set the port value
     *
     * @param port to set in the URL
     */
    void setPort(int port);

    /**
     * Set the secure value
     *
     * @param secure A value to set for secure-ness
     */
    void setSecure(boolean secure);
}
