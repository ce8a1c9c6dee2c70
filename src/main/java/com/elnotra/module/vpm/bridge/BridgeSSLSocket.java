/*
 * Provides a TLS client socket that implements the library's `Socket` interface and reports
 * connect, read and disconnect events to a `SocketListener` through a dispatcher thread. `connect`
 * builds a shared socket factory from a BKS trust store in the app resources, which needs
 * `setContext` to have been called first. It then binds, connects, completes the handshake and
 * checks the host name. After that it starts a reader thread and posts `connectEvent`. The reader
 * appends incoming bytes to `m_rxBuffer` and hands them to `readEvent` synchronously, until a
 * stop, end of stream or error ends the loop. The `m_disconnectNotified` flag lets either the
 * reader or `disconnect` post the single `disconnectEvent`, whichever comes first.
 */
package com.elnotra.module.vpm.bridge;

import android.content.Context;
import android.util.Log;

import com.elnotra.module.vpm.R;
import com.elnotra.module.vpm.VideoPlayerModule;
import com.normetro.network.Socket;
import com.normetro.network.SocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL socket that reads on its own thread and reports events to a SocketListener
 */
public class BridgeSSLSocket implements Socket, Runnable {
	/**
	 * Reads run on a private thread; what they read, like connect and disconnect events, goes to the
	 * listener through the dispatcher. Each connection reports disconnectEvent at most once.
	 */
	private static final String logTag = "BridgeSSLSocket";

	/**
	 * Created unconnected by the shared factory in `connect` and set to null by `disconnect`, so
	 * every accessor checks it for null first.
	 */
	java.net.Socket m_socket = null;
    Thread m_readerThread = null;	    
    /**
     * Polled by the reader loop, which exits once this is true; `stopThread`, `disconnect`, end of
     * stream and read or listener errors all set it.
     */
    boolean m_stopped = true;
    /**
     * Reset to false in `connect`, so each new connection can post one fresh `disconnectEvent`.
     */
    boolean m_disconnectNotified = false;
    /**
     * Zeroed in `connect` and increased by each `send` by the number of bytes written.
     */
    long m_bytesSent = 0;
    private int m_txBufferSize;
    private int m_rxBufferSize;
    private boolean m_reuseAddress;
    private ByteBuffer m_txBuffer;
    private int m_txAppBufferSize;
    private int m_rxAppBufferSize;
    private long m_createTime;
    private com.normetro.core.Thread m_dispatcher;
    private SocketListener m_listener;
    private ByteBuffer m_rxBuffer;
    private InetSocketAddress m_bindAddress;
    /**
     * Shared by all instances and built lazily on the first `connect`, so the trust store is
     * loaded once per process.
     */
    static SSLSocketFactory m_sslSocketFactory = null;
    InputStream m_input = null;
    OutputStream m_output = null;
    private static final int TX_BUFFER_SIZE = 131072; 
    private static final int RX_BUFFER_SIZE = 131072; 
    private static final int TX_APP_BUFFER_SIZE = 65536;
    private static final int RX_APP_BUFFER_SIZE = 16384;
    /**
     * Must be set through `setContext` before the first `connect`, or `createSslSocketFactory`
     * throws `AssertionError`.
     */
    private static Context m_context = null;
    
    
    public BridgeSSLSocket(com.normetro.core.Thread dispatcher, SocketListener listener) {
		super();
		m_dispatcher = dispatcher;
    	m_listener = listener;
    	m_rxBuffer = null;
    	m_txBuffer = null;
    	m_txBufferSize = TX_BUFFER_SIZE;
    	m_rxBufferSize = RX_BUFFER_SIZE;
    	m_rxAppBufferSize = RX_APP_BUFFER_SIZE;
    	m_txAppBufferSize = TX_APP_BUFFER_SIZE;
    	m_reuseAddress = false;							// OVERRIDE WITH setReuseAddress()
		m_createTime = System.currentTimeMillis();
		m_socket = null;
		m_readerThread = null;
		m_stopped = true;
		m_disconnectNotified = false;
		m_input = null;
		m_output = null;
	}

