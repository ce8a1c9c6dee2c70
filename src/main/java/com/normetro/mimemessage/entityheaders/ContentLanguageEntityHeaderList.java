package com.normetro.mimemessage.entityheaders;

import java.util.LinkedList;

/**
 * The languages of one Content-Language header, each encoded as its own line.
 */
public class ContentLanguageEntityHeaderList extends LinkedList<EntityHeader> implements EntityHeader {
  public String encode() {
    StringBuilder sb = new StringBuilder();
    for (EntityHeader h : this) {
      sb.append(h.encode());
    }
    return sb.toString();
  }
}
