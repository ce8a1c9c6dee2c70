package com.normetro.rtsp.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Generic name-value list for RTSP headers (Require, ...) & parameters.<br />
 */
public class NameValueList implements Cloneable
{
	/**
	 * Keys are always stored lower-cased by setValue, so every lookup lower-cases the name first
	 * and encode writes keys in lower case.
	 */
	private Map<String,Object> m_map;
	private String m_separator;

	/**
	 * Default constructor.
	 *
	 * @param name Name identifier for debug purposes
	 * @param separator Behavior when calling {@link #encode()}
	 */
	public NameValueList(String name, String separator)
	{
		// A HashMap keeps no order, so encode may write entries in any order, not the order they
		// were set.
		m_map = new HashMap<String,Object>();
		m_separator = separator;
	}


	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		try
		{
			// super.clone copies m_separator; the map is rebuilt so adding or removing entries on
			// the copy leaves this list unchanged, while the value objects stay shared.
			NameValueList dupe = ((NameValueList)(super.clone()));
			dupe.m_map = new HashMap<String,Object>();
			for (Map.Entry<String,Object> entry : m_map.entrySet())
				dupe.m_map.put(entry.getKey(), entry.getValue());
			return dupe;
		}
		catch (CloneNotSupportedException cnse) {
			throw new Error("Cannot clone NameValueList"); }
	}


	/**
	 * Encodes this NameValueList as a String for RTSP.<br />
	 * Parameter names (as keys) are converted to lower-case.<br />
	 *
	 * @return  This NameValueList as a String for RTSP.
	 */
	public String encode()
	{
		// An empty list encodes to an empty string rather than a lone separator.
		if (m_map.isEmpty())
			return "";

		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, Object> entry : m_map.entrySet())
		{
			// The separator goes between entries only, e.g. "a=1;b" with ";" as separator.
			if (!first)
				result.append(m_separator);
			first = false;

			result.append(entry.getKey());
			// Values must be non-null; a value whose text is empty is written as the bare name
			// ("b", not "b=").
			String valueStr = entry.getValue().toString();
			if (valueStr.length() != 0)
			{
				result.append("=");
				result.append(valueStr);
			}
		}
		return result.toString();
	}


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object otherObj)
	{
		// Requires exactly the same class, so an instance of a subclass never equals a plain list.
		if (otherObj == null || !(otherObj.getClass().equals(getClass())))
			return false;

		NameValueList nvOther = (NameValueList)otherObj;
		// Equal sizes plus every key of this map found with an equal value means both maps hold
		// the same entries.
		if (m_map.size() != nvOther.m_map.size())
			return false;

		for (Map.Entry<String,Object> entry : m_map.entrySet())
		{
			if (!nvOther.m_map.containsKey(entry.getKey()))
				return false;
			if (!(nvOther.m_map.get(entry.getKey())).equals(m_map.get(entry.getKey())))
				return false;
		}

		return true;
	}


	/**
	 * Gets the names of all header parameters.<br />
	 *
	 * @return  An iterator of parameters' names.
	 */
	public Iterator<String> getNames()
	{
		return m_map.keySet().iterator();
	}


	/**
	 * Gets the value associated to an (existing) name.<br />
	 *
	 * @param name Name of the parameter
	 * @return  The value associated to the parameter identified by the
	 *          specified name (null if name does not exist)
	 */
	public Object getValue(String name)
	{
		// Lower-casing the name makes the lookup case-insensitive, matching how setValue stores
		// keys.
		return !m_map.containsKey(name.toLowerCase()) ? null : m_map.get(name.toLowerCase());
	}


	/**
	 * Gets the value associated to an (existing) name as a String.<br />
	 *
	 * @param name Name of the parameter
	 * @return  The value associated to the parameter identified by the
	 *          specified name (as a String; null if name does not exist)
	 */
	public String getValueAsString(String name)
	{
		return !m_map.containsKey(name.toLowerCase()) ? null : m_map.get(name.toLowerCase()).toString();
	}


	/**
	 * Checks whether the specified name is defined in this list.<br />
	 *
	 * @param name Name to look-up
	 * @return  True if the specified name is defined
	 */
	public boolean hasName(String name)
	{
		return m_map.containsKey(name.toLowerCase());
	}


	/**
	 * Checks whether this list is empty.<br />
	 *
	 * @return  True if this list is empty
	 */
	public boolean isEmpty()
	{
		return m_map.isEmpty();
	}


	/**
	 * Removes a parameter from this list.<br />
	 *
	 * @param name Name of the parameter to remove
	 */
	public void removeName(String name)
	{
		if (m_map.containsKey(name.toLowerCase()))
			m_map.remove(name.toLowerCase());
	}


	/**
	 * Sets a name-value pair.<br />
	 *
	 * @param name  Name to set
	 * @param value Associated value
	 */
	public void setValue(String name, Object value)
	{
		m_map.put(name.toLowerCase(), value);
	}


	/**
	 * Returns a textual description of this NameValueList.
	 *
	 * @return A textual description of this NameValueList
	 */
	@Override
	public String toString()
	{
		return encode();
	}


	public static final String HEADER_PARAMS = "hdrParams";
}