    public static void setContext(Context c) {
  	   m_context = c;
    }

	/**
	 * Synchronized so the reader thread and `disconnect` cannot both pass the flag check. The flag
	 * is set before posting, so a failed `invokeAsync` is only logged and no further notice is
	 * attempted.
	 */
	private synchronized void notifyDisconnected(IOException ex) {
		if (m_disconnectNotified) {
			if (debug)
				Log.d(logTag, "notifyDisconnected early return, already sent");
			return;
		}
		if (debug)
			Log.d(logTag, "notifyDisconnected");
		
		m_disconnectNotified = true;
		
		// The parameter types given to the dispatcher match `args` position by position: the
		// socket, then the cause.
		Class<?> [] classes = new Class<?> [2];
		classes[0] = Socket.class;
		classes[1] = IOException.class;
		Object [] args = new Object [2];
		args[0] = this;
		args[1] = ex;
		try {
			m_dispatcher.invokeAsync(m_listener, "disconnectEvent", classes, args);
		} catch (IOException eio) {
			Log.e(logTag,  "notifyDisconnected caught " + eio, eio);
		}
	}    
	
	/**
	 * Builds a TLS factory that trusts only the certificates in the keystore resource. That
	 * resource comes from `VideoPlayerModule` unless its id is -1, in which case `R.raw.cacerts`
	 * is used. Any load or init failure becomes an `AssertionError` wrapping the cause.
	 */
	private static SSLSocketFactory createSslSocketFactory() {
		if (null == m_context) {
			throw new AssertionError("Context must be set before using IcSSLSocket");
		}

	try {
		/*
		 *  Falls back to raw/cacerts
		 */
		KeyStore trusted = KeyStore.getInstance("BKS");
		InputStream in = m_context.getResources().openRawResource((VideoPlayerModule.getCertificateResId()== -1) ? R.raw.cacerts : VideoPlayerModule.getCertificateResId());

			try {
					// Uses the password from `VideoPlayerModule`, or a fixed fallback string when
					// that is null; the stream is closed even if loading fails.
					trusted.load(in, 
						(VideoPlayerModule.getCertificatePwd() ==null) ? "KEYSTORE_PASSWORD".toCharArray()
																	: VideoPlayerModule.getCertificatePwd().toCharArray());
			} finally {in.close();}  

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();		
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(trusted);
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered; only the trust managers
			// from the keystore are used.
			ctx.init(null, tmf.getTrustManagers(), null);
			return ctx.getSocketFactory();
		} catch(Exception e) {
			throw new AssertionError(e);
		}
	}
	
    /**
     * Waits at most 500 ms. If the reader is still blocked in `read`, the reference is dropped
     * anyway, and that thread exits after its read returns and it sees the flag.
     */
    private void stopThread() {
    	m_stopped = true;
		if (m_readerThread != null) {
			try {
				m_readerThread.join(500);
			} catch (InterruptedException e) {
				if (debug)
					Log.e(logTag,  "connect caught " + e, e);
			}
			m_readerThread = null;
		}
    }

    public boolean isConnected() {
    	if (m_socket == null)
    		return false;
    	
    	if (!m_socket.isConnected()) 
    		return false;
    	
    	return true;
    }
    
	@Override
	public void attach(SocketChannel channel) throws IOException {
		Log.e(logTag, "IcSSLSocket attach not valid usage");
		throw new IOException("Invalid usage");
	}

