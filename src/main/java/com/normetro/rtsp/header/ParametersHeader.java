package com.normetro.rtsp.header;

import com.normetro.rtsp.address.URI;
import com.normetro.rtsp.util.NameValueList;
import com.normetro.rtsp.util.QuotedObject;

import java.util.Iterator;

/**
 * Adds typed setters and getters, quoted values and bulk access through NameValueList on top of
 * Parameters. getParameterAsHexInt reads the text as hexadecimal, so "1f" gives 31.
 */
public interface ParametersHeader extends Header, Parameters {

	/* (non-Javadoc)
	 * @see com.normetro.rtsp.header.Parameters#getParameter(java.lang.String)
	 */
	@Override
	public abstract String getParameter(String parameterName);

	/**
	 * Return the value of the quoted value associated to the specified key.
	 * 
	 * @param key the name of the parameter.
	 */
	public abstract Object getQuotedParameter(String key);

	/**
	 * Return the value of the quoted value associated to the specified key.
	 * 
	 * @param key the name of the parameter.
	 */
	public abstract String getQuotedParameterAsString(String key);

	/* (non-Javadoc)
	 * @see com.normetro.rtsp.header.Parameters#getParameterNames()
	 */
	@Override
	public abstract Iterator<String> getParameterNames();

	/**
	 * Return the value associated to the specified parameter.
	 */
	public abstract Object getParameterValue(String parameterName);

	/**
	 * Return the value of the NameValueList in a Java Collection.
	 */
	public abstract NameValueList getParameters();

	/**
	 * Remove a parameter.
	 * 
	 * @param key the name of the parameter to remove.
	 */
	public abstract void removeParameter(String key);

	/**
	 * Remove all the parameters.
	 */
	public abstract void removeParameters();

	/**
	 * Set the parameter with a int value.
	 * 
	 * @param name a String specifying the new parameter name.
	 * @param value an int value.
	 */
	public abstract void setParameter(String name, int value);

	/* (non-Javadoc)
	 * @see com.normetro.rtsp.header.Parameters#setParameter(java.lang.String, java.lang.String)
	 */
	@Override
	public abstract void setParameter(String parameterName, String parameterValue);

	/**
	 * Float overload, read back with getParameterAsFloat.
	 */
	public abstract void setParameter(String parameterName, float parameterValue);

	/**
	 * Boolean overload, read back with getParameterAsBoolean.
	 */
	public abstract void setParameter(String parameterName, boolean parameterValue);

	/**
	 * Overloads are chosen by static type, so an int held in an Object variable lands here rather
	 * than in the int overload.
	 */
	public abstract void setParameter(String parameterName, Object parameterValue);

	/**
	 * Set the parameter with a quoted object.
	 *
	 * @param key the name of the parameter
	 * @param value the quoted object
	 */
	public abstract void setQuotedParameter(String key, QuotedObject value);

	/**
	 * Set the parameters from the NameValueList.
	 * 
	 * @param parameters the new list.
	 */
	public abstract void setParameters(NameValueList parameters);

	/**
	 * Return true if there are parameters to this object, false otherwise.
	 */
	public abstract boolean hasParameters();

	/**
	 * Return true if a key is present in this list.
	 */
	public abstract boolean hasParameter(String parameterName);

	/**
	 * Return the value of the parameter as a float.
	 */
	public abstract float getParameterAsFloat(String parameterName);

	/**
	 * Return the value of the parameter as a boolean.
	 */
	public abstract boolean getParameterAsBoolean(String parameterName);

	/**
	 * Return the value of the parameter as a int.
	 * 
	 * @param key the name of the parameter.
	 */
	public abstract int getParameterAsInt(String key);

	/**
	 * Return the value of the parameter as a long.
	 */
	public abstract long getParameterAsLong(String parameterName);

	/**
	 * Return the value of the parameter as a int from a hex format string.
	 */
	public abstract int getParameterAsHexInt(String parameterName);

	/**
	 * Return the value of the parameter as a String.
	 * 
	 * @param key the name of the parameter.
	 */
	public abstract String getParameterAsString(String key);

	/**
	 * Reads the parameter text as a URI, for parameters that hold an address.
	 */
	public abstract URI getParameterAsURI(String parameterName);

}
