/*
 * Runs the server side of one RTSP session: handleMessage answers OPTIONS, DESCRIBE, SETUP, PLAY,
 * PAUSE and TEARDOWN, builds an SDP description from the session properties, and moves the
 * RtspState that gates media forwarding. SETUP decides per track whether media goes over a UDP
 * socket pair or is interleaved on the RTSP connection behind a 4-byte '$' header, and it builds
 * the RTP-Info value that PLAY returns. Media enters through sourceData, which can hold copies in
 * a FIFO of DelayedBuffer entries before sourceDataInternal frames and sends them and updates the
 * tx and video rx counters. A DESCRIBE that arrives before any properties exist is stored and
 * answered once setProperties supplies them.
 */
package com.normetro.rtsp;

import android.util.Log;

import com.normetro.mimemessage.SDPMessage;
import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.BandwidthField;
import com.normetro.mimemessage.sdp.fields.ConnectionField;
import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.OriginField;
import com.normetro.mimemessage.sdp.fields.SessionNameField;
import com.normetro.mimemessage.sdp.fields.TimeField;
import com.normetro.mimemessage.sdp.fields.VersionField;
import com.normetro.network.Socket;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.impl.TransportHeaderList;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.Request;
import com.normetro.rtsp.message.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class ServerSession extends Session {
  /**
   * The LOG tag
   */
  public final static String LOG_TAG = "ServerSession";
  /**
   * Server name that is returned in the SERVER header.
   */
  private static final List<String> SERVER = new ArrayList<String>();
  /**
   * Control suffixes written into the SDP as control:video0 and control:audio0; SETUP picks the
   * track by checking whether the request URI ends with one of them.
   */
  private static String m_videoId = "video0";
  private static String m_audioId = "audio0";
  /**
   * Random source for session ids.
   */
  private static final SecureRandom SESSION_RANDOM = new SecureRandom();

  static {
    // The single product token sent in the Server header of every response built by handleMessage.
    SERVER.add("MF 1.0");
  }

  /**
   * Stats for TX
   */
  public int m_nTxPkts;
  public int m_nTxBytes;
  /**
   * m_nRxFrames counts video packets whose RTP marker bit is set; resetStats zeroes it with the
   * other interval counters, while the m_total counters keep running.
   */
  public int m_nRxFrames;
  public int m_nRxPktDropped;
  public int m_nRxPkts;
  /**
   * Gates the optional logs in sourceData and in the exception handler of sourceDataInternal.
   */
  private boolean doLog = false;
  /**
   * Whether the jitter buffer is currently being filled
   */
  private boolean m_buffering;
  /**
   * buffering up to 500ms of data before sending it
   */
  private long m_JitterBufferDurationMs = 500;
  /**
   * FIFO of copied packets used for jitter buffering; sourceData drains it from the head, and PLAY
   * and TEARDOWN clear it. maxDelayQueueDepth records its largest size since the last PLAY, for
   * logging.
   */
  private LinkedList<DelayedBuffer> delayQueue;
  private int maxDelayQueueDepth;
  /**
   * RTP-Info value for PLAY; each SETUP appends a comma-separated url=...;seq=0;rtptime=0 entry.
   */
  private String m_nPlayurl = "";
  /**
   * Only PLAYING lets sourceDataInternal send media; in every other state packets are dropped.
   */
  private RtspState m_rtspState = RtspState.IDLE;
  /**
   * Set by the first OPTIONS or DESCRIBE; later requests do not replace it.
   */
  private String m_requestURI = null;

  /**
   * Don't send audio
   */
  private boolean m_disableAudio;
  /**
   * Stats for RX. We use these to detect dropped video packets
   */
  public int m_expectedVideoSeqNum;
  public int m_totalRxPktDropped;
  public int m_totalRxPkts;
  /**
   * DESCRIBE held back while no properties exist; setProperties replays it and then clears it.
   */
  private Request m_describeRequest;
  /**
   * The ServerSession constructor
   *
   * @param t             the current session thread
   * @param nSocket       the current socket
   * @param nSendSocket   the send socket
   * @param lRtspListener listener
   * @param disableAudio  whether audio data is dropped instead of sent
   */
  public ServerSession(com.normetro.core.Thread t, Socket nSocket, Socket nSendSocket, RTSPListener lRtspListener, boolean disableAudio) {
    super(t, nSocket, nSendSocket, lRtspListener);
    m_disableAudio = disableAudio;
    // Zero means no sequence number is expected yet, so UpdateRxStats counts no gap for the next
    // packet.
    this.m_expectedVideoSeqNum = 0;
    this.m_totalRxPktDropped = 0;
    this.m_totalRxPkts = 0;
    this.m_nRxPkts = 0;
    this.m_nRxPktDropped = 0;
    this.delayQueue = new LinkedList<>();
    this.maxDelayQueueDepth = 0;
    this.m_buffering = false;
  }

  /**
   * Updates the rx stats from a video packet.
   *
   * @param c channel that data arrived on
   * @param b data
   */

  private void UpdateRxStats(RTSPListener.RTPChannel c, ByteBuffer b) {

    // offset points at the RTP sequence number. An interleaved packet has the 4-byte '$' header
    // before the RTP header, so the number starts at byte 6; a plain video packet starts with the
    // RTP header, so it is at byte 2. Interleaved packets on other channels and non-video channels
    // are not counted.
    int offset = 0;
    if (c == RTSPListener.RTPChannel.INTERLEAVED) {
      byte channelId = b.get(b.position() + 1);
      if (channelId == (byte) VIDEO_CHANNEL_ID) {
        offset = 6;
      } else
        return;
    } else if (c == RTSPListener.RTPChannel.VIDEO) {
      offset = 2;
    } else
      return;

    m_totalRxPkts++;
    m_nRxPkts++;

    // The byte just before the sequence number holds the marker bit (0x80) and the payload type; a
    // set marker counts as one received frame.
    byte marker = b.get(b.position() + offset - 1);
    if ((marker & 0x80) == 0x80) {
      m_nRxFrames++;

    }
    int seqNum;
    // Big-endian 16-bit read, masked with 0xFF so negative bytes do not sign-extend; for example,
    // bytes 0x01 and 0x2C give 300.
    seqNum = (b.get(b.position() + offset) & 0xFF);
    seqNum <<= 8;
    seqNum += (b.get(b.position() + offset + 1) & 0xFF);
    if (m_expectedVideoSeqNum != seqNum) {
      if (m_expectedVideoSeqNum != 0) {
        Log.d(LOG_TAG, "ServerSession.sourceData: WARNING! rx SN " + seqNum + " != Expected SN " + m_expectedVideoSeqNum);
        // Example: expected 10 and received 13 gives 3 dropped, and 14 is expected next. A
        // backwards or wrapped jump gives a negative difference, which is not counted but still
        // resynchronises the expected number.
        int dropped = seqNum - m_expectedVideoSeqNum;
        if (dropped > 0) {
          m_totalRxPktDropped += dropped;
          m_nRxPktDropped += dropped;
        }
      }
      m_expectedVideoSeqNum = seqNum + 1;
    } else
      m_expectedVideoSeqNum++;
    // Keeps the expected number in the 16-bit RTP range, so 65535 is followed by 0. That 0 also
    // means a mismatch on the next packet is not counted as a gap.
    m_expectedVideoSeqNum = m_expectedVideoSeqNum & 0xffff;
  }

  /**
   * Generates and returns a lengthy unique session id.
   *
   * @return a lengthy unique session id
   */
  private static synchronized String generateSessionId() {
    // The id is the current time in decimal milliseconds followed by 32 lowercase hex digits from
    // 16 random bytes. The method is synchronized, so sessions use the static random source one at
    // a time.
    byte[] bytes = new byte[16];
    SESSION_RANDOM.nextBytes(bytes);
    StringBuilder uuid = new StringBuilder(Long.toString(System.currentTimeMillis()));
    for (byte v : bytes) {
      uuid.append(String.format("%02x", v & 0xFF));
    }
    return uuid.toString();
  }

  /**
   * Resets the state and ends the session.
   */
  private void release() {
    // Unlike endSession, this skips the rx stats log; handleMessage calls it after sending an
    // error response or after a failed send.
    m_rtspState = RtspState.IDLE;
    super.endSession();
  }

  /**
   * Latest requestURI.
   */
  public String GetRequestURI() {
    return m_requestURI;
  }

  /**
   * Print stats to the LogCat
   *
   * @param nInterval interval
   */
  public void PrintStats(long nInterval) {
    Log.d(LOG_TAG, "Num Tx Media Buffers = " + m_nTxPkts);
    // Integer average, guarded so that zero packets sent does not divide by zero.
    if (m_nTxPkts > 0)
      Log.d(LOG_TAG, "Avg Tx Media Pkt Size = " + (m_nTxBytes / m_nTxPkts));
  }

  /**
   * endSession
   */
  @Override
  public void endSession() {
    Log.d(LOG_TAG, "ServerSession.endSession:stats: Video: Total Rx Pkts=" + m_totalRxPkts + " Dropped=" + m_totalRxPktDropped);
    m_rtspState = RtspState.IDLE;
    super.endSession();
  }

  /**
   * handleMessage handles incoming RTSP requests (OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN)
   *
   * @param nMessage request
   * @param nRemote  remote address
   */
  public void handleMessage(Message nMessage, InetSocketAddress nRemote) {
    // Incoming responses are ignored.
    if (!(nMessage instanceof Request)) {
      return;
    }
    boolean validResponse = false;
    boolean sessionStarted = false;
    Response response = null;
    Request nRequest = (Request) nMessage;

    try {
      // Every reply starts as 200 with a Server header, and validResponse tells the finally block
      // to send it. Any exception below discards it in favour of a 500.
      response = m_messageFactory.createResponse(200, nRequest);
      validResponse = true;
      response.addHeader(m_headerFactory.createServerHeader(SERVER));

      String method = nRequest.getMethod();
      if (method.equals("OPTIONS")) {
        //our initial handling doesn't rely on session creation.
        if (m_requestURI == null) {
          //first remember this
          m_requestURI = nRequest.getRequestURI().toString();
        }
        // Inform the client of the supported methods
        response.addHeader(m_headerFactory.createPublicHeader("DESCRIBE"));
        response.addHeader(m_headerFactory.createPublicHeader("SETUP"));
        response.addHeader(m_headerFactory.createPublicHeader("PLAY"));
        response.addHeader(m_headerFactory.createPublicHeader("PAUSE"));
        response.addHeader(m_headerFactory.createPublicHeader("TEARDOWN"));

        // The listener is told about OPTIONS and PAUSE, but the reply is always sent by this
        // method.
        m_listener.rtspSessionCommandReceived(this, nRequest);

      } else if (method.equals("DESCRIBE")) {
        if (m_requestURI == null) {
          //first remember this
          m_requestURI = nRequest.getRequestURI().toString();
        }
        //check if we have a media description to send
        if (m_properties == null) {
          // The listener may set properties synchronously. If it does not, the request is stored
          // and the method returns with no reply; the finally block skips it because validResponse
          // is false while response is non-null.
          m_listener.rtspSessionDescriptionNeeded(this);
        }
        if (m_properties == null) {
          // answered later from setProperties
          Log.d(LOG_TAG, "SesrverSession.handleMessage: Session description not yet available");
          m_describeRequest = nRequest;
          validResponse = false;
          return;
        }
        //build up the SDP
        final long sessionId = System.currentTimeMillis();

        SDPMessage m = new SDPMessage();
        m.addGenericField(new VersionField());

        OriginField oriField = new OriginField();
        oriField.setSessionId(sessionId);
        oriField.setSessionVersion(sessionId);
        // The origin address is the local address of the socket the request arrived on.
        oriField.setAddress(((InetSocketAddress) m_recvSocket.getLocalAddress()).getAddress().getHostAddress());
        m.addGenericField(oriField);

        SessionNameField sessionNameField = new SessionNameField();
        sessionNameField.setSessionName("RTSP Stream");
        m.addGenericField(sessionNameField);

        ConnectionField connectionField = new ConnectionField();
        connectionField.setAddress("0.0.0.0");
        m.addGenericField(connectionField);

        m.addGenericField(new TimeField());

        AttributeField af = new AttributeField();
        af.setAttributeField("range:npt=0-");
        m.addGenericField(af);

        af = new AttributeField();
        // Session-level control:* pairs with the per-track control attributes below, whose
        // suffixes SETUP matches.
        af.setAttributeField("control:*");
        m.addGenericField(af);

        af = new AttributeField();
        af.setAttributeField("etag:" + sessionId);
        m.addGenericField(af);

        //Do we have a video descrition?
        String video_format;

        // VIDEO_FORMAT_PARAM is read as a payload type, a space, then the encoding, e.g. "96
        // H264/90000": the m= line gets "96" and the rtpmap line gets the whole trimmed string.
        // Without a space, indexOf returns -1, substring throws, and the request ends with a 500.
        video_format = (String) m_properties.get(VIDEO_FORMAT_PARAM);
        if (video_format != null && video_format.length() > 0) {
          // remove extra white space
          String fmt = video_format.trim();

          SDPMessage.MediaDescription mediaDesc = new SDPMessage.MediaDescription();

          // Extract out the payload type
          MediaDescriptionField field = new MediaDescriptionField();
          field.setMedia("video");
          // Every m= line gets port 0; the real addresses and ports are exchanged in the Transport
          // headers of SETUP.
          field.setPort(0);
          field.addFormat(fmt.substring(0, fmt.indexOf(' ')));
          mediaDesc.addField(field);

          BandwidthField bwField = new BandwidthField();
          // Fixed b= values are written as given: 1536 for video and 16 for audio.
          bwField.setBandwidth(1536);
          mediaDesc.addField(bwField);

          AttributeField rtpAttrib = new AttributeField();
          rtpAttrib.setAttributeField("rtpmap:" + fmt);
          mediaDesc.addField(rtpAttrib);

          // Setup the media control for video
          AttributeField controlAttrib = new AttributeField();
          controlAttrib.setAttributeField("control:" + m_videoId);
          mediaDesc.addField(controlAttrib);

          // Setup the format control for video
          String video_fmtp = (String) m_properties.get(VIDEO_FMTP_PARAM);
          if (video_fmtp != null && video_fmtp.length() > 0) {
            AttributeField fmtpAttrib = new AttributeField();
            fmtpAttrib.setAttributeField("fmtp:" + video_fmtp);
            mediaDesc.addField(fmtpAttrib);
          }

          // Setup the framerate attribute for video
          String video_framerate = (String) m_properties.get(VIDEO_FRAMERATE_PARAM);
          if (video_framerate != null && video_framerate.length() > 0) {
            AttributeField framerateAttrib = new AttributeField();
            framerateAttrib.setAttributeField("framerate:" + video_framerate);
            mediaDesc.addField(framerateAttrib);
          }

          m.addMediaDescription(mediaDesc);
        }

        //Do we have a audio descrition?
        String audio_format = (String) m_properties.get(AUDIO_FORMAT_PARAM);
        if (audio_format != null && audio_format.length() > 0) {
          // remove extra white space and sanitize input
          String fmt = audio_format.trim().replaceAll("//", "/");

          SDPMessage.MediaDescription mediaDesc = new SDPMessage.MediaDescription();

          // Extract out the payload type
          MediaDescriptionField field = new MediaDescriptionField();
          field.setMedia("audio");
          field.setPort(0);
          field.addFormat(fmt.substring(0, fmt.indexOf(' ')));
          mediaDesc.addField(field);

          BandwidthField bwField = new BandwidthField();
          bwField.setBandwidth(16);
          mediaDesc.addField(bwField);

          AttributeField rtpAttrib = new AttributeField();
          rtpAttrib.setAttributeField("rtpmap:" + fmt);
          mediaDesc.addField(rtpAttrib);

          // Setup the media control for audio
          AttributeField controlAttrib = new AttributeField();
          controlAttrib.setAttributeField("control:" + m_audioId);
          mediaDesc.addField(controlAttrib);

          // Setup the format control for audio
          String audio_fmtp = (String) m_properties.get(AUDIO_FMTP_PARAM);
          if (audio_fmtp != null && audio_fmtp.length() > 0) {
            AttributeField fmtpAttrib = new AttributeField();
            fmtpAttrib.setAttributeField("fmtp:" + audio_fmtp);
            mediaDesc.addField(fmtpAttrib);
          }

          // Setup the ptime attribute for audio
          String audio_ptime = (String) m_properties.get(AUDIO_PTIME_PARAM);
          if (audio_ptime != null && audio_ptime.length() > 0) {
            AttributeField ptimeAttrib = new AttributeField();
            ptimeAttrib.setAttributeField("ptime:" + audio_ptime);
            mediaDesc.addField(ptimeAttrib);
          }

          m.addMediaDescription(mediaDesc);
        }

        response.setContent(m,
            m_headerFactory.createContentTypeHeader("application", "sdp"));
      } else if (method.equals("SETUP")) {
        // One session id is created on the first SETUP and reused in every later SETUP, PLAY and
        // PAUSE reply.
        if (m_sessionId == null)
          m_sessionId = generateSessionId();

        // Identify track
        String url = nRequest.getRequestLine().getURI().toString();

        // Special case to deal with wrongly formed server urls
        if (m_nPlayurl.length() > 0)
          m_nPlayurl += ",";
        m_nPlayurl += "url=";
        m_nPlayurl += url.replaceAll("rtsp:(?!//)", "rtsp://");
        m_nPlayurl += ";seq=0;rtptime=0";

        response.addHeader(m_headerFactory.createSessionHeader(m_sessionId, m_sessionTimeout));
        TransportHeaderList transportList = (TransportHeaderList) nRequest.getHeader("Transport");
        // Only the first transport spec the client offered is considered.
        TransportHeader transportHeader = transportList.getFirst();
        if (transportHeader == null) {
          Log.d(LOG_TAG, "ServerSession.handleMessage: [SETUP] missing transport header");
          throw new IOException("Missing transport header");
        }

        // udp or tcp?
        if (transportHeader.getLowerTransport() == null || transportHeader.getLowerTransport().equals("UDP")) {
          int clientPort = transportHeader.getClientPortLow();

          int port;
          if (url.endsWith(m_audioId)) {
            // The pair targets the client's RTP port. sourceDataInternal sends RTP on index 0 and
            // RTCP on index 1, and the reply advertises the client port and port+1 and the local
            // RTP port and port+1.
            m_audioSocketPair = createUDPSocketPair(new InetSocketAddress(nRemote.getAddress().getHostAddress(), clientPort));
            port = m_audioSocketPair[0].getLocalAddress().getPort();
            // The state records only the track set up last.
            m_rtspState = RtspState.SETUP_AUDIO_COMPLETE;
          } else if (url.endsWith(m_videoId)) {
            m_videoSocketPair = createUDPSocketPair(new InetSocketAddress(nRemote.getAddress().getHostAddress(), clientPort));
            port = m_videoSocketPair[0].getLocalAddress().getPort();
            m_rtspState = RtspState.SETUP_VIDEO_COMPLETE;
          } else {
            Log.d(LOG_TAG, "ServerSession.handleMessage: [SETUP] invalid URL: " + url);
            throw new IOException("Invalid URL: " + url);
          }
          response.addHeader(m_headerFactory.createTransportHeader("RTP", "AVP", "UDP", "unicast",
              clientPort,
              clientPort + 1,
              port,
              port + 1));

        } else if (transportHeader.getLowerTransport().equals("TCP")) {
          int ch;
          if (url.endsWith(m_audioId)) {
            m_rtspState = RtspState.SETUP_AUDIO_COMPLETE;
            ch = AUDIO_CHANNEL_ID;
          } else if (url.endsWith(m_videoId)) {
            m_rtspState = RtspState.SETUP_VIDEO_COMPLETE;
            ch = VIDEO_CHANNEL_ID;
          } else {
            Log.d(LOG_TAG, "ServerSession.handleMessage: [SETUP] invalid URL: " + url);
            throw new IOException("Invalid URL: " + url);
          }
          TransportHeader th = m_headerFactory.createTransportHeader("RTP", "AVP", "TCP", "unicast",
              -1,
              -1,
              -1,
              -1);
          // RTP goes on channel ch and RTCP on ch+1, matching the channel bytes that
          // sourceDataInternal writes.
          th.setParameter("interleaved", ch + "-" + (ch + 1));
          response.addHeader(th);
          // Once set, every later packet of both tracks is framed on the RTSP connection.
          m_interleaved = true;
        }

        if (m_interleaved) {
          // Header layout: byte 0 is '$' (0x24), set once here; byte 1 holds the channel id and
          // bytes 2-3 the length, both filled per packet by sourceDataInternal.
          m_audioHeaderBuffer = ByteBuffer.allocate(4);
          m_audioHeaderBuffer.put(0, (byte) 0x24);

          m_videoHeaderBuffer = ByteBuffer.allocate(4);
          m_videoHeaderBuffer.put(0, (byte) 0x24);

        }
      } else if (method.equals("PLAY")) {
        response.addHeader(m_headerFactory.createSessionHeader(m_sessionId, m_sessionTimeout));
        // RTP-Info echoes what the SETUP requests accumulated; RTCP-Interval is fixed.
        response.addHeader("RTP-Info", m_nPlayurl);
        response.addHeader("RTCP-Interval", "6000");
        //clean up the jitterBuffer
        this.delayQueue.clear();
        this.maxDelayQueueDepth = 0;
        this.m_buffering = false;
        m_rtspState = RtspState.PLAYING;
        // rtspSessionStarted is called only after the PLAY reply has been sent.
        sessionStarted = true;
      } else if (method.equals("PAUSE")) {
        response.addHeader(m_headerFactory.createSessionHeader(m_sessionId, m_sessionTimeout));
        m_rtspState = RtspState.PAUSED;
        m_listener.rtspSessionCommandReceived(this, nRequest);

        // reset expected rx packet sequence number
        m_expectedVideoSeqNum = 0;
      } else if (method.equals("TEARDOWN")) {
        // No reply is sent and the session is not released here; only the state and the queue are
        // reset.
        validResponse = false;
        m_rtspState = RtspState.IDLE;
        //flush the jitter buffer
        this.delayQueue.clear();
        return;
      }

    } catch (Exception e) {
      e.printStackTrace();
      response = null;
      Log.d(LOG_TAG, "ServerSession.handleMessage[1]: ", e);
    } finally {
      // a missing response is answered with an error and ends the session
      if (validResponse || response == null) {
        // Outcomes: a normal 200 is sent and the session is kept. An exception leaves response
        // null, so a 500 is sent and the session is released. If sending itself throws, doRelease
        // stays true and the session is also released.
        boolean doRelease = true;
        try {
          boolean errorResponse = false;
          if (response == null) {
            response = m_messageFactory.createResponse(500, nRequest);
            errorResponse = true;
          }
          send(response);

          if (sessionStarted) {
            m_listener.rtspSessionStarted(this);
          }
          doRelease = errorResponse;
        } catch (Exception ee) {
          ee.printStackTrace();
          Log.d(LOG_TAG, "ServerSession.handleMessage[2]: ", ee);
        }

        if (doRelease) {
          release();
        }
      }
    }
  }

  /**
   * Reset stats
   */
  public void resetStats() {
    // Only the interval counters are reset; the m_total counters and the expected sequence number
    // keep running.
    m_nTxPkts = 0;
    m_nTxBytes = 0;
    m_nRxFrames = 0;
    m_nRxPktDropped = 0;
    m_nRxPkts = 0;
  }

  /**
   * Set new or changed description.
   *
   * @param properties the session description properties
   */
  @Override
  public void setProperties(Properties properties) {
    super.setProperties(properties);
    // Replays the deferred DESCRIBE with a null remote address, which the DESCRIBE path does not
    // read.
    if (m_describeRequest != null) {
      handleMessage(m_describeRequest, null);
      m_describeRequest = null;
    }
  }

  /**
   * sourceData forwards an RTP or RTCP packet, through the jitter buffer while playing
   *
   * @param c  RTP channel
   * @param PC protocol channel
   * @param b  RTP or RTCP packet
   */
  public void sourceData(RTSPListener.RTPChannel c, RTSPListener.ProtocolChannel PC, ByteBuffer b) {
    // Queued path, taken while PLAYING when buffering is on or packets are still waiting, so a new
    // packet never overtakes earlier queued ones.
    if (m_rtspState == RtspState.PLAYING && (m_buffering || this.delayQueue.size() > 0)) {
      //first make sure the queue is up to date
      long buffDelay = this.m_buffering ? this.m_JitterBufferDurationMs : 0;

      this.delayQueue.add(new DelayedBuffer(c, PC, b, buffDelay));
      if (this.delayQueue.size() > this.maxDelayQueueDepth)
        this.maxDelayQueueDepth = this.delayQueue.size();

      DelayedBuffer nextElement = this.delayQueue.peek();
      long currentTimestamp = System.currentTimeMillis();
      while (nextElement != null) {
        // One clock reading serves the whole drain, and the loop stops at the first entry not yet
        // due, which keeps FIFO order.
        if (!nextElement.isDelayExpir(currentTimestamp)) {
          break;
        }
        if (this.m_buffering) {
          if (this.doLog)
            Log.d(LOG_TAG, "ServerSession.sourceData: finished jitterBuffering. maxDelayQueueDepth=" + this.maxDelayQueueDepth);
          this.m_buffering = false;
        }
        this.delayQueue.poll();
        sourceDataInternal(nextElement.getChannel(), nextElement.getProtocol(), nextElement.getBuffer());
        nextElement = this.delayQueue.peek();
      }
    } else {
      // Direct path: not playing, or buffering is off and nothing is queued.
      sourceDataInternal(c, PC, b);
    }
  }

  public void sourceDataInternal(RTSPListener.RTPChannel c, RTSPListener.ProtocolChannel PC, ByteBuffer b) {
    try {
      if (m_rtspState == RtspState.PLAYING) {
        // track rx stats
        UpdateRxStats(c, b);
        // Taken before sending; this is what m_nTxBytes adds when the send succeeds.
        int len = b.limit() - b.position();
        if (m_interleaved == true) {
          if (c == RTSPListener.RTPChannel.AUDIO) {
            if (!this.m_disableAudio) {
              // Bytes 2-3 hold b.limit() big-endian; for example, a limit of 1400 (0x0578) writes
              // 0x05 then 0x78.
              m_audioHeaderBuffer.put(2, (byte) (b.limit() >> 8));
              m_audioHeaderBuffer.put(3, (byte) (b.limit() & 0xFF));

              // RTP or RTCP channel id
              if (PC != null && PC == RTSPListener.ProtocolChannel.RTP) {
                m_audioHeaderBuffer.put(1, (byte) AUDIO_CHANNEL_ID);
              } else {
                m_audioHeaderBuffer.put(1, (byte) (AUDIO_CHANNEL_ID + 1));
              }

              // Header and packet go out as two sends on the same socket, header first.
              m_sendSocket.send(m_audioHeaderBuffer);
              m_sendSocket.send(b);
            } else {
              // Disabled audio is discarded by clearing the buffer; the tx counters after the
              // branch still include it.
              b.clear();
            }

          } else if (c == RTSPListener.RTPChannel.VIDEO) {
            m_videoHeaderBuffer.put(2, (byte) (b.limit() >> 8));
            m_videoHeaderBuffer.put(3, (byte) (b.limit() & 0xFF));

            // RTP or RTCP channel id
            if (PC != null && PC == RTSPListener.ProtocolChannel.RTP) {
              m_videoHeaderBuffer.put(1, (byte) VIDEO_CHANNEL_ID);
            } else {
              m_videoHeaderBuffer.put(1, (byte) (VIDEO_CHANNEL_ID + 1));
            }

            m_sendSocket.send(m_videoHeaderBuffer);
            m_sendSocket.send(b);
          } else {
            // Packets on other channels, such as INTERLEAVED ones that already carry their header,
            // go out unchanged.
            m_sendSocket.send(b);
          }
        } else {
          //udp mode

          if (c == RTSPListener.RTPChannel.AUDIO) {
            if (!this.m_disableAudio) {
              if (PC != null && PC == RTSPListener.ProtocolChannel.RTP) {
                // Index 0 of each pair carries RTP and index 1 carries RTCP.
                m_audioSocketPair[0].send(b);
              } else {
                m_audioSocketPair[1].send(b);
              }
            } else {
              b.clear();
            }

          } else if (c == RTSPListener.RTPChannel.VIDEO) {
            if (PC != null && PC == RTSPListener.ProtocolChannel.RTP) {
              m_videoSocketPair[0].send(b);
            } else {
              m_videoSocketPair[1].send(b);
            }
          } else {
            // interleaved packet: strip the 4 byte header and route by channel id
            ByteBuffer bTrans = b.slice();

            byte channelId = bTrans.get(1);

            bTrans.position(4);

            if (channelId == (byte) VIDEO_CHANNEL_ID) {
              m_videoSocketPair[0].send(bTrans);
            } else if (channelId == (byte) AUDIO_CHANNEL_ID) {
              if (!this.m_disableAudio) {
                m_audioSocketPair[0].send(bTrans);
              } else {
                bTrans.clear();
              }
            } else if (channelId == (byte) (VIDEO_CHANNEL_ID + 1)) {
              m_videoSocketPair[1].send(bTrans);
            } else if (channelId == (byte) (AUDIO_CHANNEL_ID + 1)) {
              if (!this.m_disableAudio) {
                m_audioSocketPair[1].send(bTrans);
              } else {
                bTrans.clear();
              }
            } else {
              Log.d(LOG_TAG, "ServerSession.sourceData: unknown channel id: " + channelId);
              // Caught below, so the packet is not added to the tx counters.
              throw new IOException("Unknown Channel ID");
            }
          }
        }
        m_nTxPkts++;
        m_nTxBytes += len; // update tx stats
      } else if (m_totalRxPkts == 0) {
        // Logged only until the first video packet has been counted, which limits log volume
        // outside PLAYING.
        Log.d(LOG_TAG, "ServerSession.sourceData: ignored data while in state=" + m_rtspState + " buf len=" + b.limit());
      }
    } catch (Exception e) {
      // Every send or routing error ends here and is logged only for a null channel or when doLog
      // is set.
      if (c == null) {
        Log.d(LOG_TAG, "ServerSession.sourceData null channel");
      } else if (doLog)
        Log.d(LOG_TAG, "ServerSession.sourceData channel=" + c.toString());
    }
  }

  /**
   * handleMessage moves between these states; media forwarding checks only for PLAYING.
   */
  private enum RtspState {
    IDLE,
    SETUP_AUDIO_COMPLETE,
    SETUP_VIDEO_COMPLETE,
    PLAYING,
    PAUSED
  }

  /**
   * One queued packet: its channels, a private copy of its bytes and the absolute time endTime at
   * which it becomes due.
   */
  public class DelayedBuffer implements Delayed {

    RTSPListener.RTPChannel channel;
    RTSPListener.ProtocolChannel protocol;
    ByteBuffer buffer;
    long endTime;

    public DelayedBuffer(RTSPListener.RTPChannel channel, RTSPListener.ProtocolChannel protocol, ByteBuffer buffer, long delay) {
      this.channel = channel;
      this.protocol = protocol;
      this.endTime = System.currentTimeMillis() + delay;

      // keep a copy of the remaining data
      this.buffer = ByteBuffer.allocate(buffer.remaining());
      // Copies the bytes between position and limit. put advances the caller's buffer to its
      // limit, and flip makes the copy readable from 0.
      this.buffer.put(buffer);
      this.buffer.flip();
    }

    @Override
    public int compareTo(Delayed x) {
      // Difference of the remaining delays in milliseconds, cast to int; negative when this entry
      // is due sooner.
      return (int) (this.getDelay(TimeUnit.MILLISECONDS) - x.getDelay(TimeUnit.MILLISECONDS));
    }

    public ByteBuffer getBuffer() {
      return buffer;
    }

    public RTSPListener.RTPChannel getChannel() {
      return channel;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      // Time left until endTime, negative once due.
      return unit.convert(endTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public RTSPListener.ProtocolChannel getProtocol() {
      return protocol;
    }

    public boolean isDelayExpir(long timestamp) {
      // Due at or after endTime; it takes the caller's timestamp so one drain loop uses a single
      // clock reading.
      return timestamp >= this.endTime;
    }

  }
}