	@Override
	public void connect(InetSocketAddress bindAddress, InetSocketAddress remoteAddress) throws IOException {
	
	    if (debug)
            Log.d(logTag, "connect to " + remoteAddress.getHostName() + ":" + remoteAddress.getPort());

        if (m_listener == null)
        	throw new IOException("Null SocketListener");
        
        // Stops any reader from an earlier connection before `m_socket` and `m_input` are
        // replaced.
        stopThread();

		// Create the static SSLSocketFactory only once
        if (m_sslSocketFactory == null) {
			m_sslSocketFactory = createSslSocketFactory();
			if (debug)
				Log.d(logTag, "Created IcSSLSocket");
        }
        m_socket = m_sslSocketFactory.createSocket();
		
        // Set SO_RCVBUF size before connect to enable window scaling
        m_socket.setReceiveBufferSize(m_rxBufferSize);
        // A 60-second read timeout. `run` catches `SocketTimeoutException` and loops, so a timeout
        // only lets the reader re-check `m_stopped`.
        m_socket.setSoTimeout(1 * 60 * 1000);
        m_socket.setKeepAlive(true);
        m_socket.setReuseAddress(m_reuseAddress);
        // Follows `java.net.Socket.bind`, so a null `bindAddress` picks an ephemeral local port.
        m_socket.bind(bindAddress);
        m_socket.connect(remoteAddress);
		// Runs the handshake and host check before any stream is taken, so no application data is
		// exchanged with an unverified peer.
		verifyHostname(remoteAddress);
		m_input = m_socket.getInputStream();
		m_output = m_socket.getOutputStream();
		if (m_input == null || m_output == null) {
			disconnect();
			throw new IOException("Unable to get input/output stream");
		}
        // A fresh buffer is allocated on every connect, which replaces any buffer given through
        // `setRxBuffer`.
        m_rxBuffer = ByteBuffer.allocate(m_rxBufferSize);
        m_bytesSent = 0;
        // Both flags must be reset before the thread starts; otherwise the loop would exit at once
        // or its disconnect notice would be suppressed.
        m_stopped = false;
        m_disconnectNotified = false;
        m_readerThread = new Thread(this);
        m_readerThread.start();
        
        // Notify via the dispatcher so listener calls run on the dispatcher thread
		Class<?> [] classes = new Class<?> [1];
		classes[0] = Socket.class;
		Object [] args = new Object [1];
		args[0] = this;
		// Posted asynchronously, so `connect` returns without waiting for the listener.
		m_dispatcher.invokeAsync(m_listener, "connectEvent", classes, args);
	}

