package com.normetro.http;

import android.util.Log;

import com.normetro.http.header.ContentLengthHeader;
import com.normetro.http.header.impl.RequestLine;
import com.normetro.http.header.impl.StatusLine;
import com.normetro.http.message.Message;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;
import com.normetro.http.parser.HeaderParser;
import com.normetro.http.parser.ParserFactory;
import com.normetro.http.parser.RequestLineParser;
import com.normetro.http.parser.StatusLineParser;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits a buffer into messages: a header block ending at the first blank line, then a body sized
 * by Content-Length unless parsing is strict.
 */
public class MessageParser {

    private static final String LOG_TAG = "MessageParser";
    /** A pointer into the buffer */
    private int m_bufferPointer;


    /**
     * Return the message body.
     *
     * @param message Buffer containing the message body.
     * @param start the start of the message body.
     * @param length the length of the message body.
     * @return Message body string
     */
    private String getMessageBody(StringBuilder message, int start, int length) throws ParseException {
        String body = null;
        // A zero length gives a null body, not an empty string.
        if (length != 0) {
            // For example, start 40 and length 10 on a 45-character buffer throws with "expecting:
            // 50 got: 45".
            if (start + length > message.length()) {
                throw new ParseException("MessageParser::getMessageBody: No enough bytes: " +
                        "expecting: " + (start + length) +
                        " got: " + message.length(),
                        0);
            } else {
                body = message.substring(start, start + length);
            }
        }
        return body;
    }

    /**
     * Parses parts of the message
     *
     * @param message
     * @return
     * @throws ParseException
     */
    private Message parseHeaders(LinkedList<String> message) throws ParseException {
        String firstLine = message.get(0);
        Message messageValue;

        // Only lines starting "HTTP/1.0" or "HTTP/1.1" are treated as responses; any other first
        // line is parsed as a request line.
        if (firstLine.startsWith("HTTP/1.0") || firstLine.startsWith("HTTP/1.1")) {
            messageValue = new Response();
            StatusLine statusLine = (new StatusLineParser(firstLine).parse());
            ((Response) messageValue).setStatusLine(statusLine);
        } else {
            messageValue = new Request();
            RequestLine requestLine = new RequestLineParser(firstLine).parse();
            ((Request) messageValue).setRequestLine(requestLine);
        }
        // Lines still end in "\r\n". Blank lines are skipped, and a line no parser accepts is
        // logged and dropped without failing the message.
        for (int i = 1; i < message.size(); i++) {
            String line = message.get(i);
            if (line == null || line.trim().equals("")) {
                continue;
            }

            HeaderParser headerParser;
            try {
                headerParser = ParserFactory.createParser(line);
            } catch (ParseException e) {
                Log.d(LOG_TAG, "MessageParser.parseHeaders: " + e.getMessage());
                continue;
            }

            messageValue.addHeader(headerParser.parse());
        }
        return messageValue;
    }

    /**
     * Strips the strings of folded lines, and white space before and after the headers
     *
     * @param message
     * @return
     */
    private LinkedList<String> prepareMessage(String message) {
        StringBuilder buffer = new StringBuilder(message);


        // The input must hold at least one non-whitespace character, or charAt(0) runs off the
        // end.
        while (buffer.charAt(0) == '\r' || buffer.charAt(0) == '\n' || buffer.charAt(0) == ' ' || buffer.charAt(0) == '\t') {
            buffer.deleteCharAt(0);
        }
        LinkedList<String> rval = new LinkedList<>();

        for (int start = 0, end = 0; start < buffer.length(); start = end) {
            // Each slice keeps its "\r\n", so input is expected to end in "\r\n"; the block from
            // parseStream always does.
            end = buffer.indexOf("\r\n", start);
            if (end == -1) {
                end = buffer.length();
            }
            String buf = buffer.substring(start, end + 2);
            end += 2;
            if (buf.length() == 0) {
                break;
            }
            if (buf.equals("\r\n")) {
                break;
            }
            /**
             * Strip leading spaces and tabs
             */
            if (buf.charAt(0) == ' ' || buf.charAt(0) == '\t') {
                // Folded line: "X: a\r\n" followed by "  b\r\n" becomes "X: a b\r\n". A
                // continuation on the first line is kept as it is.
                while (buf.charAt(0) == ' ' || buf.charAt(0) == '\t') {
                    buf = buf.substring(1, buf.length());
                }
                if (rval.size() != 0) {
                    String line = rval.remove(rval.size() - 1);
                    line = line.substring(0, line.length() - 2);
                    buf = line + ' ' + buf;
                }
            }
            rval.add(buf);

        }
        return rval;
    }


    /**
     * Gets chars consumed
     *
     * @return Returns the # of characters consumed.
     */
    public int getCharsConsumed() {
        // The buffer pointer contains the count of the number of
        // characters consumed.
        return m_bufferPointer;
    }

    /**
     * Parse the message from a new message (not in a stream
     *
     * @param message
     * @return
     * @throws ParseException
     */
    public Message parse(String message) throws ParseException {
        List<Message> messages = parseStream(message, false);
        if (messages == null) {
            return null;
        } else {
            return messages.get(0);
        }
    }

    /**
     * Parser headers from streaming data
     *
     * @param messageString
     * @param strict
     * @return
     * @throws ParseException
     */
    public List<Message> parseStream(String messageString, boolean strict) throws ParseException {
        // The pointer counts only this call's input.
        m_bufferPointer = 0;
        StringBuilder message = new StringBuilder(messageString);
        int currentPosition = 0;
        List<Message> messages = new LinkedList<>();
        while (message.length() != 0) {
            /* Ignore leading blank lines  */
            int blankLines = 0;
            while ((message.length() != 0)) {
                char c = message.charAt(0);
                if (c == '\r' || c == '\n' || c == ' ' || c == '\t') {
                    blankLines++;
                    message.deleteCharAt(0);
                } else {
                    break;
                }
            }
            if (message.length() == 0) {
                break;
            }

            /* Find the blank line that ends the headers  */
            int headersIndex = message.indexOf("\r\n\r\n");
            // An unfinished header block stops parsing; its characters are left out of
            // m_bufferPointer.
            if (headersIndex == -1) {
                break;
            }
            // The block keeps the first "\r\n" of the terminator so the last header line ends like
            // the others.
            String block = message.substring(0, headersIndex + 2);
            Message m = parseHeaders(prepareMessage(block));
            // The headers parsed without consuming the last \r\n
            // So we need to account skipping over the \r\n by adding
            currentPosition = 4 + headersIndex;

            // In strict mode the body is not read, so any bytes after the headers are parsed as
            // the start of the next message.
            if (!strict) {
                // Read the message body using the content length header.
                ContentLengthHeader contentLength = m.getContentLength();
                if (contentLength != null && contentLength.getContentLength() != 0) {
                    // A body that has not fully arrived stops parsing like an unfinished header
                    // block; the messages before it are still returned.
                    if (headersIndex + 4 + contentLength.getContentLength() > message.length()) {
                        break;
                    }
                    String body = getMessageBody(message, headersIndex + 4, m.getContentLength().getContentLength());
                    m.setMessageContent(body);
                    currentPosition += body.length();
                }
            }
            // set the buffer pointer here so that the parser can be queried for
            // the line/col information.
            m_bufferPointer += blankLines + currentPosition;
            messages.add(m);
            message = new StringBuilder(message.subSequence(currentPosition, message.length()));
        }
        // Null instead of an empty list; parse relies on this before calling get(0).
        if (messages.size() == 0) {
            return null;
        } else {
            return messages;
        }
    }
}
