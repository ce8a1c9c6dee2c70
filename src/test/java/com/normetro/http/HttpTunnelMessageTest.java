/*
 * Builds HTTP/1.0 tunnel messages with the header factory and compares their encoded text, then
 * feeds raw text to MessageParser. getCharsConsumed shows where parsing stopped, which is also
 * where a POST's Base64 body starts. The true flag parses header blocks only; false also reads
 * bodies and holds back a message whose body has not fully arrived.
 */
package com.normetro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normetro.http.address.URIImpl;
import com.normetro.http.header.HeaderFactory;
import com.normetro.http.header.impl.ExtensionHeaderList;
import com.normetro.http.message.Message;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;
import com.normetro.http.util.Base64;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP/1.0 messages of the RTSP-over-HTTP tunnel, built and read as ClientSession and BridgeTransport do. */
@RunWith(RobolectricTestRunner.class)
public class HttpTunnelMessageTest {

    @Test
    public void tunnelGetEncodesAsClientSessionBuildsIt() throws Exception {
        HeaderFactory hf = HttpFactory.getInstance().createHeaderFactory();
        Request request = new Request();
        request.setMethod("GET");
        request.setRequestURI(new URIImpl("/live.sdp"));
        request.setHTTPVersion("HTTP/1.0");
        // Headers encode in the order they are added, each ending in CRLF, with an empty line
        // after the last.
        request.addHeader(hf.createHeader("User-Agent", "iControl Applet 1.0"));
        request.addHeader(hf.createHeader("x-sessioncookie", "c00k1e"));
        request.addHeader(hf.createAcceptHeader("application", "x-rtsp-tunnelled"));
        // "user:pw" in Base64 is the dXNlcjpwdw== in the expected text.
        request.addHeader(hf.createHeader("Authorization", "Basic " + Base64.encodeBytes("user:pw".getBytes())));
        assertEquals("GET /live.sdp HTTP/1.0\r\nUser-Agent: iControl Applet 1.0\r\nx-sessioncookie: c00k1e\r\n"
                + "Accept: application/x-rtsp-tunnelled\r\nAuthorization: Basic dXNlcjpwdw==\r\n\r\n", request.encode());

        // The response takes HTTP/1.0 from the request, and 500 gets its standard reason phrase.
        Response reply = HttpFactory.getInstance().createMessageFactory().createResponse(500, request);
        reply.addHeader(hf.createConnectionHeader("close"));
        assertEquals("HTTP/1.0 500 Internal Server Error\r\nConnection: close\r\n\r\n", reply.encode());
    }

    @Test
    public void cameraReplyAndPlayerTunnelRequestsParse() throws Exception {
        MessageParser parser = new MessageParser();
        String reply = "HTTP/1.0 200 OK\r\nServer: cam\r\nContent-Type: application/x-rtsp-tunnelled\r\n\r\n";
        // Two header-only replies in one string come back as two messages.
        List<Message> lm = parser.parseStream(reply + "HTTP/1.0 503 Service Unavailable\r\n\r\n", true);
        assertEquals(2, lm.size());
        assertEquals(200, ((Response) lm.get(0)).getStatusCode());
        assertEquals("Service Unavailable", ((Response) lm.get(1)).getReasonPhrase());
        // 36 is the length of the 503 status line plus the empty line, so the whole input was
        // consumed.
        assertEquals(reply.length() + 36, parser.getCharsConsumed());
        // Read with bodies, a last message whose body is still coming waits like a partial header block.
        lm = parser.parseStream(reply + "HTTP/1.0 200 OK\r\nContent-Length: 10\r\n\r\nabc", false);
        assertEquals(1, lm.size());
        // Consumption stops at the end of the first reply; the held message's text stays for the
        // next call.
        assertEquals(reply.length(), parser.getCharsConsumed());

        String get = "GET /live.sdp HTTP/1.0\r\nx-sessioncookie: c00k1e\r\nAccept: application/x-rtsp-tunnelled\r\n\r\n";
        Request req = (Request) parser.parseStream(get, true).get(0);
        assertEquals("GET", req.getMethod());
        // The lookup by "X-SessionCookie" finds the lowercase header, so names match regardless of
        // case.
        ExtensionHeaderList cookie = (ExtensionHeaderList) req.getHeader("X-SessionCookie");
        assertEquals("c00k1e", cookie.getFirst().getValue());
        // Encoding gives back the parsed text exactly, with the original header case.
        assertEquals(get, req.encode());

        String rtsp = "OPTIONS rtsp://127.0.0.1/live.sdp RTSP/1.0\r\nCSeq: 1\r\n\r\n";
        String post = "POST /live.sdp HTTP/1.0\r\nx-sessioncookie: c00k1e\r\nContent-Length: 32767\r\nbad header line\r\n\r\n";
        // Only the POST header is parsed. Its Content-Length is not used to read a body, and the
        // line without a colon is dropped rather than failing the parse.
        lm = parser.parseStream(post + Base64.encodeBytes(rtsp.getBytes(), 8), true);
        assertEquals(1, lm.size());
        assertEquals("POST", ((Request) lm.get(0)).getMethod());
        assertEquals(32767, lm.get(0).getContentLength().getContentLength());
        assertNull(lm.get(0).getHeader("bad header line"));
        // Everything after the consumed chars is the Base64 body, which decodes to the RTSP
        // request.
        String rest = (post + Base64.encodeBytes(rtsp.getBytes(), 8)).substring(parser.getCharsConsumed());
        assertEquals(rtsp, new String(Base64.decode(rest)));

        // An extra token in the request line, a non-numeric status and an RTSP version on an HTTP
        // request line must each throw a ParseException whose message mentions the line.
        for (String bad : new String[] {"GET /a b HTTP/1.0\r\n\r\n", "HTTP/1.0 2xx OK\r\n\r\n", "GET /a RTSP/1.0\r\n\r\n"}) {
            try {
                parser.parseStream(bad, true);
                throw new AssertionError(bad);
            } catch (java.text.ParseException expected) {
                assertTrue(expected.getMessage().contains("line"));
            }
        }
    }
}
