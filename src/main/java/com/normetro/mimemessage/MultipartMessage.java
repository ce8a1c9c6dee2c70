/*
 * Splits a multipart body into parts at each "--" plus boundary and parses each part as a
 * PartMessage. Splitting stops at a delimiter that is followed by "--". encode writes each part
 * after a delimiter line and ends with the closing delimiter.
 */
package com.normetro.mimemessage;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class MultipartMessage extends MIMEMessage {
  private List<PartMessage> m_messageList;

  private String m_boundary;

  protected MultipartMessage(String message, String boundary) {
    super(message);
    // Stored with the leading "--" so that parse and encode both use the full delimiter.
    m_boundary = "--" + boundary;
  }

  public String encode() {
    String retval = null;
    // The list is null until parse has run.
    if (m_messageList == null)
      retval = null;
    else {
      StringBuilder encodedMessage = new StringBuilder("\r\n");
      for (PartMessage pm : m_messageList) {
        encodedMessage.append(m_boundary + "\r\n");
        encodedMessage.append(pm.encode());
      }
      encodedMessage.append(m_boundary).append("--").append("\r\n");
      retval = encodedMessage.toString();
    }
    return retval;
  }

  public List<PartMessage> getPartMessages() {
    return m_messageList;
  }

  protected void parse() throws ParseException {
    // Any text before the first delimiter is skipped.
    int index = m_message.indexOf(m_boundary);
    if (-1 == index)
      throw new ParseException(
          "MultipartMessage::parse: Boundary not found", 0);
    index += m_boundary.length();
    m_messageList = new LinkedList<PartMessage>();
    while (index < m_message.length()) {
      int beginIndex = index;
      index = m_message.indexOf(m_boundary, index);
      if (-1 == index)
        throw new ParseException(
            "MultipartMessage::parse: Cannot find boundary ", 0);
      // A part is the text between two delimiters, including the line end that follows the earlier
      // one.
      PartMessage messagePart = new PartMessage(m_message.substring(
          beginIndex, index));
      messagePart.parse();
      m_messageList.add(messagePart);
      index += m_boundary.length();
      // At least two characters must follow each delimiter ("--" or a line end), otherwise
      // termination is rejected.
      if (index + 2 > m_message.length()) {
        throw new ParseException(
                "MultipartMessage::parse: Incorrect termination", index);
      }
      // "--" right after a delimiter ends the loop; any other two characters start another part.
      if (m_message.charAt(index) == '-'
          && m_message.charAt(index + 1) == '-') {
        // end of message
        break;
      }
    }
  }

}
