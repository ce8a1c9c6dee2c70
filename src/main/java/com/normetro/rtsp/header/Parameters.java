/*
 * A set of named string parameters that can be read by name, listed by name, set and removed.
 */
package com.normetro.rtsp.header;

import java.util.Iterator;

public interface Parameters {

	public abstract String getParameter(String parameterName);

	public abstract Iterator<String> getParameterNames();

	public abstract void removeParameter(String parameterName);

	public abstract void setParameter(String parameterName, String parameterValue);
}
