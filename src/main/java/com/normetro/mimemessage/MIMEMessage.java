/*
 * Base for parsed MIME bodies. parseMessage picks a subclass from the media type, stores the raw
 * text, and runs that subclass's parse; encode then renders the message back as text. Subclasses
 * share prepareHeaders, which splits header text into unfolded lines that still end in CRLF.
 */
package com.normetro.mimemessage;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public abstract class MIMEMessage {
  protected static final String CRLF = "\r\n";

  protected String m_message;

  protected MIMEMessage() {
    m_message = null;
  }

  protected MIMEMessage(String message) {
    m_message = message;
  }

  /**
   * Multipart types need a boundary. text and any unknown type become TextMessage, and only
   * application/sdp becomes SDPMessage. parse runs before returning, so the caller always gets an
   * already-parsed message.
   */
  public static MIMEMessage parseMessage(String message, String type,
      String subtype, String boundary) throws ParseException {
    MIMEMessage m = null;
    if (message == null || type == null || subtype == null)
      throw new IllegalArgumentException(
          "MIMEMessage::parseMessage: null parameter");
    if (type.equalsIgnoreCase("multipart")) {
      if (boundary == null)
        throw new ParseException(
            "MIMEMessage::parseMessage: Invalid boundary", 0);
      // Boundaries of length 70 or more are rejected, so 69 is the longest one accepted.
      if (boundary.length() >= 70)
        throw new ParseException(
            "MIMEMessage::parseMessage: boundaries can be maximum 70 character long: "
                + boundary.length(), 0);
      m = new MultipartMessage(message, boundary);
    } else if (type.equalsIgnoreCase("text"))
      m = new TextMessage(message);
    else if (type.equalsIgnoreCase("application")
        && subtype.equalsIgnoreCase("sdp"))
      m = new SDPMessage(message);
    else
      m = new TextMessage(message);
    // Runs the chosen subclass's parse; its ParseException passes straight to the caller.
    m.parse();
    return m;
  }

  public abstract String encode();

  protected abstract void parse() throws ParseException;

  // splits the text into CRLF-terminated lines, folding continuation lines
  protected List<String> prepareHeaders(String headers) {
    // Works on a copy. Leading CR, LF, space and tab are dropped so that the first line cannot be
    // read as a continuation.
    StringBuilder sbFullBlob = new StringBuilder(headers);

    // remove any illegal characters in the beginning
    while (sbFullBlob.length() > 0 && (sbFullBlob.charAt(0) == '\r' || sbFullBlob.charAt(0) == '\n'
        || sbFullBlob.charAt(0) == ' ' || sbFullBlob.charAt(0) == '\t')) {
      sbFullBlob.deleteCharAt(0);
    }
    List<String> headerList = new LinkedList<String>();
    int beginIndex = 0;
    String line;
    while (beginIndex < sbFullBlob.length()) {
      int index = sbFullBlob.indexOf(CRLF, beginIndex);
      if (-1 == index) {
        index = sbFullBlob.length();
      }
      // Each line keeps its CRLF when it has one; a last line with no CRLF runs to the end of the
      // text.
      line = sbFullBlob.substring(beginIndex,
          Math.min(index + CRLF.length(), sbFullBlob.length()));
      // When no CRLF was found this moves past the end, which ends the loop.
      beginIndex = index + CRLF.length();
      if (line.length() == 0)
        // no more headers
        break;
      else if (line.equals(CRLF))
        // ignoring empty line
        continue;
      else if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
        // remove the white spaces in the beginning
        while (line.charAt(0) == ' ' || line.charAt(0) == '\t')
          line = line.substring(1, line.length());
        // A line starting with space or tab, once its leading blanks are removed, joins the
        // previous header with one space; "Subject: a\r\n" followed by "  b\r\n" gives "Subject: a
        // b\r\n". A continuation with no previous header is kept as its own line.
        if (headerList.size() != 0) {
          // get the last element, truncate CRLF, add the contents
          String eachHeader = headerList.remove(headerList.size() - 1);
          // Drops the two CRLF characters so that the joined text ends with the continuation's
          // CRLF only.
          eachHeader = eachHeader.substring(0, eachHeader.length() - 2);
          eachHeader += " " + line;
          line = eachHeader;
        }
      }
      headerList.add(line);
    }
    return headerList;
  }

  public String toString() {
    return this.encode();
  }
}
