package com.normetro.rtsp;

import android.util.Log;

import com.elnotra.module.vpm.bridge.BridgeSSLSocket;
import com.normetro.network.Socket;
import com.normetro.network.SocketListener;
import com.normetro.network.TCPSocket;
import com.normetro.network.UDPSocket;
import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.MessageFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Represents an RTSP session. Implements common functionality between the RTSP
 * client side and server side session objects.
 */
public class Session implements SocketListener {

	/**
	 * Log tag.
	 */
	private static final String LOG_TAG = "Session";

	/**
	 * Parameters
	 */
	public static final String VIDEO_FMTP_PARAM = "video_fmtp";
	public static final String AUDIO_FMTP_PARAM = "audio_fmtp";
	public static final String VIDEO_FORMAT_PARAM = "video_format";
	public static final String AUDIO_FORMAT_PARAM = "audio_format";
	public static final String AUDIO_PTIME_PARAM = "audio_ptime";
	public static final String VIDEO_FRAMERATE_PARAM = "video_framerate";

	/**
	 * Interleaved RTP/RTCP channel. Can be overridden on per-session basis.
	 */
	public static int VIDEO_CHANNEL_ID = 0;
	/**
	 * Static and mutable, so a change affects every session that reads it afterwards.
	 */
	public static int AUDIO_CHANNEL_ID = 10;

	/**
	 * Start port.
	 */
	private static int m_startPort = 10000;

	/**
	 * Header factory.
	 */
	protected static HeaderFactory m_headerFactory;

	/**
	 * Message factory.
	 */
	protected static MessageFactory m_messageFactory;

	/**
	 * Thread.
	 */
	protected com.normetro.core.Thread m_thread;

	/**
	 * Receive socket.
	 */
	protected Socket m_recvSocket;

	/**
	 * Send socket.
	 */
	protected Socket m_sendSocket;

	/**
	 * Next message sequence number.
	 */
	protected int m_seq;

	/**
	 * Session id.
	 */
	protected String m_sessionId;

	/**
	 * Audio socket pair (RTP and RTCP).
	 */
	protected UDPSocket[] m_audioSocketPair;

	/**
	 * Video socket pair (RTP and RTCP).
	 */
	protected UDPSocket[] m_videoSocketPair;

	/**
	 * Audio header buffer.
	 */
	protected ByteBuffer m_audioHeaderBuffer;

	/**
	 * Video header buffer.
	 */
	protected ByteBuffer m_videoHeaderBuffer;

	/**
	 * Session timeout (in secs). Becomes valid after the session is connected.
	 */
	protected int m_sessionTimeout;

	/**
	 * Attached listener.
	 */
	protected RTSPListener m_listener;

	/**
	 * Properties attached to the session.
	 */
	protected Properties m_properties;

	/**
	 * Is this session using interleaved RTP/RTCP?
	 */
	protected boolean m_interleaved;

	/**
	 * Flag to turn on or off the debugging dump of the packets
	 */
	private boolean doLog = false;
	
	private SocketAddress m_localAddr;
	
	private SocketAddress m_remoteAddr;
	/**
	 * Constructor
	 * 
	 * @param thread
	 *            thread
	 * @param recvSocket
	 *            receive socket
	 * @param sendSocket
	 *            send socket
	 * @param listener
	 *            event listener
	 */
	public Session(com.normetro.core.Thread thread, Socket recvSocket, Socket sendSocket,
			RTSPListener listener) {
		// Initialize statics

		init();

		// Initialize attributes

		m_thread = thread;
		// The receive socket must not be null: its addresses are read below.
		m_recvSocket = recvSocket;
		m_sendSocket = sendSocket;

		m_seq = 1;

		m_sessionId = null;

		m_audioSocketPair = null;
		m_videoSocketPair = null;

		// Default of 60 seconds, used until the session is connected.
		m_sessionTimeout = 60;

		m_listener = listener;

		m_properties = null;

		m_interleaved = false;
		
		// Addresses are captured now so endSession can still log them after the socket references
		// are cleared.
		m_localAddr = m_recvSocket.getLocalAddress();
		m_remoteAddr = m_recvSocket.getRemoteAddress();
	}

