package com.normetro.http.message;

import com.normetro.http.header.ContentLengthHeader;
import com.normetro.http.header.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * A message: first line, headers in the order added (same-named ones kept), an empty line, then
 * the body if any.
 */
public abstract class Message {
    protected final List<Header> m_headers = new ArrayList<Header>();
    protected String m_content;

    public void addHeader(Header header) {
        m_headers.add(header);
    }

    /**
     * The first header of that name, in any case; null if none.
     */
    public Header getHeader(String name) {
        for (Header h : m_headers) {
            if (name.equalsIgnoreCase(h.getName())) {
                return h;
            }
        }
        return null;
    }

    public ContentLengthHeader getContentLength() {
        Header h = getHeader(ContentLengthHeader.NAME);
        return h instanceof ContentLengthHeader ? (ContentLengthHeader) h : null;
    }

    public void setMessageContent(String content) {
        m_content = content;
    }

    protected abstract String encodeFirstLine();

    public String encode() {
        StringBuilder sb = new StringBuilder(encodeFirstLine());
        for (Header h : m_headers) {
            sb.append(h.encode());
        }
        sb.append("\r\n");
        if (m_content != null) {
            sb.append(m_content);
        }
        return sb.toString();
    }
}
