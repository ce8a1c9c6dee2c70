/*
 * Declares an RTSP URL as a URI with a host, a port, a path and a secure flag, all of which can be
 * read and changed separately.
 */
package com.normetro.rtsp.address;

public interface RtspURL extends URI {

	public abstract String getHost();

	public abstract String getPath();

	public abstract int getPort();

	public abstract boolean isSecure();

	/**
	 * Leaves the URL without any port.
	 */
	public abstract void removePort();

	public abstract void setHost(String host);

	public abstract void setPath(String path);

	public abstract void setPort(int port);

	public abstract void setSecure(boolean secure);

	public abstract String toString();

}
