package com.normetro.http.header;

/**
 * A header kept as name and raw value.
 */
public interface ExtensionHeader extends Header {
    public String getValue();
}
