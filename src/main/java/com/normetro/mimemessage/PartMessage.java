/*
 * Parses one body part. The text up to the first blank line is split into header lines, and each
 * is parsed into an EntityHeader. The rest is parsed as a nested MIME message whose type comes
 * from the Content-Type header, or text/plain when there is none. encode writes the headers, a
 * blank line, then the nested content.
 */
package com.normetro.mimemessage;

import com.normetro.mimemessage.entityheaders.ContentTypeEntityHeader;
import com.normetro.mimemessage.entityheaders.EntityHeader;
import com.normetro.mimemessage.entityheadersparser.EntityHeaderParser;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class PartMessage extends MIMEMessage {
  private MIMEMessage m_content;

  private List<EntityHeader> m_headers;

  public PartMessage(String message) {
    super(message);
  }

  public String encode() {
    StringBuilder encodedMessage = new StringBuilder();
    // With no headers, the blank line is left out too.
    if (!(m_headers == null)) {
      for (EntityHeader eh : m_headers)
        encodedMessage.append(eh.encode());
      encodedMessage.append(CRLF);
    }
    // m_content must have been set by parse or setMessage before encoding.
    return encodedMessage.append(m_content.encode()).toString();
  }

  public List<EntityHeader> getEntityHeaders() {
    return m_headers;
  }

  public MIMEMessage getMessage() {
    return m_content;
  }

  public void parse() throws ParseException {
    // A part with no blank line is rejected, even if it has no headers.
    int index = m_message.indexOf(CRLF + CRLF);
    if (index == -1)
      throw new ParseException("PartMessage::parse: ", 0);
    // Keeps the last header line's CRLF so prepareHeaders sees that line terminated.
    String headerString = m_message.substring(0, index + CRLF.length());
    List<String> headerList = prepareHeaders(headerString);
    ContentTypeEntityHeader contentTypeHeader = null;
    String contentType = null;
    String contentSubtype = null;
    String boundary = null;
    if (headerList.size() != 0) {
      m_headers = new LinkedList<EntityHeader>();
      for (String eachHeader : headerList) {
        EntityHeader eh = EntityHeaderParser.parseEntityHeader(eachHeader);
        m_headers.add(eh);
        // If there are several Content-Type headers, the last one wins.
        if (eh instanceof ContentTypeEntityHeader)
          contentTypeHeader = (ContentTypeEntityHeader) eh;
      }
      if (contentTypeHeader != null) {
        contentType = contentTypeHeader.getContentType();
        contentSubtype = contentTypeHeader.getContentSubType();
        boundary = contentTypeHeader.getBoundary();
      }
    }
    // if Content-Type does not exist, use text/plain as default
    if (contentType == null || contentSubtype == null) {
      // If either the type or the subtype is missing, both fall back to text/plain and any
      // boundary is dropped.
      contentType = "text";
      contentSubtype = "plain";
      boundary = null;
    }
    // The body starts after the four characters of the blank line; multipart content parses
    // recursively through parseMessage.
    m_content = MIMEMessage.parseMessage(m_message.substring(index
        + CRLF.length() * 2, m_message.length()), contentType, contentSubtype,
        boundary);
  }

  public void setEntityHeaders(List<EntityHeader> list) {
    m_headers = list;
  }

  public void setMessage(MIMEMessage message) {
    m_content = message;
  }
}
