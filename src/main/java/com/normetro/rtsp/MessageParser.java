package com.normetro.rtsp;

import android.util.Log;

import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.impl.RequestLine;
import com.normetro.rtsp.header.impl.StatusLine;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.Request;
import com.normetro.rtsp.message.Response;
import com.normetro.rtsp.parser.HeaderParser;
import com.normetro.rtsp.parser.ParserFactory;
import com.normetro.rtsp.parser.RequestLineParser;
import com.normetro.rtsp.parser.StatusLineParser;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * RTSP message parsing.
 */
public class MessageParser {

  /**
   * Log Tag
   */
  private static final String LOG_TAG = "MessageParser";

  /**
   * Index plus one of last character consumed.
   */
  private int m_bufferPosition;

  /**
   * Characters consumed up to the end of the first message of the last parse.
   */
  private int m_firstMessageEnd;

  /**
   * Gets the message body bytes from the buffer.
   *
   * @param buffer buffer
   * @param offset first byte of message body
   * @param byteCount number of bytes in the message body
   *
   * @return message body bytes
   */
  private String getMessageBody(StringBuilder buffer, int offset, int byteCount) {

    // Returns null both for an empty body and for a body that has not fully arrived; parseStream
    // only calls this with a nonzero count.
    String body = null;

    // If message body exists

      if (byteCount != 0) {

        // Make sure we have all the bytes we need

        if ((offset + byteCount) > buffer.length()) {
          // The body is incomplete; the caller stops and leaves the whole message unconsumed for a
          // later call.
          Log.d(LOG_TAG, "MessageParser::getMessageBody: No enough bytes: expecting: " + (offset + byteCount) + " got: " + buffer.length());
          return null;
        }

        body = buffer.substring(offset, offset + byteCount);

      }

      // Return message body

      return body;

  }

  /**
   * Parses a message from a list of header lines.
   *
   * @param messageHdrs list of message headers to parse
   * @return message
   * @exception ParseException
   */
  private Message parseHeaders(LinkedList<String> messageHdrs) throws ParseException {

    // Parse first line as a request or response

    String firstLine = messageHdrs.get(0);

    Message msg;

    // Any first line not starting with "RTSP/1.0" is parsed as a request line.
    if (!firstLine.startsWith("RTSP/1.0")) {
      Request req = new Request();

      RequestLineParser reqLineParser = new RequestLineParser(firstLine);

      RequestLine reqLine = reqLineParser.parse();

      req.setRequestLine(reqLine);

      msg = req;
    } else {
      Response resp = new Response();

      StatusLineParser statusLineParser = new StatusLineParser(firstLine);

      StatusLine statusLine = statusLineParser.parse();

      resp.setStatusLine(statusLine);

      msg = resp;
    }

    for (int i = 1; i < messageHdrs.size(); i++) {
      final String line = messageHdrs.get(i);

      if (line != null && !line.trim().equals("")) {
        HeaderParser hdrParser;

        try {
          hdrParser = ParserFactory.createParser(line);
        } catch (ParseException ex) {
          // A header line no parser accepts is skipped instead of failing the message. A
          // ParseException from the chosen parser still propagates.
          Log.d(LOG_TAG, "MessageParser.parseHeaders: " + ex.getMessage());
          continue;
        }

        msg.addHeader(hdrParser.parse());

      }

    }

    // Return parsed message

    return msg;

  }

  /**
   * Returns headers as a list of lines.
   *
   * @param headers buffer to parse for the headers
   * @return list of header strings
   */
  private LinkedList<String> prepareMessage(String headers) {

    // Copy the headers into a mutable buffer

    StringBuilder headersBuf = new StringBuilder(headers);

    // Skip over any leading whitespace

    while (headersBuf.charAt(0) == '\r' || headersBuf.charAt(0) == '\n'
            || headersBuf.charAt(0) == ' ' || headersBuf.charAt(0) == '\t')
      headersBuf.deleteCharAt(0);

    // Parse headers into a list of header lines

    LinkedList<String> retHeaders = new LinkedList<String>();

    // Each line keeps its trailing CRLF. The caller passes text ending in CRLF, so every line has
    // one.
    int beginPos = 0;
    int endPos;

    while (beginPos < headersBuf.length()) {

      // Find beginning of next CRLF

      if ((endPos = headersBuf.indexOf("\r\n", beginPos)) == -1)
        endPos = headersBuf.length();

      // Get header

      String header = headersBuf.substring(beginPos, endPos + 2);
      beginPos = endPos + 2;

      // If empty header, done, so simply return headers parsed so far

      if (header.length() == 0 || header.equals("\r\n"))
        break;

      // Handle continuation lines (header lines that start with spaces/tabs)

      if (header.charAt(0) == ' ' || header.charAt(0) == '\t') {

        // Skip over leading spaces/tabs, then prepend remainder to the
        // previous line...

        while (header.charAt(0) == ' ' || header.charAt(0) == '\t')
          header = header.substring(1, header.length());

        // A continuation line with no line before it is kept as a line of its own.
        if (retHeaders.size() != 0) {
          String prevHeader = retHeaders
                  .remove(retHeaders.size() - 1);

          // Joins onto the previous line without its CRLF, e.g. "Transport: a\r\n" then " b\r\n"
          // gives "Transport: a b\r\n".
          header = prevHeader.substring(0, prevHeader.length() - 2) + " "
                  + header;
        }

      }

      // Add header to parsed list

      retHeaders.add(header);

    }

    // Return parsed headers

    return retHeaders;

  }

