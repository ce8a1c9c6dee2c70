package com.normetro.http.header.impl;

import com.normetro.http.header.ContentLengthHeader;
import com.normetro.http.header.ExtensionHeader;

/**
 * A header of a name and a value, encoded as "Name: value" CRLF. Typed headers read their value
 * from the text.
 */
public class HeaderImpl implements ExtensionHeader, ContentLengthHeader {
    private final String m_name;
    private String m_value;

    public HeaderImpl(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }

    /**
     * Text that is not a number gives NumberFormatException; HeaderParser checks it first.
     */
    public int getContentLength() {
        return Integer.parseInt(m_value.trim());
    }

    public String encode() {
        return m_name + ": " + getValue() + "\r\n";
    }
}
