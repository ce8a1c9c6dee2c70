package com.normetro.mimemessage.entityheadersparser;

/**
 * Keeps the header as name and raw value (the generic parse).
 */
public class ContentLengthEntityHeaderParser extends EntityHeaderParser {
  public ContentLengthEntityHeaderParser(String header) {
    super(header);
  }
}
