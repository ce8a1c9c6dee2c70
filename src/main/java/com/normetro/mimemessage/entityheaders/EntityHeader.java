package com.normetro.mimemessage.entityheaders;

/**
 * A MIME entity header (RFC 2045) of a body part; encode gives its line with CRLF.
 */
public interface EntityHeader {
  public String encode();
}