	/**
	 * An `SSLSocket` from the factory does not check host names itself, so the session is checked
	 * with the default `HostnameVerifier`. On a mismatch, `disconnect` posts a `disconnectEvent`
	 * before the exception is thrown.
	 */
	private void verifyHostname(InetSocketAddress remoteAddress) throws IOException {
		SSLSocket sslSocket = (SSLSocket) m_socket;
		sslSocket.startHandshake();
		String host = remoteAddress.getHostName();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
			disconnect();
			throw new SSLPeerUnverifiedException("Certificate does not match host " + host);
		}
	}

	@Override
	public void disconnect() {
        if (debug)
            Log.d(logTag, "disconnect()");
		notifyDisconnected(new IOException("Disconnected by socket.disconnect()"));
        m_stopped = true;
        stopThread();
        if (debug)
            Log.d(logTag, "finished stopThread()");
		if (m_input != null) {
			try {
				m_input.close();
				m_input = null;
			} catch (IOException eio) {}
		}
		if (m_output != null) {
			try {
				m_output.close();
				m_output = null;
			} catch (IOException eio) {}
		}
		if (m_socket != null) {
			try {
				m_socket.close();
				m_socket = null;
			} catch (IOException eio) {}
		}
	}

	@Override
	public long getCreateTime() {
		return m_createTime;
	}

	@Override
	public SocketAddress getLocalAddress() {
        return (m_socket == null) ? null : m_socket.getLocalSocketAddress();
    }

	@Override
	public SocketAddress getRemoteAddress() {
        return (m_socket == null) ? null : m_socket.getRemoteSocketAddress();
	}

	@Override
	public int getRxAppBufferSize() {
		return m_rxAppBufferSize;
	}

	@Override
	public int getRxBufferSize() {
		return m_rxBufferSize;
	}

	@Override
	public int getTxAppBufferSize() {
		return m_txAppBufferSize;
	}

	@Override
	public int getTxBufferSize() {
		return m_txBufferSize;
	}

	boolean debug = true;

	@Override
	public void run() {
		
		// Each read takes at most `RX_APP_BUFFER_SIZE` (16384) bytes, whatever `m_rxAppBufferSize`
		// has been set to.
		byte [] readBuffer = new byte [RX_APP_BUFFER_SIZE];
		String reason = "Normal termination";
		int readLen;
		
		while ((m_stopped == false) && (m_input != null)) {
			try {
				readLen = m_input.read(readBuffer, 0, RX_APP_BUFFER_SIZE);
				// -1 means end of stream from the peer, which ends the loop with that reason.
				if (readLen == -1) {
					m_stopped = true;
					reason = "Connection reset by remote";
					break;
				}
				
				if (readLen == 0) {
					continue;
				}
				
				try {
					m_rxBuffer.put(readBuffer, 0, readLen);
				} catch (BufferOverflowException eboe) {
					Log.e(logTag, "run() m_rxBuffer.put caught " + eboe);
				}
				
				// Notify the listener that data is available to be read from the m_rxBuffer, on the
				// dispatch thread of the listener (where its sessions send and change state), waiting
				try {
					((Buffer) m_rxBuffer).flip();
					if ((m_stopped == false) && (m_listener != null)) {
						// `invokeSync` makes the reader wait until the listener is done, so
						// `m_rxBuffer` is never written while the listener reads it.
						m_dispatcher.invokeSync(m_listener, "readEvent", new Class<?>[] {Socket.class, ByteBuffer.class, InetSocketAddress.class},
								new Object[] {this, m_rxBuffer, getRemoteAddress()});
					}
					
					// Keeps unconsumed bytes for the next event. For example, with 1000 bytes
					// buffered and 600 consumed, compact moves the 400 left to the front with
					// position 400, and the next read appends after them.
					m_rxBuffer.compact();
				} catch (Exception e) {
					Log.e(logTag, "m_listener.readEvent caught " + e);
					m_stopped = true;
					reason = e.toString();
				}
			} catch (SocketTimeoutException et) {
				// Read timed out; keep polling
			} catch(IOException e) {
				Log.e(logTag, "run caught IOException " + e);
				e.printStackTrace();
				m_stopped = true;
				reason = e.toString();
			} catch (Exception e) {
				Log.e(logTag, "run caught Exception " + e);
				e.printStackTrace();
				m_stopped = true;
				reason = e.toString();
			}
		}
		// Runs once the loop ends for any reason; if `disconnect` already notified, the flag turns
		// this into a no-op.
		notifyDisconnected(new IOException(reason));
	}

	@Override
	public void send(ByteBuffer buffer) throws IOException {
		int writeLen;

		if ((m_socket == null) || (m_socket.isConnected() == false) || (m_output == null))
			return;
		
		writeLen = buffer.remaining();
		if (debug)
			Log.d(logTag, "send len=" + writeLen);
		m_output.write(buffer.array(), buffer.position(), buffer.remaining());
		m_output.flush();
		((Buffer) buffer).clear();
		m_bytesSent += writeLen;
	}

	@Override
	public void sendTo(ByteBuffer buffer, SocketAddress remoteAddress) throws IOException {
		send(buffer);		
	}

	@Override
	public void setListener(SocketListener listener) {
		m_listener = listener;		
	}

	@Override
	public void setReuseAddress(boolean on) {
		m_reuseAddress = on;
		
	}

	@Override
	public void setRxAppBufferSize(int size) {
		m_rxAppBufferSize = size;
		
	}

	@Override
	public void setRxBuffer(ByteBuffer buffer) {
		m_rxBuffer = buffer;		
	}

	@Override
	public void setRxBufferSize(int size) {
		m_rxBufferSize = size;
		
	}

	@Override
	public void setShutdownMode(boolean on) {
		return;		
	}

	@Override
	public void setTxAppBufferSize(int size) {
		m_txAppBufferSize = size;
		
	}

	@Override
	public void setTxBufferSize(int size) {
		m_txBufferSize = size;
		
	}

	@Override
	public String toString() {
		return	getClass().getName()
				+ ", "
				+ "Bind address: "
				+ getLocalAddress()
				+ ", "
				+ "Remote address: "
				+ getRemoteAddress()
				+ "]";
	}
}