	/**
	 * Returns the last port in a UDP range such as RTP/RTCP port pair.
	 * 
	 * @return end UDP port
	 */
	private static int getEndPort() {
		// Allows at most 50 even-port pairs above the current start, e.g. start 10002 allows pairs
		// up to 10100.
		return m_startPort + 100;
	}

	/**
	 * Returns the first port in a UDP range such as RTP/RTCP port pair.
	 * 
	 * @return start UDP port
	 */
	private static int getStartPort() {
		// Advances by one pair on every call, so the first value returned is 10002. Values stay
		// even, and past 65500 it wraps back to 10000.
		m_startPort += 2;

		if (m_startPort >= 65500)
			m_startPort = 10000;

		return m_startPort;
	}

	/**
	 * Initializes statics. Called once per process.
	 */
	protected static void init() {
		// This call checks for a single instance of each object.

		if (m_headerFactory == null)
			m_headerFactory = RtspFactory.getInstance().createHeaderFactory();

		// Factories are static and shared by all sessions; a null factory is retried by the next
		// Session.
		if (m_messageFactory == null)
			m_messageFactory = RtspFactory.getInstance().createMessageFactory();
	}

	/**
	 * Process connect event.
	 * 
	 * @param socket
	 *            socket
	 * 
	 * @see SocketListener
	 */
	public void connectEvent(Socket socket) {
	}

	/**
	 * Creates a RTP/RTCP UDPSocket pair bound to the specified destination
	 * address.
	 * 
	 * @param destAddr
	 *            destination address
	 * @return array of two UDPSocket objects (RTP first, RTCP second)
	 * @exception IOException
	 */
	protected UDPSocket[] createUDPSocketPair(InetSocketAddress destAddr)
			throws IOException {

		// Loop until we can bind the RTP/RTCP socket pair

		UDPSocket[] socketPair = new UDPSocket[2];

		int startPort = getStartPort();
		InetSocketAddress boundAddr;

		while (startPort < getEndPort()) {
			try {

				// Bind RTP to even port

				socketPair[0] = new UDPSocket(m_thread, this);
				socketPair[0].connect(new InetSocketAddress("127.0.0.1", startPort),
						destAddr);

				// Bind RTCP socket pair

				// No destination (a client's own pair) leaves RTCP unconnected too.
				boundAddr = (destAddr == null) ? null : new InetSocketAddress(destAddr.getAddress(),
						destAddr.getPort() + 1);

				socketPair[1] = new UDPSocket(m_thread, this);
				socketPair[1].connect(
						new InetSocketAddress("127.0.0.1", startPort + 1),
						boundAddr);

				// Bind successfull

				break;

			} catch (IOException ex) {

				// Log event

				Log.d(LOG_TAG, "Session.createUDPSocketPair: Cannot bind RTP/RTCP socket: "
						+ startPort, ex);

				// Clean up

				if (socketPair[0] != null) {
					// A failed connect has already disconnected the socket. A second disconnect
					// returns at once because the channel is null.
					socketPair[0].disconnect();
					socketPair[0] = null;
				}

				if (socketPair[1] != null) {
					socketPair[1].disconnect();
					socketPair[1] = null;
				}

				// Try next ports

				startPort += 2;

			}
		}

		// If no sockets available in the range, raise exception and exit

		if (socketPair[0] == null || socketPair[1] == null) {
			// Reached only when every pair in the range failed to bind.
			Log.d(LOG_TAG, "Session.createUDPSocketPair: Cannot create RTP/RTCP socket pair");
			throw new IOException("Cannot create socket pair");
		}

		// Return socket array

		return socketPair;
	}

	/**
	 * Process disconnect event.
	 * 
	 * @param socket
	 *            socket
	 * @param ex
	 *            cause of the disconnect
	 * 
	 * @see SocketListener
	 */
	public void disconnectEvent(Socket socket, IOException ex) {
	}

