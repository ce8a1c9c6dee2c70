package com.normetro.mimemessage.entityheaders;

import com.normetro.http.header.impl.HeaderImpl;

/**
 * Any entity header kept as name and raw value.
 */
public class ExtensionEntityHeader extends HeaderImpl implements EntityHeader {
  public ExtensionEntityHeader(String name) {
    super(name, null);
  }
}
