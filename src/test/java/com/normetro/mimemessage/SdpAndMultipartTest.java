/*
 * Parses SDP and multipart bodies through MIMEMessage.parseMessage and checks the field objects
 * and their encoded text. attributes walks each media description's a= lines the way the RTSP
 * client collects them, which leaves out session-level attributes such as a=control:*. The SDP
 * tests cover exact round trips, values set on fields that appear in the next encoding, and
 * rejected input. The multipart test covers nested parts and header parameters.
 */
package com.normetro.mimemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normetro.mimemessage.entityheaders.ContentTypeEntityHeader;
import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.BandwidthField;
import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.OriginField;
import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.mimemessage.sdp.fields.TimeField;

import java.text.ParseException;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The SDP and multipart model as the RTSP stack reads and writes it. */
public class SdpAndMultipartTest {
    /**
     * The m=video line has a space before its CRLF and the last line has no CRLF; parsing must
     * accept both.
     */
    static final String CAMERA_SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=\r\nt=0 0\r\na=control:*\r\n"
            + "m=video 0 RTP/AVP 96 \r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0IAHpWoKA9puAgICBA=,aM48gA==\r\n"
            + "a=framerate:25.0\r\na=control:track1\r\n"
            + "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=ptime:20\r\na=control:track2\r\na=recvonly";

    /** The media attributes the way ClientSession collects them from a DESCRIBE answer. */
    static Map<String, String> attributes(SDPMessage sdp) {
        // A TreeMap orders the keys, so toString gives a fixed order to compare against.
        Map<String, String> props = new TreeMap<>();
        for (SDPMessage.MediaDescription d : sdp.getMediaDescriptions()) {
            String media = ((MediaDescriptionField) d.getFields("m").get(0)).getMedia();
            for (SDPField f : d.getFields("a")) {
                AttributeField a = (AttributeField) f;
                // The key joins the media type and attribute name, e.g. video_rtpmap; a flag
                // attribute with no value, such as recvonly, maps to "".
                props.put(media + "_" + a.getAttributeField(),
                        a.getParsedAttributeValue() == null ? "" : a.getParsedAttributeValue().encode());
            }
        }
        return props;
    }

