/*
 * Holds named parameter values in a map. Keys are lower-cased on insert and on lookup, so names
 * match without regard to case. encode joins the pairs as name=value with the separator given at
 * construction. Values are kept as Objects and turned into text only when encoding.
 */
package com.normetro.http.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NameValueList implements Cloneable {
  public static final String HEADER_PARAMS = "hdrParams";

  /**
   * Keys are always lower case because setValue lower-cases them; iteration follows HashMap order,
   * not insertion order.
   */
  private Map<String, Object> m_map = new HashMap<String, Object>();

  private String m_separator;

  public NameValueList(String name, String sep) {
    m_separator = sep;
  }

  /**
   * Gives the copy its own map, so a later setValue or removeName on either list leaves the other
   * alone; the value objects themselves are shared.
   */
  public Object clone() {
    try {
      NameValueList retobj = (NameValueList) super.clone();
      retobj.m_map = new HashMap<String, Object>();
      for (Map.Entry<String, Object> entry : m_map.entrySet()) {
        retobj.m_map.put(entry.getKey(), entry.getValue());
      }
      return retobj;
    } catch (CloneNotSupportedException ex) {
      throw new Error("Cannot clone NameValueList");
    }
  }

  public String encode() {
    String retval;
    if (m_map.isEmpty())
      retval = "";
    else {
      StringBuilder buffer = new StringBuilder();
      boolean firstTime = true;
      // Pairs appear in HashMap iteration order, not in the order the names were set.
      for (Map.Entry<String, Object> entry : m_map.entrySet()) {
        if (!firstTime)
          buffer.append(m_separator);
        else
          firstTime = false;
        buffer.append(entry.getKey());
        String nvalue = entry.getValue().toString();
        // A value whose text is empty writes the bare name; for example, {lr:"", ttl:5} with ";"
        // as separator encodes as "lr;ttl=5" in some order.
        if (nvalue.length() != 0)
          buffer.append("=").append(nvalue);
      }
      retval = buffer.toString();
    }
    return retval;
  }

  @Override
  public boolean equals(Object that) {
    boolean retval = true;
    // Lists of different classes, subclasses included, are never equal.
    if (that == null || !that.getClass().equals(this.getClass()))
      retval = false;
    else {
      NameValueList that_namevalue_list = (NameValueList) that;
      if (m_map.size() == that_namevalue_list.m_map.size()) {
        for (Map.Entry<String, Object> entry : m_map.entrySet()) {
          String name = entry.getKey();
          if (!that_namevalue_list.m_map.containsKey(name))
            return false;
          // Sizes were matched first, so if every key here is present in the other list with an
          // equal value, the lists are equal.
          if (!that_namevalue_list.m_map.get(name).equals(m_map.get(name)))
            return false;
        }
      } else
        retval = false;
    }
    return retval;
  }

  /**
   * Yields the keys as stored, in lower case.
   */
  public Iterator<String> getNames() {
    return m_map.keySet().iterator();
  }

  public Object getValue(String name) {
    return m_map.containsKey(name.toLowerCase()) ? m_map.get(name.toLowerCase()) : null;
  }

  public String getValueAsString(String name) {
    return !m_map.containsKey(name.toLowerCase()) ? null : m_map.get(name.toLowerCase())
        .toString();
  }

  public boolean hasName(String name) {
    return m_map.containsKey(name.toLowerCase());
  }

  public boolean isEmpty() {
    return m_map.isEmpty();
  }

  public void removeName(String name) {
    if (m_map.containsKey(name.toLowerCase()))
      m_map.remove(name.toLowerCase());
  }

  /**
   * Lower-cases the key, so setting "TTL" and then "ttl" leaves one entry.
   */
  public void setValue(String key, Object value) {
    m_map.put(key.toLowerCase(), value);
  }

  public String toString() {
    return this.encode();

  }
}