	/**
	 * Makes sure that the session object is closed down. The user is responsible
	 * for closing down the object properly; this exists as a back-up mechanism to
	 * ensure that all session components are reclaimed properly if the user fails
	 * to call the appropriate domain-specific session teardown method.
	 */
	public void endSession() {
		try {

			// Disconnect recv socket

			if (m_recvSocket == m_sendSocket && m_recvSocket != null) {
				Log.d(LOG_TAG, "Session.endSession: disconnecting local: " + m_localAddr + " remote: " + m_remoteAddr);
				m_recvSocket.disconnect();

			}

			// Reset socket references

			m_recvSocket = null;
			m_sendSocket = null;

			// Disconnect UDP socket pairs

			if (m_audioSocketPair != null) {
				// Pair references are kept after disconnect; calling again is harmless because
				// disconnect ignores a socket with no channel.
				m_audioSocketPair[0].disconnect();
				m_audioSocketPair[1].disconnect();
			}

			if (m_videoSocketPair != null) {
				m_videoSocketPair[0].disconnect();
				m_videoSocketPair[1].disconnect();
			}

			// Notify listener session ended

			if (m_listener != null) {
				// The listener is cleared after one notification, so a repeated endSession does
				// not notify it again.
				m_listener.rtspSessionEnded(this);
				m_listener = null;
			}

			// Reset the remaining session attributes

			m_audioHeaderBuffer = null;
			m_videoHeaderBuffer = null;

		} catch (Exception ex) {
			// Any exception skips the remaining teardown steps.
			Log.e(LOG_TAG, "endSession() caught " + ex);
		}
	}

	/**
	 * Returns properties attached to session.
	 * 
	 * @return properties
	 */
	public Properties getProperties() {
		return m_properties;
	}

	/**
	 * Returns the session receive socket.
	 * 
	 * @return receive socket
	 */
	public Socket getRecvSocket() {
		return m_recvSocket;
	}

	/**
	 * Returns the session id for this session.
	 * 
	 * @return RTSP session id
	 */
	public String getSessionId() {
		return m_sessionId;
	}

	/**
	 * Process read event.
	 * 
	 * @param buffer
	 *            buffer with data
	 * 
	 * @see SocketListener
	 */
	public void readEvent(Socket socket, ByteBuffer buffer,
			InetSocketAddress senderAddr) {
	}

	/**
	 * Sends a request or reply using the RTSP send socket to the remote peer.
	 * 
	 * @param message
	 *            message
	 * @exception IOException
	 */
	protected void send(Message message) throws IOException {

        if (m_sendSocket == null)
            throw new IOException("Session.send: Socket closed");
        // Encode the message and send to the peer...

	        if (m_sendSocket instanceof TCPSocket) {
                // Only TCPSocket and BridgeSSLSocket are sent on. For any other socket type, or an
                // unconnected socket, the message is dropped without an error.
                TCPSocket ts = (TCPSocket) m_sendSocket;
                
                if (ts.isConnected()) {
                	String data = message.encode();
                	if (doLog) {
                    	StringBuilder sb = new StringBuilder();
                    	sb.append("\n");
                    	sb.append("------------ TCP Send to: ").append(ts.getRemoteAddress().getAddress().getHostAddress()).append(":").append(ts.getRemoteAddress().getPort()).append(" ------------------\n").append(data);
                    	Log.d(LOG_TAG, "Session.send: " + sb.toString());
                	}
                    // The encoded message is sent as UTF-8 bytes.
                    ByteBuffer buffer = ByteBuffer.wrap(data.getBytes("UTF-8"));
                    m_sendSocket.send(buffer);
                }
                
	        } else if (m_sendSocket instanceof BridgeSSLSocket) {
		        BridgeSSLSocket ts = (BridgeSSLSocket) m_sendSocket;
                
                if (ts.isConnected()) {
                	String data = message.encode();
                	if (doLog) {
                    	StringBuilder sb = new StringBuilder();
                    	sb.append("\n");
                    	sb.append("------------ IcSSL Send to: ").append(((InetSocketAddress)ts.getRemoteAddress()).getAddress().getHostAddress()).append(":").append(((InetSocketAddress)ts.getRemoteAddress()).getPort()).append(" ------------------\n").append(data);
                    	Log.d(LOG_TAG, "Session.send: " + sb.toString());
                	}
                    ByteBuffer buffer = ByteBuffer.wrap(data.getBytes("UTF-8"));
                    m_sendSocket.send(buffer);
                }
	        }
	}

	/**
	 * Sets properties for the session.
	 * 
	 * @param props
	 *            properties to be set for the session
	 */
	public void setProperties(Properties props) {
		m_properties = props;
	}

}
