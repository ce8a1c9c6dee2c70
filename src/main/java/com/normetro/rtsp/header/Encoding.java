package com.normetro.rtsp.header;

/**
 * The Content Encoding Interface. The messages that use this interface are:
 * <ul>
 * <li> A Content-Encoding Entity-Header
 * </ul>
 */

public interface Encoding {

	/**
	 * Gets the current content encoding value.
	 * 
	 * @return Current content encoding value.
	 */
	public abstract String getEncoding();

	/**
	 * Sets the content encoding value of this Header.
	 *
	 * @param contentEncoding a String specifying the new content encoding value
	 */
	public abstract void setEncoding(String contentEncoding);

}
