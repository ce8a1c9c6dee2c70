package com.elnotra.module.vpm.bridge;

import android.util.Log;

import com.normetro.core.Timer;
import com.normetro.core.TimerListener;
import com.normetro.http.MessageParser;
import com.normetro.http.message.Message;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;
import com.normetro.http.util.Base64;
import com.normetro.network.ListenSocket;
import com.normetro.network.ListenSocketListener;
import com.normetro.network.Socket;
import com.normetro.network.SocketListener;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.ClientSession;
import com.normetro.rtsp.RTSPListener;
import com.normetro.rtsp.ServerSession;
import com.normetro.rtsp.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

// Bridges a remote RTSP stream (direct TCP or via SSL relay) to a local RTSP listener for the player.

public class BridgeTransport implements ListenSocketListener, SocketListener,
     RTSPListener,
     TimerListener
{
   private static final String TAG = "BridgeTransport";
   /**
    * Gates most diagnostic logging; some Log.d calls below run whatever its value.
    */
   private boolean             debug               = false;
   private String              streamId;
   /**
    * Looked up by the keys strConnectingSecurely, strCannotConnectToCameraPlain and strVideoPaused
    * to build status texts passed to callback.onStatus.
    */
   private HashMap<String,String> strings;
   private String              version;
   private BridgeListener           callback;
   private ListenSocket        localListener;
   /**
    * Chosen by startLocalListen in the range 5540 to 6339, and used by getLocalUrl to build the
    * URL handed to the player.
    */
   private int                 localPort;
   private String              host;
   private int                 port;
   /**
    * When non-null and useGet is false, the client socket connects to the relay's listen address
    * instead of host:port, and connectEvent registers the socket's local port with the real
    * destination.
    */
   private FwdProxyController       relay;
   /**
    * Player-side HTTP tunnel: the GET connection carries replies to the player, and the POST
    * connection carries base64 RTSP requests from it. Both are created in handleServerHttp and
    * must share a session cookie.
    */
   private HttpSession         getTunnel;
   private HttpSession         postTunnel;
   private ClientSession       clientSession;
   private ServerSession       serverSession;
   private String              url;

   // keep alive timer
   private Timer               keepAliveTimer;

   // start timer
   private Timer               startTimer;

   /**
    * Package-visible flag set outside this class; after a manual start, each firing of startTimer
    * checks it before starting the client session.
    */
   boolean manualStart;

   private boolean             useGet;
   private String              username;
   private String              password;

   // rtsp connection/disconnection timer
   private Timer               setupTimer;
   /**
    * Minimum gap in milliseconds between two packet-loss reconnects triggered by the keep-alive
    * timer.
    */
   private final int           rtspTimeoutMs       = 60000;

   /**
    * Deadline for the setup timer; if either side has not reached session start by then,
    * timerEvent reports a timeout.
    */
   private final int           connectTimeoutMs    = 50000;
   /**
    * Period of the keep-alive timer, which is also the stats interval used to compute frame rate
    * and bit rate.
    */
   private final int           sessionTimeoutMs    = 60000;

   /**
    * Used both as the per-session retry budget restored on each client session start and as the
    * cap on reconnectCount.
    */
   private final int           maxRetries          = 3;

   /**
    * Doubled to 1600 in the skip thresholds: the bytes kept after a large jump and the buffered
    * amount that forces a skip.
    */
   private final int           maxChunkSize        = 800;

   // stat info
   private Date                startTime;
   /**
    * maxBufferSize through jumpCount are per-interval counters filled by handleRtspData and
    * jumpToData and cleared by resetStats.
    */
   private int                 maxBufferSize;
   private int                 readCount;
   private int                 totalBytes;
   private int                 eventCount;
   private int                 mediaBytes;
   private int                 jumpCount;

   /**
    * Decremented by reconnect and by client or server disconnects. Restored to maxRetries in
    * rtspSessionStarted for the client, and zeroed by stop so late disconnects do not reconnect.
    */
   private int                 retriesLeft;

   private boolean             clientConnected;
   private boolean             serverConnected;
   private boolean             paused;
   private int                 lowFrameCount;
   private int                 dropCount;
   private Date                lastReconnect;
   private int                 reconnectCount;
   /**
    * True only across the clientSession.endSession() calls in reconnect and disconnectEvent, so
    * session-ended handling during a planned teardown does not report errors.
    */
   private boolean             reconnecting;
   /**
    * In minErrorMode, limits onRtspUrl to one call per start.
    */
   private boolean             setupReported;
   /**
    * When true, session teardown and tunnel disconnects are skipped in several places, and
    * disconnect error callbacks are suppressed.
    */
   private boolean             minErrorMode;
   private String              requestPath;
   /**
    * Holds the text of an RTSP message that could not yet be parsed; handleRtsp prepends it to the
    * next chunk read from the buffer.
    */
   private String              partialData;
   /**
    * Set by stop and cleared by start; most callback calls are skipped while it is true.
    */
   private boolean             stopped;
   private String              sessionParam;
   private com.normetro.core.Thread      thread;

   // Implementations

   /**
    * Constructor
    *
    * @param  _callback  callback to report status
    */
   public BridgeTransport(com.normetro.core.Thread _thread, BridgeListener _callback,
                              String _streamId, String _version, HashMap<String,String> _strings)
   {
      // startTime is left null here; rtspSessionStarted calls resetStats before creating the
      // keep-alive timer that reads it.
      thread = _thread;
      callback = _callback;
      streamId = _streamId;
      version = _version;
      strings = _strings;
      localListener = null;
      localPort = 0;
      relay = null;
      getTunnel = null;
      postTunnel = null;
      clientSession = null;
      serverSession = null;
      url = null;
      keepAliveTimer = null;
      startTimer = null;
      manualStart = false;
      clientConnected = false;
      serverConnected = false;
      paused = false;
      reconnecting = false;
      setupTimer = null;
      retriesLeft = maxRetries;
      lowFrameCount = 0;
      dropCount = 0;
      // Starts the packet-loss reconnect throttle from construction time, so a reconnect needs
      // rtspTimeoutMs to pass first.
      lastReconnect = new Date();
      reconnectCount = 0;
      setupReported = false;
      minErrorMode = false;
      partialData = null;
      stopped = false;
   }

   /**
    * Starts bridging the TCP connection.
    * @param _url URL of the resource
    * @param _host IP address of the system to be connected to
    * @param _port TCP port of the system to be connected to
    * @param _username Username for the RTSP session
    * @param _password Password for the RTSP session
    * @param _useGet True to run the RTSP client in HTTP mode
    * @param _manual True to delay starting the client session until manualStart is set.
    */
   public void start(String _url, String _host, int _port, String _username, String _password,
                     boolean _useGet, boolean _manual, FwdProxyController _relay, String minError, String _sessionParam)
   {
      // Both branches only log; the manual and automatic paths actually split after the listener
      // opens.
      if (!_manual)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.start: " + _host + ":" + _port
                  + " url:" + _url + " useget=" + _useGet);
      }
      else if (debug)
         Log.d(TAG, "BridgeTransport.start in delay callback mode");
      
      url = _url;
      // requestPath is only refreshed when a URL is given. getLocalUrl appends it to the loopback
      // address.
      if (url != null)
      {
         requestPath = extractPath(url);
      }
      username = _username;
      password = _password;
      useGet = _useGet;
      host = _host;
      port = _port;
      sessionParam = _sessionParam;
      clientConnected = false;
      serverConnected = false;
      paused = false;
      setupReported = false;
      // Clearing the per-run flags here lets the same object be started again after stop.
      stopped = false;
      relay = _relay;

      // Only the case-insensitive string "true" turns minErrorMode on; this method has no path
      // that turns it off.
      if (null != minError && minError.equalsIgnoreCase("true"))
      {
         Log.d(TAG, "BridgeTransport.start in Min Error CallbackMode");
         minErrorMode = true;
      }

      // If no local port can be opened, start returns without connecting or calling back.
      if (startLocalListen())
      {
         if (!_manual)
            startClientSession();
         else
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.start: delay startClientSession() until start_manual");
            // start in 100ms
            startTimer = new Timer(thread, this, true, 100);
            // Cleared so that a flag left over from an earlier run cannot trigger the start at
            // once.
            manualStart = false;
            // In manual mode the setup deadline runs from now. startClientSession rearms it when
            // the client actually connects.
            setupTimer = new Timer(thread, this, false, connectTimeoutMs);
         }
      }
   }

   /**
    * Provides the client with the URL to be used to access the streamId.
    * @return URL to be used access the streamId.
    */
   public String getLocalUrl()
   {
      if (localListener != null)
         return "rtsp://127.0.0.1:" + localPort + requestPath;
      return "";
   }

   public void stop()
   {
      if (debug)
         Log.d(TAG, "BridgeTransport.stop");

      // Zeroing retries makes a disconnect event for the client socket arriving after stop take
      // the no-retry path.
      stopped = true;
      retriesLeft = 0;

      if (localListener != null)
      {
         localListener.close();
         localListener = null;
      }
      if (clientSession != null)
      {
         clientSession.endSession();
         clientSession = null;
      }
      if (serverSession != null)
      {
         // In minErrorMode the server session and tunnels are only dropped from the fields,
         // without ending or disconnecting them.
         if (!minErrorMode)
            serverSession.endSession();
         serverSession = null;
      }
      if (getTunnel != null)
      {
         if (!minErrorMode)
            getTunnel.disconnect();
         getTunnel = null;
      }
      if (postTunnel != null)
      {
         if (!minErrorMode)
            postTunnel.disconnect();
         postTunnel = null;
      }
      // Each timer is reset before being dropped, so none of them reaches timerEvent after stop.
      if (keepAliveTimer != null)
      {
         keepAliveTimer.reset();
         keepAliveTimer = null;
      }
      if (setupTimer != null)
      {
         setupTimer.reset();
         setupTimer = null;
      }
      if (startTimer != null)
      {
         startTimer.reset();
         startTimer = null;
      }
   }

   @Override
   public void sdpAttributesParsed(Properties p)
   {
      if (callback != null)
         callback.onParams(p);
   }

   /**
    * Returns false while there is no client session, so every '$' frame is then treated as invalid
    * and skipped.
    */
   private boolean isValidChannel(byte ch)
   {
      boolean bRet = false;
      if (clientSession != null)
         bRet = clientSession.ValidChannelID(ch);

      return bRet;
   }

   @Override
   public void acceptEvent(ListenSocket s, SocketChannel chan)
   {
      try
      {
         // The accepted socket is not stored; readEvent later recognises it as matching no session
         // and sniffs its first bytes to decide the protocol.
         TCPSocket ns = new TCPSocket(thread, this);
         ns.attach(chan);
         if (debug)
            Log.d(TAG, "BridgeTransport.acceptEvent on local socket port: "
                  + chan.socket().getPort() + " streamID:" + streamId);
      }
      catch (IOException e)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.acceptEvent: caught", e);
      }
   }

   private void handleHttpGetResponse(Socket s, InetSocketAddress remote,
                                         ByteBuffer bb)
   {
      // convert ByteBuffer
      int size = bb.limit() - bb.position();
      // Reads the backing array directly, so bb must be array-backed. Bytes are decoded with the
      // platform default charset.
      String strData = new String(bb.array(), bb.position(), size);
      StringBuilder sb = new StringBuilder();
      sb.append("\n------------ Received from: ").append(
            remote.getAddress().getHostAddress()).append(":");
      sb.append(remote.getPort()).append(" ------------------\n").append(
            strData);
      if (debug)
         Log.d(TAG, "BridgeTransport.handleHttpGETresponse: " + sb.toString());

      // parse message
      MessageParser parser = new MessageParser();
      try
      {
         List<Message> lm = parser.parseStream(strData, true);

         // consumed data, advance buffer
         bb.position(parser.getCharsConsumed());

         // handle incoming messages
         if (lm != null && clientSession != null)
         {
            // Responses are only delivered when they arrived on the camera socket; other messages
            // in the list are dropped without notice.
            if (clientSession.getRecvSocket() == s)
            {
               if (debug)
                  Log.d(TAG, "BridgeTransport.handleHttpGETresponse: Got messages: "
                        + lm.size() + ", consumed: " + parser.getCharsConsumed());
               Iterator<Message> iter = lm.iterator();
               while (iter.hasNext())
               {
                  Message msg = iter.next();

                  if (msg instanceof Response)
                  {
                     Response resp = (Response) msg;
                     clientSession.handleHttpResponse(resp.getStatusCode(),
                                                      msg);
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.handleHttpGETresponse: ", e);
      }
   }

   private void handleRtsp(Socket s, InetSocketAddress remote, ByteBuffer bb,
                           boolean server, boolean useBase64Enc)
      throws IOException
   {
      String strData;
      String prepended = "";
      String strEncoded = "";
      String deData = "";
      // At most 1600 bytes are examined per call; handleRtspData keeps looping to process the
      // rest.
      int size = Math.min(1600, bb.limit() - bb.position());
      if (this.partialData != null)
      {
         // The saved text was already consumed from bb by an earlier call, so its length is
         // subtracted again when advancing the position below.
         strData = this.partialData + new String(bb.array(), bb.position(), size);
         prepended = this.partialData;
         this.partialData = null;
         if (debug)
            Log.d(TAG, "BridgeTransport.handleRTSP pre-pend partial data:" +
                  prepended);
      }
      else
      {
         strData = new String(bb.array(), bb.position(), size);
         this.partialData = null;
      }
      strEncoded = strData;

      // check if base64 decode data
      if ( useBase64Enc )
      {
         StringBuilder sb = new StringBuilder();
         sb.append("BridgeTransport.handleRTSP:\n" +
               "------------ Received Base64 Encoded data from: ").append(
               remote.getAddress().getHostAddress()).append(":");
         // This trace logs even with debug off.
         Log.d(TAG, sb.toString());

         // decode the data
         deData = new String(Base64.decode(strData)); 

         Log.d(TAG, 
               "BridgeTransport.handleRTSP " +
               "\n------------ Base64 Decoded ------------------\n" +
               deData);
      }
      else
      {
         deData = strEncoded;
      }

      // Parse message
      com.normetro.rtsp.MessageParser parser = new com.normetro.rtsp.MessageParser();
      List<com.normetro.rtsp.message.Message> lm = null;
      try
      {
         lm = parser.parseStream(deData);
      }
      catch (ParseException e)
      {
         if (debug)
            Log.d(TAG, "Unable to parse RTSP msg, assume corrupted data. Jump", e);
         // On a parse error the buffer is moved to the next '$' or to its end; both outcomes
         // return, leaving the rest to the caller's loop.
         if (!jumpToData(bb))
            return;
         return;
      }

      int charConsumed = parser.getCharsConsumed();

      // A consumed count of zero or less means the chunk holds no complete message yet.
      if (charConsumed <= 0)
      {
         // nothing consumed while the buffer has something:
         // skip ahead to the next '$' if too much data is buffered
         if (bb.remaining() > maxChunkSize * 2)
         {
            jumpToData(bb);
         }

         // The whole chunk, old prefix included, is saved, and bb advances only over the new
         // bytes. Example: a prefix of 4 chars plus 10 new chars gives strEncoded length 14, so
         // the position moves 14 - 4 = 10.
         if (strEncoded != null && strEncoded.length() > 0)
         {
            // set the position to the end; the prepended partial data was already skipped
            bb.position(bb.position() + strEncoded.length() - prepended.length());

            // keep the incomplete message for the next read
            this.partialData = strEncoded;
            if (debug)
               Log.d(TAG, "BridgeTransport.handleRTSP: save partialdata len:"
                     + this.partialData.length());
         }
      }
      else
      {
         // advance position through the data
         int encodedCount = 0;
         // Offsets in decoded text do not map back to the encoded bytes, so in base64 mode the
         // whole encoded chunk counts as consumed.
         if (useBase64Enc)
            encodedCount = strEncoded.length();
         else
         {
            encodedCount = parser.getCharsConsumed();
            StringBuilder sb = new StringBuilder();
            sb.append("\n------------ Received from: ").append(
                  remote.getAddress().getHostAddress()).append(":");
            sb.append(remote.getPort()).append(" ------------------\n").append(
                  deData.substring(0, encodedCount));
            if (debug)
               Log.d(TAG, "BridgeTransport.handleRTSP: " + sb.toString());
         }

         // the prepended partial data was already skipped in the buffer
         bb.position(bb.position() + encodedCount - prepended.length());

         // Send to session for processing
         if (lm != null)
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.handleRTSP: Got messages: " + lm.size() +
                     ", consumed: " + encodedCount);
            Iterator<com.normetro.rtsp.message.Message> iter = lm.iterator();
            while (iter.hasNext())
            {
               com.normetro.rtsp.message.Message msg = iter.next();
               // Messages on the camera socket go to the client session. Otherwise, when server is
               // set (data from a player connection), a new server session is bound to this socket
               // for both reading and sending, unless an earlier message of this read bound one.
               if (clientSession != null && clientSession.getRecvSocket() == s)
               {
                  clientSession.handleMessage(msg);
               }
               else if (server && (serverSession == null || serverSession.getRecvSocket() != s))
               {
                  // create a new server session
                  serverSession = new ServerSession(thread, s, s, this, false);
                  serverSession.handleMessage(msg, remote);
               }
               else if (serverSession != null && serverSession.getRecvSocket() == s)
               {
                  serverSession.handleMessage(msg, remote);
               }
               else
               {
                  if (debug)
                     Log.d(TAG, "BridgeTransport.handleRTSP: Err! no existing session to handle packet");
                  // The IOException reaches handleRtspData's handler, which may disconnect the
                  // socket.
                  throw new IOException("handleRTSP: no existing session to handle packet err!");
               }
            }
         }
         else
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.handleRTSP: lm == null. not valid message:" + deData);
         }
      }
   }

   /**
    * Only the first parsed HTTP message is acted on; any later ones in the same read are
    * discarded.
    */
   private void handleServerHttp(Socket s, ByteBuffer bb, InetSocketAddress remote, boolean firstMsg)
   {
      // convert ByteBuffer
      String strData;
      int size = bb.limit() - bb.position();
      strData = new String(bb.array(), bb.position(), size);
      StringBuilder sb = new StringBuilder();
      sb.append("\n------------ Received from: ").append(
            remote.getAddress().getHostAddress()).append(":");
      sb.append(remote.getPort()).append(" ------------------\n").append(
            strData);
      if (debug)
         Log.d(TAG, "BridgeTransport.handleServerHTTP: " + sb.toString());

      // parse message
      MessageParser parser = new MessageParser();
      try
      {
         List<Message> lm = parser.parseStream(strData, true);

         // consumed data, advance buffer
         bb.position(parser.getCharsConsumed());

         // handle the first incoming message
         if (lm != null)
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.handleServerHTTP: Got messages: "
                     + lm.size() + ", consumed: " + parser.getCharsConsumed());
            Iterator<Message> iter = lm.iterator();
            if (iter.hasNext())
            {
               Message msg = iter.next();
               if (msg instanceof Request)
               {
                  Request req = (Request) msg;
                  if (req.getMethod().equals("GET"))
                  {
                     // A GET with firstMsg starts a new GET tunnel on this socket. Without
                     // firstMsg it reuses the existing one, and a null there ends up in the catch
                     // below.
                     if (firstMsg)
                     {
                        // create http server session
                        getTunnel = new HttpSession(thread, s);
                     }
                     getTunnel.handleRequest(msg);
                  }
                  else if (req.getMethod().equals("POST"))
                  {
                     if (firstMsg)
                     {
                        // A POST needs an earlier GET; its session cookie must equal the GET's
                        // cookie so that the two connections form one tunnel.
                        if (getTunnel == null)
                        {
                           if (debug)
                              Log.d(TAG, "BridgeTransport.handleServerHTTP: GET connection not established.");
                           throw new IOException("HTTP GET connection not established.");
                        }
                        postTunnel = new HttpSession(thread, s);
                        postTunnel.handleRequest(msg);

                        // check sessions
                        String postCookie = postTunnel.getSessionCookie();
                        String getCookie = getTunnel.getSessionCookie();
                        if (!postCookie.equals(getCookie))
                        {
                           if (debug)
                              Log.d(TAG, "BridgeTransport.handleServerHTTP: GET connection not established.");
                           throw new IOException("HTTP GET connection not established.");
                        }

                        // create a new server session
                        serverSession = new ServerSession(thread, s, getTunnel
                              .getSocket(), this, false);
                        // Bytes after the POST headers are base64 RTSP, so they are handled at
                        // once instead of waiting for the next read.
                        this.handleRtspData(s, remote, bb, false, true);
                     }
                  }
                  else
                  {
                     // Unknown method.
                     if (debug)
                        Log.d(TAG, "BridgeTransport.handleServerHTTP: Unknown method: "
                           + req.getMethod());
                     throw new IOException("Unknown method");
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.handleServerHTTP: ", e);

         // Tunnels are torn down only when firstMsg is false; a failing first message leaves any
         // existing tunnel fields as they were.
         if (!firstMsg)
         {
            if (getTunnel != null)
            {
               if (!minErrorMode)
                  getTunnel.disconnect();
               getTunnel = null;
            }
            if (postTunnel != null)
            {
               if (!minErrorMode)
                  postTunnel.disconnect();
               postTunnel = null;
            }
         }
      }
   }

   @Override
   public void readEvent(Socket s, ByteBuffer bb, InetSocketAddress remote)
   {
      try
      {
         // Dispatch order: the camera socket first, then the player socket bound to a server
         // session, then unknown sockets.
         if (clientSession != null && clientSession.getRecvSocket() == s)
         {
            // While the client session waits for an HTTP reply, which happens in HTTP mode, camera
            // bytes are parsed as HTTP instead of RTSP.
            if (clientSession.waiting4HTTPresponse())
               handleHttpGetResponse(s, remote, bb);
            else
               handleRtspData(s, remote, bb, false, false);
         }
         else if (serverSession != null && serverSession.getRecvSocket() == s)
         {
            // Data from the player's POST tunnel socket is base64 encoded; a plain RTSP player
            // socket is not.
            if (postTunnel != null && postTunnel.getSocket() == s)
               handleRtspData(s, remote, bb, false, true);
            else
               handleRtspData(s, remote, bb, false, false);
            
         }
         else
         {
            // Check if it is first message
            int size = bb.limit() - bb.position();
            // With fewer than 16 bytes on an unknown socket nothing is consumed, and the bytes
            // stay in bb.
            if (size >= 16)
            {
               // Reads from array index 0 rather than the buffer position.
               String strData = new String(bb.array(), 0, 16);
               if (strData.startsWith("GET") || strData.startsWith("POST"))
               {
                  // HTTP Server
                  handleServerHttp(s, bb, remote, true);
               }
               else if (strData.startsWith("OPTIONS") || strData.startsWith("DESCRIBE"))
               {
                  // RTSP Server
                  handleRtspData(s, remote, bb, true, false);
               }
               else
               {
                  if (debug)
                     Log.d(TAG, "BridgeTransport.readEvent: Unknown protocol starts with: "
                        + strData);
                  // In minErrorMode the socket stays connected: this branch is only reached for
                  // sockets that are not the client's receive socket.
                  if (!minErrorMode)
                  {
                     if (debug)
                        Log.d(TAG, "BridgeTransport.readEvent: Unknown protocol error disconnect client socket");
                     s.disconnect();
                  }
                  else if (clientSession != null && clientSession.getRecvSocket() == s)
                  {
                     if (debug)
                        Log.d(TAG, "BridgeTransport.readEvent: Unknown protocol error disconnect client socket");
                     s.disconnect();
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.readEvent: caught", e);
      }
   }

   /**
    * Returns true with the position on a '$' byte (value 36), and false when the buffer runs out
    * first.
    */
   private boolean jumpToData(ByteBuffer bb)
   {
      // jump starts at 1 so that a '$' at the current position, which was just found invalid, is
      // stepped over.
      jumpCount++;
      byte current = (byte) 0xff;
      // from the new position look for the next '$' (36)
      int jump = 1;
      // Example: with 25000 bytes remaining, jump is 25000 - 1600 = 23400, so only the last 1600
      // bytes are searched for a '$'.
      if (bb.remaining() > 20000)
      {
         // keep only the last 1600 bytes
         jump = bb.remaining() - maxChunkSize * 2;
         Log.d(TAG,
               "BridgeTransport.jumpToData: jumped " +
               jump + " since bufsize=" + bb.remaining());
      }
      
      int curPos = bb.position();
      
      // If the jump reaches the limit, the whole remainder is discarded.
      if (curPos + jump >= bb.limit())
      {
         bb.position(bb.limit());
         return false;
      }
      bb.position(curPos + jump);

      // current starts at 0xff so the loop runs at least once. On exit, get() has already stepped
      // past the matching byte.
      while (bb.hasRemaining() && 36 != current)
      {
         current  = bb.get();
      }

      // step back onto the '$'
      if(current == 36) {
         bb.position(bb.position()-1);
      }
      else 
         return false;
      
      
      return true;
   }

   private void handleRtspData(Socket s, InetSocketAddress remote,
                               ByteBuffer bb, boolean server, boolean useBase64Enc)
   {
      // Check if it is RTSP message or data channel
      try
      {
         // collect stats
         readCount++;
         totalBytes += bb.remaining();
         if (bb.remaining() > maxBufferSize)
            maxBufferSize = bb.remaining();
   
         // loopcount drops on every iteration but is only checked after a skip, so once five
         // iterations have run, the next skip ends the call.
         int loopcount = 5;
         long initialSkip = -1;
         // Four bytes is the size of an interleaved header, so a smaller remainder waits for the
         // next read.
         while (bb.remaining() > 4)
         {
            loopcount--;

            int bufsize = bb.remaining();
            // check for buffer about to become full
            if (bufsize > 30000)
            {
               Log.d(TAG, "BridgeTransport.handleRTSP: buffer becoming full. Jump ahead. remaining=" + bufsize);
               if (initialSkip < 0)
                  initialSkip = bb.position();
               if (!jumpToData(bb) || loopcount <= 0)
                  return;
               continue;
            }
            
            // peek at this position
            int position = bb.position();
            final byte start = bb.get(position);
            // A '$' marks an interleaved binary frame; any other byte is taken as the start of
            // RTSP text.
            if (start == 36)
            {
               // interleaved data: '$', channel, 16 bit length
               int len = ((bb.get(position + 2) & 0xff) << 8)
                     + (bb.get(position + 3) & 0xff);
               byte current = bb.get(position + 1);
               // A frame is accepted only with length 1 to 1600 and a channel the client session
               // recognises.
               boolean valid = (len <= 1600) && (len > 0) && isValidChannel(current);
               if (valid)
               {
                  // check if have all the data
                  if (bb.limit() - position >= len + 4)
                  {
                     if (initialSkip >= 0)
                     {
                        Log.d(TAG, "BridgeTransport.handleRTSP: Found valid data after jumping " +
                              (position - initialSkip) + " bytes at pos:" + position);
                        initialSkip = -1;
                     }
                           
                     // process data immediately
                     // set limit to end of packet
                     int orig = bb.limit();
                     // Narrowing the limit makes onFrame and clientSession.readEvent see exactly
                     // this one frame.
                     bb.limit(position + len + 4);
   
                     if (clientSession != null)
                     {
                        // collect stats
                        eventCount++;
                        mediaBytes += len + 4;
                        
                        if (callback != null)
                           callback.onFrame(s, bb, remote);
                        clientSession.readEvent(s, bb, remote);
                     }
   
                     // restore limit
                     bb.limit(orig);
                     // update position
                     bb.position(position + len + 4);
                  }
                  else
                  {
                     // An incomplete frame in a buffer that starts at 0 and fills its capacity
                     // cannot grow, so data is skipped to unblock it.
                     if (bb.position() == 0 && bb.limit() == bb.capacity())
                     {
                        Log.d(TAG, "BridgeTransport.handleRTSP: corrupted buffer. jumpToData");
                        jumpToData(bb);
                     }
                     return;
                  }
               }
               else
               {
                  Log.d(TAG, "BridgeTransport.handleRTSP: invalid media @ pos:" + position + "/" + bb.limit() 
                        + " chanID: " + current);
                  
                  if (initialSkip < 0)
                     initialSkip = position;
                  if (!jumpToData(bb) || loopcount <= 0)
                     return;
               }
            }
            else
            {
               // handleRtsp consumes text or stores it as partialData and moves past it, so the
               // loop can go on to later bytes.
               handleRtsp(s, remote, bb, server, useBase64Enc);
            }
         }
      }
      catch (Exception e)
      {
         Log.e(TAG, "BridgeTransport.handleRTSP caught: " + e);
         // Errors on a sniffed player connection (server true) are only logged. Otherwise, without
         // minErrorMode, the server session is ended and the socket dropped; with minErrorMode
         // only the camera socket is dropped.
         if (!server)
         {
            e.printStackTrace();
            if (serverSession != null)
            {
               if (!minErrorMode)
                  serverSession.endSession();
            }
            if (!minErrorMode)
            {
               Log.d(TAG, "BridgeTransport.handleRTSP error disconnect client socket");
               s.disconnect();
            }
            else if (clientSession != null && clientSession.getRecvSocket() == s)
            {
               Log.d(TAG, "BridgeTransport.handleRTSP error disconnect client socket");
               s.disconnect();
            }
         }
      }
   }

   @Override
   public void timerEvent(Timer t)
   {
      if (t == keepAliveTimer)
      {
         // While the player is paused or the camera session is not up, nothing is reported and the
         // counters keep growing.
         if (clientConnected && !paused)
         {
            String strMsg = "0 frames/sec (0 Kbps)";

            Date now = new Date();
            // et is the number of milliseconds since the last resetStats, which is the length of
            // the stats interval.
            long et = now.getTime() - startTime.getTime();
            if (startTime != null && et > 0)
            {
               if (serverSession != null)
               {
                  // detect packetloss
                  if (serverSession.m_nRxPkts == 0
                        && serverSession.m_totalRxPkts > 50)
                  {
                     if (this.dropCount++ >= 0)
                     {
                        this.dropCount = 0;
                        Date lossTime = new Date();
                        // A stall triggers a reconnect at most once per rtspTimeoutMs; the method
                        // returns early so no status is sent for that interval.
                        if (lossTime.getTime() - lastReconnect.getTime() >= rtspTimeoutMs)
                        {
                           lastReconnect = lossTime;
                           reconnect();
   
                           // reset stats
                           resetStats();
   
                           return;
                        }
                     }
                  }
   
                  // calculate frame rate
                  long fr = (serverSession.m_nRxFrames * 1000) / et;
                  if (fr == 0 && serverSession.m_nRxFrames > 0)
                     fr = 1;
                  // Bytes times 8 over milliseconds gives kilobits per second. Example: 7500000
                  // bytes over 60000 ms gives 1000 Kbps.
                  long br = ((long) mediaBytes * 8) / et;
   
                  // calculate packet loss
                  long pl;
                  if (serverSession.m_nRxPkts > 0)
                  {
                     // Example: 3 dropped of 150 packets gives 2 percent. Values over 100 are
                     // clamped to 99, and any drop shows as at least 1.
                     pl = ((serverSession.m_nRxPktDropped * 100) / serverSession.m_nRxPkts);
                     if (pl > 100)
                        pl = 99;
                     if (serverSession.m_nRxPktDropped > 0 && pl == 0)
                        pl = 1;
                     dropCount = 0;
                  }
                  else
                     pl = 0;
   
                  // report low FPS on every second consecutive low interval
                  final boolean lowFPS = fr < 5;
                  if (lowFPS)
                  {
                     lowFrameCount++;
                     // On the 2nd, 4th and later even-numbered consecutive low intervals the
                     // status is the code #err1; odd ones show the numbers.
                     if (lowFrameCount >= 2 && lowFrameCount % 2 == 0)
                     {
                        strMsg = "#err1";
                     }
                     else
                        strMsg = fr + " frames/sec (" + br + " Kbps, " + pl
                              + "% loss)";
                  }
                  else
                  {
                     lowFrameCount = 0;
                     strMsg = fr + " frames/sec (" + br + " Kbps, " + pl
                           + "% loss)";
                  }
               }
               if (debug)
                  Log.d(TAG, ">>>>> " + streamId + " >>>>> " + strMsg);
               // Without a server session the status is the default "0 frames/sec (0 Kbps)".
               notifyStatus(strMsg);
            }
   
            // reset stats
            resetStats();
         }
      }
      else if (t == startTimer)
      {
         if (manualStart)
         {
            // Reset before starting, so the client session is started once per manualStart.
            startTimer.reset();

            // restart the local listener if it is gone
            final boolean restartLocalListener = (localListener == null);
            // The listener is reopened only if it is gone. If reopening fails, the client session
            // is not started.
            if ( !restartLocalListener || startLocalListen())
            {
               startClientSession();
            }
         }
      }
      else
      // setup timer
      if (t == setupTimer)
      {
         // check if connected
         if (!clientConnected || !serverConnected)
         {
            Log.d(TAG, "BridgeTransport.CallSetupTimeOut Error!" + " client:"
                  + clientConnected + " server:" + serverConnected
                  + " stream:" + streamId);
            if (!stopped)
            {
               if (!clientConnected)
               {
                  // onError is called directly, without regard to minErrorMode. Example: camera
                  // connected but player never set up gives the QuickTime message.
                  callback.onError("Timeout waiting for camera to respond");
               }
               else
               // !bServerConnected
               {
                  callback.onError("Timeout waiting for QuickTime to start");
               }
            }
         }
      }
   }

   private void resetStats()
   {
      maxBufferSize = 0;
      readCount = 0;
      totalBytes = 0;
      eventCount = 0;
      mediaBytes = 0;
      jumpCount = 0;
      // Marks the start of the new interval used as et by the keep-alive report.
      startTime = new Date();
      if (serverSession != null)
         serverSession.resetStats();
   }

   private void reconnect()
   {
      if (!stopped)
      {
         // reconnectCount is only set in the constructor and increased here, so the cap covers all
         // reconnects over this object's lifetime, restarts included.
         if (reconnectCount >= maxRetries)
         {
            Log
                  .d(TAG,
                        "BridgeTransport.Reconnect: reached MAX Total Reconnect retries. Stop trying.");
            callback.onError("Unable to play video. This may be due to a poor network connection to your camera, PC or home router. Adjust your video bandwidth.");
         }
         else
         {
            // With no retries left and the total cap not reached, nothing happens.
            if (retriesLeft > 0)
            {
               retriesLeft--;
   
               Log.d(TAG,
                     "BridgeTransport.Reconnect: end existing client session & Reconnecting..."
                           + streamId + "\n\n");
               // reconnecting wraps endSession so that the session-ended callbacks skip their
               // error status.
               reconnecting = true;
               clientSession.endSession();
               reconnecting = false;
               clientConnected = false;
               reconnectCount++;
               // A fresh client connection is made, and the setup timer is rearmed inside
               // startClientSession.
               startClientSession();
               callback.onStatus(strings.get("strConnectingSecurely"));
   
            }
         }
      }
   }

   private boolean startLocalListen()
   {
      // This is a random port (5540 to 6340)
      boolean bRet = true;
      // Math.random() * 800 lies in [0, 800), so the first attempt picks a port from 5540 to 6339.
      localPort = Double.valueOf(Math.random() * 800.0).intValue() + 5540;
      boolean success = true;
      try
      {
         localListener = new ListenSocket(thread, this);
         localListener.open(new InetSocketAddress("127.0.0.1", localPort));
      }
      catch (IOException e)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.startLocalListen: Port " + localPort
                  + " is in use.");        
         success = false;
      }

      if (!success)
      // try all ports from 5540 to 6340.
      {
         // this is a sequential alternative
         for (int i = 5540; i < 6340; i++)
         {
            localPort = i;
            success = true;
            try
            {
               localListener = new ListenSocket(thread, this);
               localListener.open(new InetSocketAddress("127.0.0.1", localPort));
            }
            catch (IOException e1)
            {
               if (debug)
                  Log.d(TAG, "BridgeTransport.startLocalListen: Port "
                     + localPort + " is in use.");
               success = false;
            }
            if (success == true)
               break;
         }
      }

      if (!success)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.startLocalListen: Listen failed.");
         // On total failure localListener is null, which getLocalUrl and the start timer use to
         // detect that no listener exists.
         if (localListener != null)
         {
            localListener.close();
            localListener = null;
         }
         bRet = false;
      }
      else
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.start: Listening at :" + localPort);
      }

      return bRet;
   }

   private void notifyConnecting()
   {
      if (!stopped)
      {
         // onReady is sent after a reconnect has been started by disconnectEvent.
         callback.onReady();
      }
   }

   private void notifyStatus(String statusStr)
   {
      if (!stopped)
      {
         callback.onStatus(statusStr);
      }
   }

   private void notifyDisconnectError(String errMsg)
   {
      if (debug)
         Log.d(TAG, "calling DisconnectErrorCallback stream:" + streamId
               + " bClientConnected:" + clientConnected
               + " bServerConnected:" + serverConnected + " bReconnecting:"
               + reconnecting);

      // general disconnect
      if (!stopped)
      {
         // Errors are reported only when not stopped and not in a planned reconnect. The message
         // depends on how far setup got.
         if (!reconnecting)
         {
            if (!clientConnected)
            {
               if (errMsg != null)
               {
                  if (debug)
                     Log.d(TAG, "Unable to connect to camera. (error code: "
                           + errMsg);
                  // Matched by substring. Example: an error code containing "401" gives "401
                  // Unauthorized", "406" gives the try-later text, and any other non-null code
                  // gives the privacy-mode message.
                  if (errMsg.indexOf("401") > -1)
                     callback.onError("401 Unauthorized");
                  else if (errMsg.indexOf("406") > -1)
                     callback.onError("Cannot connect to camera. Try again later.");
                  else
                     callback.onError("Camera is in privacy mode. Try again after privacy is turned off.");
               }
               else
               {
                  callback.onError("Cannot connect to camera. Retry later.");
               }
            }
            else if (clientConnected && !serverConnected)
            {
               if (!minErrorMode)
                  callback.onError("Session terminated by remote system while waiting for player. Try again later.");
               else
                  if (debug)
                     Log.d(TAG, "DisconnectErrorCallback ignored error callback while server is not connected.");
            }
            else
            {
               callback.onError("Session terminated by remote system. Try again later.");
            }
         }
      }
   }

   String extractPath(String strIn)
   {
      int pos1 = strIn.indexOf("://");
      if (pos1 != -1)
      {
         int pos2 = strIn.substring(pos1 + 3).indexOf("/");
         if (pos2 != -1)
            strIn = strIn.substring(pos1 + 3 + pos2);
         else
            strIn = "/";
      }
      int pos3 = strIn.indexOf("?");
      if (pos3 != -1)
         strIn = strIn.substring(0, pos3);
      return strIn;
   }

   private Socket startClientSession()
   {
      // start client rtsp and http sessions
      try
      {
         Socket s = null;

         // Prepare and initiate the connection
         if (url.startsWith("rtsp://"))
         {
            s = new TCPSocket(thread, this);
            if (debug)
               Log.d(TAG, "\nBridgeTransport.startClientSession: Connecting TCP for RTSP client");
         }
         else
         {
            s = new BridgeSSLSocket(thread, this);
            if (debug)
               Log.d(TAG, "\nBridgeTransport.startClientSession: Connecting SSL to Relay Server");
            if (useGet)
               Log.e(TAG, "BridgeTransport.startClientSession: Warning! useget=true while in SSL mode");
         }
         String connectHost = host;
         int connectPort = port;
         // The relay address is only used when not in HTTP mode; connectEvent checks the same
         // condition to decide on registration.
         if (relay != null && !useGet)
         {
            connectHost = relay.getListenHost();
            connectPort = relay.getListenPort();
         }
         // The session itself is built in connectEvent once the socket reports that it is
         // connected.
         s.connect(null, new InetSocketAddress(connectHost, connectPort));
         if (debug)
            Log.d(TAG, "BridgeTransport.startClientSession: Connecting to: " + url);

         // initialize timers
         if (setupTimer != null)
            setupTimer.reset();
         setupTimer = new Timer(thread, this, false, connectTimeoutMs);
         // The keep-alive timer is reset here and recreated in rtspSessionStarted once the new
         // client session starts.
         if (keepAliveTimer != null)
            keepAliveTimer.reset();
         reconnecting = false;
         clientConnected = false;
         return s;
      }
      catch (IOException e)
      {
         Log.e(TAG, "BridgeTransport.startClientSession: Connect failed due to: " + e);
         // A connect failure is reported once, and no retry is scheduled from here.
         if (!stopped)
            callback.onError("Unable to Connect to Server");
      }
      return null;
   }
   
   /**
    * Called when the socket connection is ready.
    * @param s socket
    */
   @Override
   public void connectEvent(Socket s)
   {
      try
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.connectEvent: Client socket connected. stream:" + streamId);

         try
         {
            // is this a relay session ?
            String connectHost = host;
            int connectPort = port;
            if (relay != null && !useGet)
            {
               // The relay is told which real host:port belongs to this local port, so it can
               // route the connection.
               InetSocketAddress sa = (InetSocketAddress) s.getLocalAddress();
               relay.registerPort(sa.getPort(), host, port);
               connectHost = relay.getListenHost();
               connectPort = relay.getListenPort();
            }

            // The only difference between the two constructions is the flag after this, which
            // selects HTTP mode. Both pass the relay address when relaying.
            if (useGet)
            {
               // create RTSP client
               clientSession = new ClientSession(thread, s, s, this, true, true, connectHost,
                                                 connectPort);
               if (debug)
                  Log.d(TAG, "BridgeTransport.connectEvent: new RTSP Client created in HTTP mode. stream:"
                     + streamId);
            }
            else
            {
               // create RTSP client
               clientSession = new ClientSession(thread, s, s, this, true, false, connectHost,
                                                 connectPort);
               if (debug)
                  Log.d(TAG, "BridgeTransport.connectEvent: new RTSP Client created in TCP mode. stream:"
                     + streamId);
            }
         }
         catch (Exception e)
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.connectEvent:  stream:" + streamId
                     + " caught exception e:" + e);
         }
         // start session
         clientSession.startClientSession(url, username, password, sessionParam);
      }
      catch (Exception e)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.connectEvent stream:" + streamId + " caught exception: " + e);
      }
   }

   /**
    * Called to report a client or server socket disconnection.
    * @param s socket
    * @param e exception
    */
   @Override
   public void disconnectEvent(Socket s, IOException e)
   {
      try
      {
         if (debug)
            Log.d(TAG, "disconnectEvent().");
         // HTTP tunnel
         if (getTunnel != null && getTunnel.getSocket() == s)
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.disconnectEvent: HTTPServer GET socket disconnected. " + e + " stream:"
                     + streamId);

            if (!minErrorMode)
               getTunnel.disconnect();
            getTunnel = null;
         }
         else if (postTunnel != null && postTunnel.getSocket() == s)
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.disconnectEvent: HTTPServer POST socket disconnected. " + e + " stream:"
                  + streamId);

            if (!minErrorMode)
               postTunnel.disconnect();
            postTunnel = null;
            // The server session reads from the POST socket, so losing that socket also ends the
            // session.
            if (serverSession != null)
            {
               if (!minErrorMode)
                  // terminate associated server session
                  serverSession.endSession();
            }
         }
         else if (serverSession != null && serverSession.getRecvSocket() == s)
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.disconnectEvent: Server socket disconnected ^^^^^^^^^^^^^^ "
                  + e + " stream:" + streamId);

            if (!minErrorMode)
               // terminate the server session
               serverSession.endSession();

            // if re-connecting
            if (reconnecting && retriesLeft > 0 && clientSession != null && clientConnected)
            {
               retriesLeft--;
               if (debug)
                  Log.d(TAG, "BridgeTransport.disconnectEvent: restarting Server Session\n");
               // A new listener on a newly chosen port is opened for the player; failing that, the
               // disconnect is reported.
               if (startLocalListen() == false)
               {
                  if (debug)
                     Log.d(TAG, "BridgeTransport.disconnectEvent: Trying to restart Server Listen, but failed");
                  notifyStatus("Disconnected");
                  if (!minErrorMode)
                     notifyDisconnectError(null);
               }
            }
            else
            {
               if (debug)
                  Log.d(TAG, "BridgeTransport.disconnectEvent: restarting Server Session\n");
               
               notifyStatus("Disconnected");
               if (!minErrorMode)
                  notifyDisconnectError(null);
            }
         }
         else if (clientSession != null && clientSession.getRecvSocket() == s)
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.disconnectEvent: Client socket disconnected " + e + " stream:" + streamId);

            // The error code is read before endSession, which can clear the session.
            String errorCode = clientSession.GetErrorCode();

            // Example: with maxRetries 3, up to three reconnects follow before the error is
            // reported, and the count is restored whenever a client session starts.
            if (retriesLeft > 0)
            {
               retriesLeft--;
               reconnecting = true;
               clientSession.endSession();

               reconnecting = false;
               if (debug)
                  Log.d(TAG, "BridgeTransport.disconnectEvent: Reconnecting... stream:" + streamId + "\n");

               startClientSession();
               notifyConnecting();
            }
            else
            {
               if (debug)
                  Log.d(TAG, "BridgeTransport.disconnectEvent: Finished all retries. stream:" + streamId + "\n");

               clientSession.endSession();
               if (!minErrorMode)
                  notifyDisconnectError(errorCode);
            }
         }
         // Disconnect before rtsp session started.
         else
         {
            if (debug)
               Log.d(TAG, "BridgeTransport.disconnectEvent: Client socket disconnected before successful handshake. "
                  + e + " stream:" + streamId);

            // notify there is a network error
            if (!minErrorMode)
               notifyDisconnectError(null);
         }
      }
      catch (Exception ex)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.disconnectEvent for stream:" + streamId + "caught exception: ", ex);
      }
   }

   @Override
   public void rtspSessionSetupCompleted(Session session)
   {
      // Only the camera session's setup matters: it means the local URL can now be offered to the
      // player.
      if (session != clientSession
            || stopped)
         return;
      // for minimal error callback, report this only once
      if (!minErrorMode)
         callback.onRtspUrl(getLocalUrl());
      else if (!setupReported)
      {
         callback.onRtspUrl(getLocalUrl());
         setupReported = true;
      }
   }

   @Override
   public void rtspSessionEnded(Session session)
   {
      // Ending either session stops the stats and stall checks until a client session starts
      // again.
      if (keepAliveTimer != null)
      {
         keepAliveTimer.reset();
         keepAliveTimer = null;
      }

      // terminate server session
      if (session == clientSession)
      {
         String errorCode = clientSession.GetErrorCode();

         if (debug)
            Log.d(TAG, "BridgeTransport.rtsp Client SessionEnded: " + session.getSessionId());
         // Cleared before notifying, so later events for this socket no longer match the client
         // branch.
         clientSession = null;

         if (serverSession != null)
         {
            if (!minErrorMode)
            {
               if (debug)
                  Log.d(TAG,"BridgeTransport.rtspSessionEnded:Terminating Associated Server Session since client session was disconnected by remote");
               serverSession.endSession();
            }
         }

         // The status text is suppressed during a planned reconnect; notifyDisconnectError checks
         // the same flag.
         if (!reconnecting)
         {
            if (!stopped)
               callback.onStatus(strings.get("strCannotConnectToCameraPlain"));
         }
         notifyDisconnectError(errorCode);
         // Cleared after notifying, so the message choice still sees whether the camera session
         // had been up.
         clientConnected = false;
      }
      else if (session == serverSession)
      {
         if (debug)
            Log.d(TAG, "BridgeTransport.rtsp Server SessionEnded: " + session.getSessionId());
         serverSession = null;

         // Tunnels exist only to carry a server session, so they are dropped along with it.
         if (getTunnel != null)
         {
            if (!minErrorMode)
               getTunnel.disconnect();
            getTunnel = null;
         }

         if (postTunnel != null)
         {
            if (!minErrorMode)
               postTunnel.disconnect();
            postTunnel = null;
         }
         serverConnected = false;
      }
   }

   @Override
   public void rtspSessionStarted(Session session)
   {
      if (debug)
         Log.d(TAG, "BridgeTransport.rtspSessionStarted: " + session.getSessionId());

      if (session == clientSession)
      {
         clientConnected = true;
         // Starting the stats interval here guarantees startTime is set before the keep-alive
         // timer first reads it.
         resetStats();

         // re-establish activity timer
         if (keepAliveTimer != null)
            keepAliveTimer.reset();
         keepAliveTimer = new Timer(thread, this, true, sessionTimeoutMs);
         // A successful start restores the full retry budget and the packet-loss throttle.
         retriesLeft = maxRetries;
         lowFrameCount = 0;
         dropCount = 0;
         lastReconnect = new Date();
      }
      else if (session == serverSession)
      {
         serverConnected = true;
         paused = false;
         if (clientSession != null)
         {
            // Playback from the camera is requested only once the player's session has started.
            clientSession.startPlay();
         }
      }
   }

   @Override
   public void rtspSessionDescriptionNeeded(Session session)
   {
      // The player asked for a description before or after the camera's arrived: this covers the
      // "camera first" order by copying its properties now.
      if (session == serverSession && clientSession != null)
      {
         session.setProperties(clientSession.getProperties());
      }
   }

   @Override
   public void rtspSessionDescriptionAvailable(Session session)
   {
      // Covers the "player first" order by pushing the camera's properties to the waiting server
      // session.
      if (session == clientSession && serverSession != null)
      {
         serverSession.setProperties(session.getProperties());
      }
   }

   @Override
   public void rtspSessionCommandReceived(Session session, com.normetro.rtsp.message.Request request)
   {
      if (session == serverSession && clientSession != null)
      {
         String method = request.getMethod();
         // PAUSE and PLAY are tracked so the keep-alive timer stops reporting while paused; every
         // request, these included, is forwarded to the camera.
         if (method.equals("PAUSE"))
         {
            if (!stopped)
               callback.onStatus(strings.get("strVideoPaused"));
            paused = true;
         }
         else if (method.equals("PLAY"))
         {
            paused = false;
         }
         clientSession.sendCommand(request);
      }
   }

   @Override
   public void rtspData(Session session, RTSPListener.RTPChannel channel, RTSPListener.ProtocolChannel protocolchannel,
                        ByteBuffer data)
   {
      // Media is forwarded to the player whatever session reported it, and is dropped while no
      // server session exists.
      if (serverSession != null)
      {
         serverSession.sourceData(channel, protocolchannel, data);
      }
   }
}
