package com.normetro.http.parser;

import com.normetro.http.header.ContentLengthHeader;
import com.normetro.http.header.Header;
import com.normetro.http.header.impl.ExtensionHeaderList;
import com.normetro.http.header.impl.HeaderFactoryImpl;
import com.normetro.http.header.impl.HeaderImpl;

import java.text.ParseException;

/**
 * Parses one "Name: value" line (with or without its CRLF). Content-Length gives a typed header,
 * any other name a one-element ExtensionHeaderList.
 */
public class HeaderParser {
    protected final String m_name;
    protected final String m_value;

    public HeaderParser(String line) throws ParseException {
        m_name = Lexer.getHeaderName(line);
        m_value = Lexer.getHeaderValue(line);
        if (m_name == null) {
            throw new ParseException("HeaderParser: no ':' in header: " + line.trim(), 0);
        }
        HeaderFactoryImpl.checkHeader(m_name, m_value);
    }

    /**
     * The value as a decimal count; anything else throws.
     */
    protected int parseNumber() throws ParseException {
        if (!m_value.matches("[0-9]{1,9}")) {
            throw new ParseException("HeaderParser: not a number: " + m_name + ": " + m_value, 0);
        }
        return Integer.parseInt(m_value);
    }

    public Header parse() throws ParseException {
        if (m_name.equalsIgnoreCase(ContentLengthHeader.NAME)) {
            parseNumber();
            return new HeaderImpl(m_name, m_value);
        }
        ExtensionHeaderList list = new ExtensionHeaderList();
        list.add(new HeaderImpl(m_name, m_value));
        return list;
    }
}
