package com.normetro.http.header.impl;

import com.normetro.http.header.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * Headers of one name, in the order they came. Encodes each of them.
 */
public class HeaderList<T extends Header> implements Header {
    protected final List<T> m_headers = new ArrayList<T>();

    public void add(T header) {
        m_headers.add(header);
    }

    /**
     * Null when the list is empty.
     */
    public T getFirst() {
        return m_headers.isEmpty() ? null : m_headers.get(0);
    }

    public String getName() {
        return m_headers.isEmpty() ? null : m_headers.get(0).getName();
    }

    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (T h : m_headers) {
            sb.append(h.encode());
        }
        return sb.toString();
    }
}
