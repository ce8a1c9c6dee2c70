/*
 * Wraps one value of any type and converts it on demand. Each getAs method returns the value
 * directly when it already has the target type and parses it when it is a String. Any other type
 * gets a fixed fallback: false, -1 or null. toString surrounds the value's text with double
 * quotes.
 */
package com.normetro.http.util;

import com.normetro.http.address.URI;
import com.normetro.http.address.URIImpl;

import java.text.ParseException;

public class QuotedObject {
  private Object m_value;

  public QuotedObject(Object v) {
    m_value = v;
  }

  public boolean equals(Object other) {

    if (other != null && other.getClass().equals(this.getClass())) {

      QuotedObject qval = (QuotedObject) other;

      // Equality is decided by the wrapped values' own equals.
      return qval.m_value.equals(m_value);
    } else

      return false;
  }

  public boolean getAsBoolean() {
    if (m_value instanceof Boolean) {
      Boolean v = (Boolean) m_value;
      return v.booleanValue();
    } else if (m_value instanceof String) {
      String v = (String) m_value;
      // Any string other than "true" in some letter case, such as "yes" or "1", gives false.
      return v.equalsIgnoreCase("true");
    } else
      return false;
  }

  public float getAsFloat() {
    if (m_value instanceof Float) {
      Float v = (Float) m_value;
      return v.floatValue();
    } else if (m_value instanceof String) {
      String v = (String) m_value;
      // A String that is not a valid float makes parseFloat throw NumberFormatException; only
      // non-String types get -1.0.
      return Float.parseFloat(v);
    } else
      return -1.0F;
  }

  public int getAsHexInt() {
    if (m_value instanceof Integer) {
      Integer v = (Integer) m_value;
      return v.intValue();
    } else if (m_value instanceof String) {
      String v = (String) m_value;
      // Parses in base 16, so "ff" gives 255, while an Integer is returned unchanged; a string
      // that is not hex throws NumberFormatException.
      return Integer.parseInt(v, 16);
    } else
      return -1;
  }

  public int getAsInt() {
    if (m_value instanceof Integer) {
      Integer v = (Integer) m_value;
      return v.intValue();
    } else if (m_value instanceof String) {
      String v = (String) m_value;
      return Integer.parseInt(v);
    } else
      return -1;
  }

  public long getAsLong() {
    if (m_value instanceof Long) {
      Long v = (Long) m_value;
      return v.longValue();
    } else if (m_value instanceof String) {
      String v = (String) m_value;
      return Long.parseLong(v);
    } else
      return -1L;
  }

  public String getAsString() {
    if (m_value instanceof String)
      return (String) m_value;
    else
      return null;
  }

  public URI getAsURI() throws ParseException {
    // A String is parsed into a new URIImpl, which can throw ParseException.
    if (m_value instanceof URI)
      return (URI) m_value;
    else if (m_value instanceof String)
      return new URIImpl((String) m_value);
    else
      return null;
  }

  public Object getValue() {
    return m_value;
  }

  public String toString() {
    return "\"" + m_value.toString() + "\"";
  }
}
