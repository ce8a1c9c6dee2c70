/*
 * Lets callers build headers without naming the class that implements them.
 */
package com.normetro.http.header;

import java.text.ParseException;

/**
 * Builds headers; HttpFactory loads the implementation by name.
 */
public interface HeaderFactory {
    public Header createAcceptHeader(String contentType, String contentSubType);

    public Header createConnectionHeader(String connectionOption);

    public Header createContentTypeHeader(String contentType, String contentSubType);

    /**
     * Only this method declares ParseException, so only a freely chosen name and value can be
     * rejected.
     */
    public Header createHeader(String name, String value) throws ParseException;
}
