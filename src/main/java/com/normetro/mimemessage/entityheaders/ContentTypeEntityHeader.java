/*
 * Holds a MIME type and subtype plus the inherited parameter list, and encodes them as one
 * Content-Type line ending in CRLF.
 */
package com.normetro.mimemessage.entityheaders;

import com.normetro.http.util.QuotedObject;

/**
 * Content-Type: type/subtype;parameters (RFC 2045 5.1).
 */
public class ContentTypeEntityHeader extends ParametersEntityHeader {
  private final String m_type;
  private final String m_subType;

  public ContentTypeEntityHeader(String type, String subType) {
    m_type = type;
    m_subType = subType;
  }

  public String getContentType() {
    return m_type;
  }

  public String getContentSubType() {
    return m_subType;
  }

  /**
   * The boundary parameter without its quotes; null if none.
   */
  public String getBoundary() {
    Object b = getParameters().getValue("boundary");
    // A quoted boundary is unwrapped through QuotedObject; any other value is returned through a
    // String cast, and a missing parameter gives null.
    return b instanceof QuotedObject ? String.valueOf(((QuotedObject) b).getValue()) : (String) b;
  }

  public String encode() {
    // For example, "multipart" and "mixed" with boundary=xyz give "Content-Type:
    // multipart/mixed;boundary=xyz".
    return "Content-Type: " + m_type + "/" + m_subType + encodeParameters() + "\r\n";
  }
}
