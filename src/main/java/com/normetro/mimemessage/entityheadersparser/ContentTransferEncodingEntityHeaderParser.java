package com.normetro.mimemessage.entityheadersparser;

/**
 * Keeps the header as name and raw value (the generic parse).
 */
public class ContentTransferEncodingEntityHeaderParser extends EntityHeaderParser {
  public ContentTransferEncodingEntityHeaderParser(String header) {
    super(header);
  }
}
