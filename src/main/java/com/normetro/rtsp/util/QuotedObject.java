/*
 * Wraps one value and offers typed readers that accept either the matching boxed type or a String
 * to parse. toString puts the value in double quotes, and equality needs the same class and equal
 * wrapped values.
 */
package com.normetro.rtsp.util;

import com.normetro.rtsp.address.URI;
import com.normetro.rtsp.address.URIImpl;

import java.text.ParseException;

/**
 * Object which is quoted. <br />
 */
public class QuotedObject
{
	private Object m_value;
	
	/**
	 * Default constructor, QuotedObject with value {@link Object}. <br />
	 */
	public QuotedObject(Object value)
	{
		m_value = value;
	}
	public boolean equals(Object other){
		return other != null && other.getClass().equals(this.getClass()) && ((QuotedObject)other).m_value.equals(m_value);
	}
	
	public boolean getAsBoolean(){
		// A Boolean gives its own value, a String is true only for "true" in any case (e.g.
		// "TRUE"), and any other type gives false.
		if(m_value instanceof Boolean)
			return ((Boolean)m_value).booleanValue();
		else if(m_value instanceof String)
			return ((String)m_value).equalsIgnoreCase("true");
		return false;
	}
	
	public float getAsFloat(){
		// -1 is returned when the value is neither a Float nor a String.
		float ret = -1f;
		if(m_value instanceof Float)
			ret = ((Float)m_value).floatValue();
		else if(m_value instanceof String)
			ret = Float.parseFloat((String)m_value);
		return ret;
	}
	
	public int getAsHexInt(){
		int ret = -1;
		// Strings are read in base 16, so "1f" gives 31, while an Integer is returned as is.
		if(m_value instanceof Integer)
			ret = ((Integer)m_value).intValue();
		else if(m_value instanceof String)
			ret = Integer.parseInt((String)m_value,16);
		return ret;
	}
	
	public int getAsInt(){
		int ret = -1;
		if(m_value instanceof Integer)
			ret = ((Integer)m_value).intValue();
		else if(m_value instanceof String)
			ret = Integer.parseInt((String)m_value);
		return ret;
	}
	
	public long getAsLong(){
		// Only a Long is read directly, so an Integer value yields -1.
		long ret = -1L;
		if(m_value instanceof Long)
			ret = ((Long)m_value).longValue();
		else if(m_value instanceof String)
			ret = Long.parseLong((String)m_value);
		return ret;
	}
	
	public String getAsString(){
		String ret = null;
		if(m_value instanceof String)
			ret = (String)m_value;
		return ret;
	}
	
	public URI getAsURI() throws ParseException{
		URI ret = null;
		// A String is parsed into a URIImpl, which may throw ParseException, and other types give
		// null.
		if(m_value instanceof URI)
			ret = (URI)m_value; 	
		else if(m_value instanceof String)
			ret = new URIImpl((String)m_value);
		return ret;
	}
	
	public Object getValue(){
		return m_value;
	}
	
	public String toString(){
		// "abc" prints with surrounding quotes, as "\"abc\"".
		return "\"" + m_value.toString() + "\"";
	}
}
