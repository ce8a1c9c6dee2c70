package com.normetro.mimemessage.entityheadersparser;

/**
 * Keeps the header as name and raw value (the generic parse).
 */
public class ContentIDEntityHeaderParser extends EntityHeaderParser {
  public ContentIDEntityHeaderParser(String header) {
    super(header);
  }
}