    @Test
    public void cameraDescribeBodyGivesTheMediaAttributes() throws Exception {
        SDPMessage sdp = (SDPMessage) MIMEMessage.parseMessage(CAMERA_SDP, "application", "sdp", null);
        assertEquals(2, sdp.getMediaDescriptions().size());
        assertEquals("{audio_control=track2, audio_ptime=20, audio_recvonly=, audio_rtpmap=0 PCMU/8000,"
                + " video_control=track1,"
                + " video_fmtp=96 packetization-mode=1;sprop-parameter-sets=Z0IAHpWoKA9puAgICBA=,aM48gA==,"
                + " video_framerate=25.0, video_rtpmap=96 H264/90000}", attributes(sdp).toString());
        MediaDescriptionField m = (MediaDescriptionField) sdp.getMediaDescriptions().get(0).getFields("m").get(0);
        // Encoding drops the trailing space from the parsed m= line.
        assertEquals("m=video 0 RTP/AVP 96\r\n", m.encode());
        // An empty session name still encodes as its own line.
        assertEquals("s=\r\n", sdp.getGenericField("s").encode());

        // A line with no '=', a non-numeric version and a non-numeric rtpmap payload type; each is
        // followed by valid fields, so the bad line alone must cause the ParseException.
        for (String bad : new String[] {"v=0\r\nbroken line\r\n", "v=x\r\n", "m=video 0 RTP/AVP 96\r\na=rtpmap:x H264/90000\r\n"}) {
            try {
                MIMEMessage.parseMessage(bad + "o=- 1 1 IN IP4 0.0.0.0\r\ns=x\r\nt=0 0\r\nm=audio 0 RTP/AVP 0\r\n",
                        "application", "sdp", null);
                fail(bad);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void serverSdpParsesBack() throws Exception {
        // The SDP ServerSession answers a DESCRIBE with (RtspSessionTest.serverSessionServesAPlayer), with c= and b=.
        String text = "v=0\r\no=- 7 7 IN IP4 127.0.0.1\r\ns=RTSP Stream\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
                + "a=control:*\r\nm=video 0 RTP/AVP 96\r\nb=AS:1536\r\na=rtpmap:96 H264/90000\r\n"
                + "a=control:video0\r\na=fmtp:96 packetization-mode=1\r\n";
        SDPMessage back = (SDPMessage) MIMEMessage.parseMessage(text, "application", "sdp", null);
        // A body with c= and b= lines encodes back to exactly the same text.
        assertEquals(text, back.encode());
        // A re-offer: values set after an encoding appear in the next one.
        ((OriginField) back.getGenericField("o")).setSessionVersion(8);
        ((MediaDescriptionField) back.getMediaDescriptions().get(0).getFields("m").get(0)).setPort(5000);
        // The origin's second number and the media port change, and nothing else does.
        assertEquals(text.replace("7 7", "7 8").replace("video 0", "video 5000"), back.encode());
        BandwidthField b = new BandwidthField(); // as ServerSession builds them
        b.setBandwidth(1536);
        TimeField t = new TimeField();
        // A new BandwidthField encodes with type AS, and a new TimeField encodes as 0 0.
        assertEquals("b=AS:1536\r\nt=0 0\r\n", b.encode() + t.encode());
        b.setBandwidth(64);
        t.setStopTime(60);
        assertEquals("b=AS:64\r\nt=0 60\r\n", b.encode() + t.encode());
        // Only the video section's attributes appear; the session-level control line is not
        // counted.
        assertEquals("{video_control=video0, video_fmtp=96 packetization-mode=1, video_rtpmap=96 H264/90000}",
                attributes(back).toString());
    }

    @Test
    public void multipartBodySplitsIntoParts() throws Exception {
        String body = "preamble\r\n--XyZ\r\nContent-Type: text/plain; charset=us-ascii; flowed\r\n"
                + "Content-ID: <a@b>\r\n\r\nhello\r\n--XyZ\r\nContent-Type: multipart/mixed; boundary=\"in ner\"\r\n\r\n"
                + "--in ner\r\n\r\ninner text\r\n--in ner--\r\n--XyZ--\r\n";
        // The boundary is passed in; the preamble before the first delimiter is not returned as a
        // part.
        MultipartMessage mm = (MultipartMessage) MIMEMessage.parseMessage(body, "multipart", "mixed", "XyZ");
        assertEquals(2, mm.getPartMessages().size());
        PartMessage first = mm.getPartMessages().get(0);
        ContentTypeEntityHeader ct = (ContentTypeEntityHeader) first.getEntityHeaders().get(0);
        assertEquals("text/plain", ct.getContentType() + "/" + ct.getContentSubType());
        assertEquals("us-ascii", ct.getParameters().getValue("charset"));
        // The value-less parameter "flowed" survives into the encoded header.
        assertTrue(ct.encode(), ct.encode().contains("flowed"));
        assertEquals("Content-ID: <a@b>\r\n", first.getEntityHeaders().get(1).encode());
        assertEquals("hello", first.getMessage().encode().trim());
        PartMessage second = mm.getPartMessages().get(1);
        // The inner boundary is quoted and contains a space; it must come back without the quotes.
        assertEquals("in ner", ((ContentTypeEntityHeader) second.getEntityHeaders().get(0)).getBoundary());
        MultipartMessage inner = (MultipartMessage) second.getMessage();
        assertEquals("inner text", inner.getPartMessages().get(0).getMessage().encode().trim());
        // The closing delimiter may end the body with no line end after it.
        mm = (MultipartMessage) MIMEMessage.parseMessage(body.substring(0, body.length() - 2), "multipart", "mixed", "XyZ");
        assertEquals(2, mm.getPartMessages().size());
    }
}