  /**
   * Returns the number of characters consumed in the last parse
   * operation. If a parse operation was not performed, this
   * method returns 0.
   *
   * @return number of characters consumed in last parse
   */
  public int getCharsConsumed() {

    // Counts skipped whitespace, headers and bodies of every message returned. Characters past
    // that belong to an incomplete message the caller should keep.
    return m_bufferPosition;

  }

  /**
   * Parses a single message from the specified string.
   *
   * @param str string to parse
   * @return message
   * @exception ParseException
   */
  public Message parse(String str) throws ParseException {

    List<Message> messages = parseStream(str);
    if(messages == null){
        return null;
    } else {
        // Only the first message is returned, so getCharsConsumed counts only its characters.
        m_bufferPosition = m_firstMessageEnd;
        return messages.get(0);
    }

  }

  /**
   * Parses a stream of messages from the specified string buffer.
   *
   * @param str string to parse
   * @return list of messages
   * @exception ParseException
   */
  public List<Message> parseStream(String str) throws ParseException {

    // Reset read position

    m_bufferPosition = 0;

    // Copy the string into a mutable buffer

    StringBuilder buffer = new StringBuilder(str);

    // Parse messages from stream

    List<Message> messages = new LinkedList<Message>();

    int msgStart = 0;

    while (buffer.length() != 0) {

      // Skip over leading CRLFs

        msgStart = 0;

      while (buffer.length() != 0
              && (buffer.charAt(0) == '\r' || buffer.charAt(0) == '\n'
              || buffer.charAt(0) == ' ' || buffer.charAt(0) == '\t')) {
        msgStart++;
        buffer.deleteCharAt(0);
      }

      // If no data, done

      if (buffer.length() == 0) {
          break;
      }

      // Get first RN RN

      int hdrsEnd;

      // No complete header block yet: stop, and leave this partial message unconsumed.
      if ((hdrsEnd = buffer.indexOf("\r\n\r\n")) == -1) { //NOPMD
        break;
      }

      // Parse headers

      Message msg = parseHeaders(prepareMessage(buffer.substring(0, hdrsEnd + 2)));

      // If content length header exists, take message body from offset

        ContentLengthHeader clHdr = msg.getContentLength();

      // Content-Length is applied as a count of String characters, not encoded bytes.
      if (clHdr != null && clHdr.getContentLength() != 0) {

        // Extract message body, done if no body yet

          final String messageBody = getMessageBody(buffer, hdrsEnd + 4,
                  clHdr.getContentLength());

          // The message is not added; its headers are parsed again once the body arrives.
          if (messageBody == null) {
              break;
          }

          // hdrsEnd is moved past the body so hdrsEnd + 4 ends the message. E.g. 2 skipped chars,
          // headers ending at 40 and a 10-char body give hdrsEnd 50 and 56 chars consumed.
          msg.setMessageContent(messageBody);

          // Advance beyond body
          hdrsEnd += messageBody.length(); //NOPMD

      }

        // Include the skipped whitespace, headers and body of the current message
        msgStart += (hdrsEnd + 4);

      // Add message to list

      messages.add(msg);

      // Advance read position

      m_bufferPosition += msgStart;
      if (messages.size() == 1)
        m_firstMessageEnd = m_bufferPosition;

      // Update read buffer

      buffer = new StringBuilder(buffer.subSequence(hdrsEnd + 4, buffer.length()));

    }

    // If no messages were parsed, return null

    if (messages.size() == 0)
      messages = null;

        // Returns null rather than an empty list when no complete message was found.
        return messages;

  }

}
