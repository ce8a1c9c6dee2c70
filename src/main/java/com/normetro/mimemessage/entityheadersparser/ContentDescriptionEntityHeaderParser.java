package com.normetro.mimemessage.entityheadersparser;

/**
 * Keeps the header as name and raw value (the generic parse).
 */
public class ContentDescriptionEntityHeaderParser extends EntityHeaderParser {
  public ContentDescriptionEntityHeaderParser(String header) {
    super(header);
  }
}
