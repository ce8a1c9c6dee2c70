/*
 * Handles the HTTP side of RTSP tunneling. It answers GET and POST requests, records the
 * `x-sessioncookie` value that links the tunnel's connections, and writes responses to the socket
 * as UTF-8 text. The header and message factories are static and created on first construction, so
 * all sessions share them.
 */
package com.elnotra.module.vpm.bridge;

import android.util.Log;

import com.normetro.http.HttpFactory;
import com.normetro.http.header.ExtensionHeader;
import com.normetro.http.header.Header;
import com.normetro.http.header.HeaderFactory;
import com.normetro.http.header.impl.ExtensionHeaderList;
import com.normetro.http.message.Message;
import com.normetro.http.message.MessageFactory;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;
import com.normetro.network.Socket;
import com.normetro.network.TCPSocket;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents an RTSP session over HTTP Tunneling
 */
public class HttpSession {
	private static final String logTag = "HttpSession";
	protected static HeaderFactory headerFactory;
	protected static MessageFactory messageFactory;
	private String m_sessionCookie;
	protected Socket socket;
	protected com.normetro.core.Thread thread;
	
	protected static void initFactories() {
		if (headerFactory == null) {
			headerFactory = HttpFactory.getInstance().createHeaderFactory();
		}

		if (messageFactory == null) {
			messageFactory = HttpFactory.getInstance().createMessageFactory();
		}
	}
	
	public HttpSession(com.normetro.core.Thread thread, Socket socket) {
		initFactories();

		this.thread = thread;
		this.socket = socket;
	}

	/**
	 * A GET yields 200 with `Connection: close` and the tunneled content type. A POST sends
	 * nothing on success. Other methods, a missing cookie or an empty cookie yield 500 instead,
	 * replacing any 200 already built. Messages that are not requests are ignored.
	 */
	public void handleRequest(Message message) throws IOException {
		if (message instanceof Request) {
			Request request = (Request)message;
			Response response = null;

			try {
				String method = request.getMethod();
				if (method.equals("GET")) {
					response = messageFactory.createResponse(200, request);
					response.addHeader(headerFactory.createConnectionHeader("close"));
					response.addHeader(headerFactory.createContentTypeHeader("application", "x-rtsp-tunneled"));
				} else if (method.equals("POST")) {
				} else {
					Log.d(logTag, "HTTPSession: Invalid method: " + method);
					throw new IOException("Invalid method");
				}

				Header cookie = request.getHeader("x-sessioncookie");
				if (cookie == null) {
					Log.d(logTag, "HTTPSession: Missing cookie header: x-sessioncookie");
					throw new IOException("Missing cookie header");
				}

				// Assumes the factory stores this header as an `ExtensionHeaderList`. Any other
				// type throws `ClassCastException`, which the catch turns into a 500 response.
				ExtensionHeaderList cookieList = (ExtensionHeaderList)cookie;
				ExtensionHeader sessionCookie = cookieList.getFirst();
				m_sessionCookie = sessionCookie.getValue();
				if (m_sessionCookie == null || m_sessionCookie.length() == 0) {
					Log.d(logTag, "HTTPSession: No cookie found");
					throw new IOException("No cookie found");
				}
			} catch (Exception e) {
				if ((response = messageFactory.createResponse(500, request)) == null) {
					return;
				}
			} finally {
				// Sends whichever response was last assigned; an `IOException` from sending
				// propagates to the caller.
				if (response != null) {
					sendMessage(response);
				}
			}
		}
	}
	
    public Socket getSocket() {
    	return socket;
    }
    
    /**
     * Writes only through a connected `TCPSocket`. Other socket types and a disconnected socket
     * are skipped without error, while a null socket throws.
     */
    protected void sendMessage(Message message) throws IOException {
		if (socket == null)
			throw new IOException("HttpSession.send: Socket closed");
		
		if (socket instanceof TCPSocket) {
			TCPSocket tcpSocket = (TCPSocket)socket;
			if (tcpSocket.isConnected()) {
				String messageBytes = message.encode();
	 			StringBuilder builder = new StringBuilder();
	 			builder.append("\n------------ Send to: ");
	 			builder.append(tcpSocket.getRemoteAddress().getAddress().getHostAddress()).append(":");
	 			builder.append(tcpSocket.getRemoteAddress().getPort()).append(" ------------------\n").append(messageBytes);
	 			Log.d(logTag, "HttpSession.send: " + builder.toString());

				ByteBuffer messageBuffer = ByteBuffer.wrap(messageBytes.getBytes("UTF-8"));
				socket.send(messageBuffer);
			}
		}
    }

	public void disconnect() {
		if (socket != null) {
			Log.d(logTag, "Session.HttpSession: disconnecting local: " + socket.getLocalAddress() + " remote: " + socket.getRemoteAddress());
			socket.disconnect();
		}
		// Clearing the field makes later `sendMessage` calls throw "Socket closed".
		socket = null;
	}
	
	public String getSessionCookie() {
		return m_sessionCookie;
	}
}

// EOF
