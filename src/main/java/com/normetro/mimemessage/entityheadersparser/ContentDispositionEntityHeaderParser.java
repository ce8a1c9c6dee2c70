package com.normetro.mimemessage.entityheadersparser;

/**
 * Keeps the header as name and raw value (the generic parse).
 */
public class ContentDispositionEntityHeaderParser extends EntityHeaderParser {
  public ContentDispositionEntityHeaderParser(String header) {
    super(header);
  }
}
