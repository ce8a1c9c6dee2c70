/*
 * Drives an RTSP client from DESCRIBE through SETUP and PLAY to TEARDOWN, either sending requests
 * directly or tunnelling them over HTTP, and routes received media data to a listener.
 * startClientSession begins with an HTTP GET on the send socket in tunnelling mode, or with a
 * DESCRIBE otherwise. In tunnelling mode, handleHttpResponse opens the POST connection and
 * connectEvent sends the POST and then the DESCRIBE over it. handleMessage moves m_rtspState
 * through the audio and video SETUPs to SETUP_COMPLETE and PLAYING. Each send method builds a
 * request, passes it to sendmessage or sendHTTP and records the pending state the next reply is
 * matched against; a failure in any step goes to release, which resets the state, drops the POST
 * socket and ends the base session.
 */
package com.normetro.rtsp;

import android.util.Log;

import com.normetro.http.HttpFactory;
import com.normetro.http.header.HeaderFactory;
import com.normetro.http.message.Message;
import com.normetro.http.message.MessageFactory;
import com.normetro.http.message.Response;
import com.normetro.http.util.Base64;
import com.normetro.mimemessage.SDPMessage;
import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.network.Socket;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.SessionHeader;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.impl.ExtensionHeaderList;
import com.normetro.rtsp.message.Request;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * RTSP client session.
 *
 * In HTTP tunnelling mode an HTTP GET is sent on the send socket first; once it is
 * answered with 200, a second TCP connection is opened for an HTTP POST, and the RTSP
 * requests are then sent base64 encoded over that POST connection.
 * Otherwise the RTSP requests are sent directly.
 *
 * RTSP sequence: DESCRIBE, SETUP (audio, then video), PLAY, and TEARDOWN.
 */
public class ClientSession extends Session
{
/* Debug Variables: */
   public static final String LOG_TAG = "ClientSession";
   
/* Private Primitives: */
   private boolean doLog = false;
   
/* Private Enums: */
   private enum RtspState 
   {
      /**
       * Starting state, and the state release sets after a failure, an error reply or a finished
       * teardown.
       */
      IDLE,
      /**
       * The tunnelling GET has been sent on the send socket; handleHttpResponse acts on a 200 only
       * in this state, and waiting4HTTPresponse reports it.
       */
      GET_PENDING,
      /**
       * The POST connection is being opened or its POST was sent; connectEvent requires this state
       * before it sends the POST and the DESCRIBE.
       */
      POST_PENDING,
      /**
       * The DESCRIBE has been sent; its 200 reply carries the SDP that yields the track URLs and
       * media properties.
       */
      DESCRIBE_PENDING,
      /**
       * The audio SETUP has been sent; when a video track also exists, its reply triggers the
       * video SETUP.
       */
      AUDIO_SETUP_PENDING,
      VIDEO_SETUP_PENDING,
      /**
       * Every needed SETUP has been answered, or a PAUSE was sent; startPlay sends PLAY at once
       * only in this state.
       */
      SETUP_COMPLETE,
      PLAY_PENDING,
      /**
       * The PLAY reply carried a Session header; later 200 replies are accepted without any
       * action.
       */
      PLAYING,
      /**
       * TEARDOWN has been sent; a 200 reply in this state ends the session through release.
       */
      TEARDOWN_PENDING
   }
   
/* Private Class Members: */
   private static final String VIDEO = "video";
   /**
    * Compared with the media name of each SDP m= field to tell audio tracks from video tracks.
    */
   private static final String AUDIO = "audio";
   /**
    * Shared by every instance and filled once by the static block; every RTSP request's User-Agent
    * header is built from this list.
    */
   private static final List<String> USER_AGENT = new ArrayList<String>();   
   /**
    * Static and created lazily by init, so all sessions share one header factory and one message
    * factory for the HTTP tunnelling requests.
    */
   private static HeaderFactory m_httpHeaderFactory = null;
   private static MessageFactory m_httpMessageFactory = null;
   /**
    * One shared random source, used only for the random part of each session cookie.
    */
   private static final SecureRandom COOKIE_RANDOM = new SecureRandom();
   
   static
   {
      // The single entry; the HTTP GET and POST write the same text as a plain header value
      // instead of reading this list.
      USER_AGENT.add( "iControl Applet 1.0" );
   }
   
   
/* Private Members: */
   private com.normetro.core.Thread m_thread;
   /**
    * Content-Base of the DESCRIBE reply with one trailing slash removed; it is the request URI for
    * OPTIONS, PLAY, PAUSE and TEARDOWN and the prefix of both track URLs.
    */
   private String m_baseURL;
   /**
    * Built from the video track's control attribute; it stays null when the SDP has none, which
    * decides whether a video SETUP is sent.
    */
   private String m_videoURL;
   private String m_audioURL;
   /**
    * Status code and reason phrase of the last non-200 HTTP or RTSP reply, such as "404 Not
    * Found"; startClientSession clears it.
    */
   private String m_errorCodeStr;
   /**
    * Stored only in tunnelling mode, together with m_password and m_url, so connectEvent can send
    * the POST and DESCRIBE once the POST socket connects.
    */
   private String m_username;
   private String m_password;
   private String m_url;
   private String m_videoToken;
   /**
    * Generated per start and sent in the x-sessioncookie header of both the GET and the POST, so
    * the two connections carry the same value.
    */
   private String m_sessionCookie;
   /**
    * Host and port the POST connection is opened to in tunnelling mode.
    */
   private String m_serverHost;
   private int m_serverPort;
   /**
    * Checked by the send methods and reply handlers; when set, they skip sending or send TEARDOWN
    * or release instead of advancing.
    */
   private boolean m_terminating;
   /**
    * Set when PLAY is asked for before the setup is finished; the SETUP reply handlers send PLAY
    * and then clear it.
    */
   private boolean m_pendingStartPlay;
   /**
    * Selects HTTP tunnelling: GET on the send socket, then RTSP requests base64 encoded over
    * m_socketPOST.
    */
   private boolean m_httpPOSTmode;
   /**
    * Second TCP connection carrying the POST and the tunnelled RTSP requests; null outside
    * tunnelling mode and after release.
    */
   private TCPSocket m_socketPOST;
   private Socket m_sendSocket;
   /**
    * Current step of the request sequence; each reply is interpreted by the state it arrives in.
    */
   private RtspState m_rtspState;
   
   /**
    * ClientSession Funtion: ClientSession
    * 
    * Instantiate Class
    */
   public ClientSession( com.normetro.core.Thread thread,
                         Socket setupSocket,  
                         Socket sendSocket, 
                         RTSPListener listener, 
                         boolean interleaved, 
                         boolean httpPOSTmode, 
                         String serverHost, 
                         int serverPort )
   {
      // The base session is built first, and init makes sure the shared HTTP factories exist
      // before any GET or POST is built.
      super( thread, setupSocket, sendSocket, listener );
      init();
      m_thread = thread;
      m_sendSocket = sendSocket;
      m_rtspState = RtspState.IDLE;
      // Inherited flag choosing the TCP interleaved transport in SETUP instead of a UDP socket
      // pair per track.
      m_interleaved = interleaved;
      m_httpPOSTmode = httpPOSTmode;
      m_socketPOST = null;
      m_sessionCookie = null;
      m_url = null;
      m_serverHost = serverHost;
      m_serverPort = serverPort;
      m_pendingStartPlay = false;
      m_errorCodeStr = null;
   }
   
   /**
    * ClientSession Function: createPOSTconnection
    *
    * Create TCP Connection for POST messages.
    */
   private void createPOSTconnection( String serverHost, int serverPort )
   {
      // Once the session is terminating, no new connection is opened.
      if( ! m_terminating )
      {
         if( serverHost == null )
         {
            Log.d( LOG_TAG, "ClientSession.createPOSTconnection: null server host" );
            // A null host cannot be connected, so the session is ended rather than left in
            // GET_PENDING.
            release(); 
         }
         else
         {
            try
            {
               // This session is passed as the socket's handler, so connectEvent, readEvent and
               // disconnectEvent for the POST connection arrive here.
               m_socketPOST = new TCPSocket( m_thread, this );
               m_socketPOST.connect( null, new InetSocketAddress( serverHost, serverPort ));
               Log.d( LOG_TAG, "ClientSession.createPOSTconnection connecting to: " + m_socketPOST.getRemoteAddress() );
               // The state is set after connect is started; connectEvent checks for POST_PENDING
               // before it sends anything.
               m_rtspState = RtspState.POST_PENDING;
            }
            catch( Exception e )
            {
               Log.d( LOG_TAG, "ClientSession.createPOSTconnection: caught exception: ", e );
               release();
            }
         }
      }
   }

   /**
    * ClientSession Function: generateCookie
    * 
    * Generates a session cookie from the current time and a random number
    * @param n/a
    * @return the session cookie
    */
   private String generateCookie()
   {
      // Decimal milliseconds followed by the hex form of a random value in 0 to Integer.MAX_VALUE
      // - 1; for example a time of 1000 and r = 255 give "1000ff".
      int r = COOKIE_RANDOM.nextInt( Integer.MAX_VALUE );
      return Long.toString( System.currentTimeMillis() ) + Integer.toHexString( r );
   }
   
   /**
    * Session Function: init
    * 
    * This function creates the HTTP factory objects used by this class.
    * 
    * @param n/a
    * @return n/a
    */
   protected static void init()
   {
      // Called from every constructor; each factory is created only on its first call, so later
      // sessions reuse the same objects.
      if( m_httpHeaderFactory == null )
      {
         // Create the HTTP header factory used to create the headers of the tunnelling requests.
         m_httpHeaderFactory = HttpFactory.getInstance().createHeaderFactory();
      }
      if( m_httpMessageFactory == null )
      {
         // Create the HTTP message factory
         m_httpMessageFactory = HttpFactory.getInstance().createMessageFactory();
      }
   }
   
   /**
    * ClientSession Function: release
    * 
    * Set RTSP state to IDLE, release socket, call super class
    * @param n/a
    * @return n/a
    */
   private void release()
   {
      // The state is reset first, so any event that arrives during or after the teardown sees
      // IDLE.
      m_rtspState = RtspState.IDLE;
      if( m_socketPOST != null )
      {
         // The try guards only the address lookups used for logging, so the socket is still
         // disconnected if they throw.
         try
         {
            if( m_socketPOST.isConnected() )
            {
               Log.d( LOG_TAG, "ClientSession.release: disconnecting POST socket. local: " + m_socketPOST.getLocalAddress() + " remote: " + m_socketPOST.getRemoteAddress() );
            }
            else
            {
               Log.d( LOG_TAG, "ClientSession.release: disconnecting POST socket" );
            }
         }
         catch( Exception e )
         {
         }
         m_socketPOST.disconnect();
         // Nulling the field makes a second release skip the POST socket, and readEvent stops
         // matching it.
         m_socketPOST = null;
      }
      // The base class's endSession is called rather than this class's override, since the
      // override itself calls release and would recurse.
      super.endSession();
   }
   
   /**
    * ClientSession Function: sendAudioSetup
    * 
    * Constructs a Audio Setup Request message and calls sendmessage() from this classs.
    * 
    * @param n/a
    * @return n/a
    */
   private void sendAudioSetup()
   {
      if( ! m_terminating )
      {
         try
         {
            Request request = new Request();
            request.setMethod( "SETUP" );
            request.setRequestURI(new URIImpl( m_audioURL ) );
            request.addHeader( m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH) );
            // Post-increment: the request takes the current sequence number and the next request
            // gets the following one.
            request.addHeader( m_headerFactory.createCSeqHeader( m_seq++ ) );

            // Interleaved mode asks the server to send RTP and RTCP on two consecutive channel IDs
            // of the control connection; for example an ID of 2 gives "2-3".
            if(m_interleaved)
            {
               TransportHeader th = m_headerFactory.createTransportHeader("RTP", "AVP", "TCP", "unicast", -1, -1, -1, -1);
               th.setParameter("interleaved", AUDIO_CHANNEL_ID + "-" + (AUDIO_CHANNEL_ID + 1));
               request.addHeader(th);
            }
            else
            {
               // Otherwise a UDP pair is created; readEvent treats element 0 as RTP and element 1
               // as RTCP, and the header offers localPort and localPort + 1 as client ports, e.g.
               // 5000-5001.
               m_audioSocketPair = createUDPSocketPair( null );
               int localPort = m_audioSocketPair[0].getLocalAddress().getPort();    
               request.addHeader( m_headerFactory.createTransportHeader( "RTP", "AVP", null, "unicast", localPort, localPort+1, -1, -1 ) );
            }
            request.addHeader( m_headerFactory.createUserAgentHeader( USER_AGENT ) );

            sendmessage( request, true );
            // The state is set only after sendmessage returns; if it throws, the catch releases
            // the session instead.
            m_rtspState = RtspState.AUDIO_SETUP_PENDING;
         }
         catch( Exception e )
         {
            e.printStackTrace();
            Log.d( LOG_TAG, "ClientSession.sendAudioSetup: ", e );
            release();
         }
      }
   }

   /**
    * ClientSession Function: sendDescribe
    * 
    * Construct a Describe Request message and calls sendmessage() from this classs.
    * 
    * @param  url ("rtsp://192.168.1.1/bf.3g2")
    * @param username used for authentication
    * @param password used for authentication
    * @param videoToken Encoded ("base64") ROI tracker string (use "" if no tracking rectangle)
    * @return n/a
    * @see ClientSession#sendmessage( )
    */
   private void sendDescribe( String url, String username, String password, String videoToken )
   {
      if( ! m_terminating )
      {
         
         try
         {
            Request request = new Request();
            request.setMethod( "DESCRIBE" );
            request.setRequestURI(new URIImpl( url ) );
            // DESCRIBE is the first RTSP request, so it has no Session header.
            request.addHeader( m_headerFactory.createCSeqHeader( m_seq++ ) );
            request.addHeader( m_headerFactory.createAcceptHeader( "application", "sdp" ) );
            // In tunnelling mode the credentials travel as HTTP Basic authorization on the GET and
            // POST, so the RTSP DESCRIBE carries none.
            // Basic credentials, built as sendGET builds them, when a user name is given.
            if( ! m_httpPOSTmode && (username != null) && (password != null) && (username.length() > 0) )
            {
               request.addHeader( m_headerFactory.createAuthorizationHeader( "Basic", Base64.encodeBytes( (username.trim() + ":" + password.trim()).getBytes() ) ));
            }
            request.addHeader(m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH));
            request.addHeader( m_headerFactory.createUserAgentHeader( USER_AGENT ) );
              
            sendmessage( request, true );
            // The 200 reply in this state is parsed by handleMessage for the SDP and Content-Base.
            m_rtspState = RtspState.DESCRIBE_PENDING;
         }
         catch( Exception e )
         {
            e.printStackTrace(); 
            Log.d( LOG_TAG, "ClientSession.sendDescribe: " + e );
            release();
         }
      }
   }
   
   /**
    * ClientSession Function: sendGET
    * 
    * Constructs a HTTP GET Request message.  It then sends the message out on socket using sendHTTP().
    * 
    * @param url ("rtsp://192.168.1.1/bf.3g2")
    * @param username used for authentication
    * @param password used for authentication
    * @param sessionCookie
    * @param videoToken Encoded ("base64") ROI tracker string (use "" if no tracking rectangle)
    * @return n/a
    * @see ClientSession#sendHTTP( )
    */
   private void sendGET( String url, String username, String password, String sessionCookie, String videoToken )
   {
      if( ! m_terminating )
      {
         try
         {
            int startIndex = url.indexOf( "://" );
            if( startIndex != -1 )
            {
               startIndex += 3;
               
               url = url.substring( startIndex );
               startIndex = url.indexOf( "/" );
               if( startIndex != -1 )
               {
                  url = url.substring( startIndex );
               }
            }      
            
            com.normetro.http.message.Request request = new com.normetro.http.message.Request();
            request.setMethod( "GET" );
            request.setRequestURI(new com.normetro.http.address.URIImpl( url ) );
            // HTTP/1.0 is used for the tunnelling requests, with no-cache headers below.
            request.setHTTPVersion( "HTTP/1.0" );
            request.addHeader( m_httpHeaderFactory.createHeader( "User-Agent", "iControl Applet 1.0" ) );
            // The same cookie is sent with the POST, tying both tunnel connections together.
            request.addHeader( m_httpHeaderFactory.createHeader( "x-sessioncookie", sessionCookie ) );
            // The Accept value marks this GET as the receiving side of an RTSP tunnel.
            request.addHeader( m_httpHeaderFactory.createAcceptHeader("application","x-rtsp-tunnelled") );
            request.addHeader( m_httpHeaderFactory.createHeader( "Pragma", "no-cache" ) );
            request.addHeader( m_httpHeaderFactory.createHeader( "Cache-Control", "no-cache" ) );
            
            // Credentials are added only when both are non-null and the user name is non-empty;
            // both are trimmed, so "user " and " pw" are encoded as "user:pw".
            if( (username != null) && (password != null) && (username.length() > 0) )
            {
               String userpass = username.trim() + ":" + password.trim();
               String authorization = "Basic " + Base64.encodeBytes( userpass.getBytes() );
               request.addHeader( m_httpHeaderFactory.createHeader( "Authorization", authorization ));
            }
            
            // Sent on the send socket; a 200 reply handled by handleHttpResponse leads to the POST
            // connection.
            sendHTTP( m_sendSocket, request );
            m_rtspState = RtspState.GET_PENDING;
         }
         catch( Exception e )
         {
            e.printStackTrace(); 
            Log.d( LOG_TAG, "ClientSession.sendGET: " + e );
            release();
         }
      }
   }
   
   /**
    * ClientSession Function: sendHTTP
    * 
    * Sends the pass HTTP message out on the pass socket.
    * 
    * @param message HTTP message to Send
    * @param socket (use sendsocket) Socket to be used for Sending
    * @return n/a
    */
   private void sendHTTP( Socket socket, Message message ) throws IOException 
   {
     
      // A null socket is an IOException, which the calling send method catches before it releases
      // the session.
      if( socket == null ) 
      {
         throw new IOException("ClientSession.sendHTTP: null socket ");
      }
      
      if( socket instanceof TCPSocket )
      {
         TCPSocket tcpSocket = (TCPSocket)socket;
         if( tcpSocket.isConnected() )
         {
            // The request is encoded into its text form and sent as UTF-8 bytes.
            String encodedMessage = message.encode();

            // The message itself is not logged since it may carry credentials.
            StringBuilder sb = new StringBuilder();
            sb.append( "\n------------ TCP Send to: " );
            sb.append( tcpSocket.getRemoteAddress().getAddress().getHostAddress() ).append( ":" );
            sb.append( tcpSocket.getRemoteAddress().getPort() );
            sb.append( " ------------------" ).append( "\n" );
            Log.d( LOG_TAG, "Session.sendHTTP:" + sb.toString() );
            ByteBuffer buffer = ByteBuffer.wrap( encodedMessage.getBytes( "UTF-8" ) );
            socket.send( buffer );
         }
      }
      else
      {
         // Only TCP sockets are handled; any other socket type ends the session.
         Log.d( LOG_TAG, "ClientSession.sendHTTP: TLS socket not yet supported" );
         release();
      }
   }

   /**
    * ClientSession Function: sendOptions
    * 
    * Constructs a RTSP Option Request message and calls sendmessage().
    * 
    * @param n/a
    * @return n/a
    * @see ClientSession#sendmessage( )
    */
   private void sendOptions()
   {
      if( ! m_terminating )
      {
         try
         {
            Request request = new Request();
            request.setMethod( "OPTIONS" );
            request.setRequestURI(new URIImpl( m_baseURL ) );
            request.addHeader( m_headerFactory.createCSeqHeader( m_seq++ ) );
            // OPTIONS carries the session id from SETUP and leaves the state unchanged, so its
            // reply falls into the PLAYING or SETUP_COMPLETE branch.
            request.addHeader( m_headerFactory.createSessionHeader( m_sessionId, -1 ) );
            request.addHeader( m_headerFactory.createUserAgentHeader( USER_AGENT ) );
            sendmessage( request, true );
         }
         catch( Exception e )
         {
            e.printStackTrace();
            Log.d( LOG_TAG, "ClientSession.sendOptions: ", e );
            release();
         }
      }
   }
   
   /**
    * ClientSession Function: sendPOST
    * 
    * Construct Http POST Request message and send it out socket using sendHTTP().
    * 
    * @param  url "rtsp://192.168.1.1/bf.3g2"
    * @param username used for authentication
    * @param password used for authentication
    * @param sessionCookie
    * @param videoToken Encoded ("base64") ROI tracker string (use "" if no tracking rectangle)
    * @return n/a
    * @see ClientSession#sendHTTP( )
    */
   private void sendPOST( String url, String username, String password, String sessionCookie, String videoToken )
   {
      if( ! m_terminating )
      {
         try
         {
            // Same reduction of the URL to its path as in sendGET.
            int startIndex = url.indexOf( "://" );
            if( startIndex != -1 )
            {
               startIndex += 3;
               
               url = url.substring( startIndex );
               startIndex = url.indexOf( "/" );
               if( startIndex != -1 )
               {
                  url = url.substring( startIndex );
               }
            }      
            
            
            com.normetro.http.message.Request request = new com.normetro.http.message.Request();
            request.setMethod( "POST" );
            request.setRequestURI(new com.normetro.http.address.URIImpl( url ) );
            request.setHTTPVersion( "HTTP/1.0" );
            request.addHeader( m_httpHeaderFactory.createHeader( "User-Agent", "iControl Applet 1.0" ) );
            // Must match the cookie sent with the GET on the other connection.
            request.addHeader( m_httpHeaderFactory.createHeader( "x-sessioncookie", sessionCookie ) );
            request.addHeader( m_httpHeaderFactory.createHeader( "Content-Type", "application/x-rtsp-tunnelled" ) );
            request.addHeader( m_httpHeaderFactory.createHeader( "Pragma", "no-cache" ) );
            request.addHeader( m_httpHeaderFactory.createHeader( "Cache-Control", "no-cache" ) );
            request.addHeader( m_httpHeaderFactory.createHeader( "Expires", "Mon, 06 Jan 1990 00:00:02 GMT" ) );
            if( (username != null) && (password != null) && (username.length() > 0) )
            {
               String userpass = username.trim() + ":" + password.trim();
               String authorization = "Basic " + Base64.encodeBytes( userpass.getBytes() );
               request.addHeader( m_httpHeaderFactory.createHeader( "Authorization", authorization ));
            }
            // The POST body is the stream of base64 RTSP requests that follow, so a fixed large
            // length is declared instead of a measured one.
            int contentLength = 32767;
            request.addHeader( m_httpHeaderFactory.createHeader( "Content-Length", Integer.toString( contentLength ) ) );
            // Sent on the POST connection, not the send socket used for the GET.
            sendHTTP( m_socketPOST, request );
            m_rtspState = RtspState.POST_PENDING;
         }
         catch( Exception e )
         {
            e.printStackTrace(); 
            Log.d( LOG_TAG, "ClientSession.sendPOST: " + e );
            release();
         }
      }
   }

   /**
    * ClientSession Function: sendPlay
    * 
    * Constructs a RTSP Play Request message and calls sendmessage().
    * 
    * @param n/a
    * @return n/a
    * @see ClientSession#sendmessage()
    */
   private void sendPlay()
   {
      if( ! m_terminating )
      {
         try
         {
            Request request = new Request();
            request.setMethod( "PLAY" );
            request.setRequestURI(new URIImpl( m_baseURL ) );
            request.addHeader( m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH) );
            request.addHeader( m_headerFactory.createCSeqHeader( m_seq++ ) );
            request.addHeader( m_headerFactory.createUserAgentHeader( USER_AGENT ) );
            request.addHeader( m_headerFactory.createSessionHeader( m_sessionId, -1 )  );
            // The range "npt=0.000000-" asks for play from the start with no end time.
            request.addHeader( "Range", "npt=0.000000-"  );

            sendmessage( request, true );
            // handleMessage moves to PLAYING only when the PLAY reply carries a Session header.
            m_rtspState = RtspState.PLAY_PENDING;
         }
         catch( Exception e )
         {
            e.printStackTrace();
            Log.d( LOG_TAG, "ClientSession.sendPlay: " + e );
            release();
         }
      }
   }

   /**
    * ClientSession Function: sendTeardown
    * 
    * Construct a RTSP Teardown Request message and call sendmessage().
    * 
    * @param n/a
    * @return n/a
    * @see ClientSession#sendmessage( )
    */
   private void sendTeardown()
   {
      // Unlike the other send methods there is no m_terminating check, so the reply handlers can
      // still send TEARDOWN while terminating.
      try
      {
         Request request = new Request();
         request.setMethod( "TEARDOWN" );
         request.setRequestURI(new URIImpl( m_baseURL ) );
         request.addHeader( m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH) );
         request.addHeader( m_headerFactory.createCSeqHeader( m_seq++ ) );
         request.addHeader( m_headerFactory.createUserAgentHeader( USER_AGENT ) );
         request.addHeader( m_headerFactory.createSessionHeader( m_sessionId, -1 )  );

         sendmessage( request, true );
         // A 200 reply in this state makes handleMessage release the session.
         m_rtspState = RtspState.TEARDOWN_PENDING;
      }
      catch( Exception e )
      {
         Log.d( LOG_TAG, "ClientSession.sendTeardown caught: ", e );
         release();
      }
   }

   /**
    * ClientSession Function: sendVideoSetup
    * 
    * Constructs a Video Setup Request message and calls sendmessage().
    * @param n/a
    * @return n/a
    * @see ClientSession#sendmessage()
    */
   private void sendVideoSetup()
   {
      if( ! m_terminating )
      {
         try
         {
            Request request = new Request();
            request.setMethod( "SETUP" );
            request.setRequestURI(new URIImpl( m_videoURL ) );
            request.addHeader( m_headerFactory.createCSeqHeader( m_seq++ ) );
            // A session id exists here only if the audio SETUP reply carried one; then the video
            // track joins that session.
            if( m_sessionId != null )
            {
               request.addHeader( m_headerFactory.createSessionHeader( m_sessionId, -1 ) );
            }

            if(m_interleaved)
            {
               TransportHeader th = m_headerFactory.createTransportHeader( "RTP", "AVP", "TCP", "unicast", -1, -1, -1, -1 );
               // The video RTP and RTCP channels are VIDEO_CHANNEL_ID and the next ID, as for
               // audio.
               th.setParameter("interleaved", VIDEO_CHANNEL_ID + 
                     "-" + (VIDEO_CHANNEL_ID + 1));
               request.addHeader( th );
            }
            else
            {
               // UDP pair for video, used by readEvent in the same RTP and RTCP order as the audio
               // pair.
               m_videoSocketPair = createUDPSocketPair( null );
               
               int localPort = m_videoSocketPair[0].getLocalAddress().getPort();    
               request.addHeader( m_headerFactory.createTransportHeader( "RTP", "AVP", null, "unicast", localPort, localPort+1, -1, -1 ) );
            }
            request.addHeader( m_headerFactory.createUserAgentHeader( USER_AGENT ) );

            sendmessage( request, true );
            m_rtspState = RtspState.VIDEO_SETUP_PENDING;
         }
         catch( Exception e )
         {
            e.printStackTrace();
            Log.d( LOG_TAG, "ClientSession.sendVideoSetup: " + e );
            release();
         }
      }
   }
   
   /**
    * ClientSession Function: sendmessage
    * 
    * Sends an RTSP message directly, or in HTTP tunnelling mode over the POST
    * connection, base64 encoded if requested.
    */
   private void sendmessage( com.normetro.rtsp.message.Message message, boolean encodeInBase64 ) throws IOException
   {
      // Without tunnelling, the request goes out through the base Session's send.
      if( !m_httpPOSTmode )
      {
         super.send( message );
      }
      else if( m_socketPOST == null )
      {
         // Tunnelling mode with no POST socket is an error, which the calling method turns into
         // release.
         throw new IOException("ClientSession.send: null POST send Socket");
      }
      else
      {
         if( m_socketPOST instanceof TCPSocket )
         {
            if( m_socketPOST.isConnected() )
            {
               String encodedMessage = message.encode();

               StringBuilder sb = new StringBuilder();
               sb.append( "\n------------ TCP Send to: " );
               sb.append( m_socketPOST.getRemoteAddress().getAddress().getHostAddress() ).append( ":" );
               sb.append( m_socketPOST.getRemoteAddress().getPort() );
               sb.append( " ------------------" ).append( "\n" );
               // The full encoded request is added to the debug log after the address line.
               sb.append( encodedMessage );

               Log.d( LOG_TAG, "Session.Tx: len=" + encodedMessage.length() + " " + sb.toString() );

               // Every caller in this class passes true, so tunnelled requests are sent as the
               // base64 form of the encoded text, with option flag 8 passed to the encoder.
               if( encodeInBase64 )
               {
                  ByteBuffer buffer = ByteBuffer.wrap( Base64.encodeBytes( encodedMessage.getBytes(), 8 ).getBytes("UTF-8") );
                  m_socketPOST.send( buffer );
               }
               else
               {
                  ByteBuffer buffer = ByteBuffer.wrap( encodedMessage.getBytes( "UTF-8" ) );
                  m_socketPOST.send( buffer );
               }
            }
         }
         else
         {
            Log.d( LOG_TAG, "ClientSession.send: TLS socket not yet supported" );
            // As in sendHTTP, a socket other than TCP ends the session.
            release();
         }
      }
   }

   /**
    * ClientSession Function: GetErrorCode
    * 
    * Returns the status code and reason phrase of the last error response.
    * @param n/a
    * @return m_errorCodeStr
    */
   public String GetErrorCode()
   {
      // Null until a non-200 reply arrives; cleared again at the next start.
      return m_errorCodeStr;
   }
   
   /**
    * ClientSession Function: ValidChannelID
    * 
    * Returns true if the pass channel id is one of the audio or video RTP/RTCP channels.
    * @param channelId
    * @return true if the channel id is valid
    */
   public boolean ValidChannelID( byte channelID )
   {
      // Accepts four channel IDs: the RTP and RTCP channel of video and of audio; for example a
      // video ID of 0 accepts 0 and 1.
      return channelID == VIDEO_CHANNEL_ID || 
             channelID == VIDEO_CHANNEL_ID + 1 ||
             channelID == AUDIO_CHANNEL_ID || 
             channelID == AUDIO_CHANNEL_ID + 1;
   }
   
   
   /**
    * ClientSession Function: connectEvent
    * 
    * This function is called when the POST socket is connected.
    * @param socket
    * @return n/a
    */
   @Override public void connectEvent( Socket socket )
   {
      // A connect is expected only after createPOSTconnection; in any other state the session is
      // ended.
      if( m_rtspState != RtspState.POST_PENDING )
      {
         Log.d( LOG_TAG, "ClientSession.connectEvent: wrong rtspState: " + m_rtspState );
         release();   
      }
      else
      {
         Log.d( LOG_TAG, "ClientSession.connectEvent: POST connected, sending POST message" );
         // The POST headers go out before the DESCRIBE, so the base64 RTSP request follows them as
         // the POST body; DESCRIBE gets null credentials because the HTTP headers carry them.
         sendPOST( m_url, m_username, m_password, m_sessionCookie, m_videoToken );
         sendDescribe( m_url, null, null, m_videoToken );
      }
   }
   
   /**
    * ClientSession Function: disconnectEvent
    * 
    * This function releases the session in case the socket is terminated ("disconnected").
    * @param socket
    * @return n/a
    */
   @Override public void disconnectEvent( com.normetro.network.Socket socket, IOException ex )
   {
      // Any disconnect reported to this session ends it, whichever socket it came from.
      Log.d( LOG_TAG, "ClientSession.disconnectEvent: POST connection terminated" );
      release();
   }
   
 /**
   * ClientSession Function: endSession
   * 
   * This function releases all current connections.
   * @param n/a
   * @return n/a
   * @see ClientSession#release( )
   */
   @Override public void endSession()
   {
      if( doLog )
      {
         Log.d( LOG_TAG, "ClientSession.endSession. state=" + m_rtspState );
      }
      // Every branch ends in release; pending states release directly, and the fallback covers
      // IDLE, POST_PENDING and TEARDOWN_PENDING.
      if( m_rtspState == RtspState.GET_PENDING ||
          m_rtspState == RtspState.DESCRIBE_PENDING ||
          m_rtspState == RtspState.AUDIO_SETUP_PENDING ||
          m_rtspState == RtspState.VIDEO_SETUP_PENDING ||
          m_rtspState == RtspState.PLAY_PENDING )
      {
         release();
      }
      else if( m_rtspState == RtspState.SETUP_COMPLETE ||
               m_rtspState == RtspState.PLAYING )
      {
         // For an active session, if release throws, the catch still disconnects the POST socket
         // and ends the base session.
         try
         {
            release();
         }
         catch( Exception e )
         {
            if( m_socketPOST != null )
            {
               Log.d( LOG_TAG, "ClientSession.release: disconnecting POST socket" );
               m_socketPOST.disconnect();
               m_socketPOST = null;
            }
            super.endSession();
         }
      }
      else
      {
         release(); 
      }
   }

   /**
    * Handles the HTTP reply to the tunnelling GET: a 200 in GET_PENDING opens the POST connection,
    * anything else ends the session.
    */
   public void handleHttpResponse( int statusCode, Message message )
   {
      if( statusCode == 200 )
      {  
         if( m_rtspState == RtspState.GET_PENDING )
         {
            Log.d( LOG_TAG, "ClientSession.handleHttpResponse [GET_PENDING]" );
            // If termination began while the GET was pending, the session is released instead of
            // opening the POST connection.
            if( m_terminating )
            {
               release();
            }
            else
            {
               createPOSTconnection( m_serverHost, m_serverPort );
            }
         }
         else
         {
            Log.d( LOG_TAG, "ClientSession.handleHttpResponse in invalid rtspState: " + m_rtspState );
            // A 200 in any other state is unexpected, so the session is ended.
            endSession();
         }
      }
      else
      {
         // For a non-200 reply the message is read as a Response to build the error string; 401
         // with "Unauthorized" gives "401 Unauthorized".
         Response httpResponse = (Response)message;
         m_errorCodeStr = Integer.valueOf( statusCode ).toString() + " " + httpResponse.getReasonPhrase();
         Log.d( LOG_TAG, "ClientSession.handleHttpResponse. release() due to " + m_errorCodeStr );
         release();
      }
   }

   /**
    * ClientSession Function: handleMessage
    * 
    * Handles the RTSP responses received; requests are ignored.
    * @param message (Request or Response)
    * @return n/a
    */
   public void handleMessage( com.normetro.rtsp.message.Message message )
   {
      try
      {
         // Requests coming from the server are ignored; only responses are handled.
         if( !(message instanceof Request) )
         {
            com.normetro.rtsp.message.Response resp = (com.normetro.rtsp.message.Response)message;
            
            // Only 200 advances the sequence; any other status records the error and releases.
            if( resp.getStatusCode() == 200 )
            {
               // Got 200 OK response	
               if( m_rtspState == RtspState.DESCRIBE_PENDING )
               {
                  // Describe Response Received
                  if( m_terminating )
                  {
                     release();
                  }
                  else
                  {
                     m_baseURL = ((ExtensionHeader)((ExtensionHeaderList)resp.getHeader("Content-Base")).getFirst()).getValue().trim();
                     if( m_baseURL.endsWith( "/" ) )
                     {
                        m_baseURL = m_baseURL.substring( 0, m_baseURL.length() - 1 );
                     }
  
                     // A new Properties object on every DESCRIBE reply, so values from an earlier
                     // description are not carried over.
                     m_properties = new Properties();
                     SDPMessage sdpMessage = (SDPMessage)resp.getMIMEContent();
                     for( SDPMessage.MediaDescription description : sdpMessage.getMediaDescriptions() )
                     {
                        // media keeps the name of the first m= field that is video or audio, or of
                        // the last m= field if neither matches; it decides which track the a=
                        // fields below belong to.
                        String media = null;
                        for( SDPField mfield : description.getFields("m") )
                        {
                           media = ((MediaDescriptionField)mfield).getMedia();
                           if( media.equals(VIDEO) ||
                                   media.equals(AUDIO) )
                           {
                              break;
                           }
                        }
                     
                        // Each a= field is routed by attribute name: control gives the track URL,
                        // and fmtp, ptime, framerate and rtpmap go into properties keyed by media
                        // type.
                        for( SDPField afield : description.getFields("a") )
                        {
                           AttributeField field = (AttributeField)afield;
                           String atField = field.getAttributeField();
                           if( atField.equals("control") )
                           {
                              if( media.equals( VIDEO ) )
                              {
                                 m_videoURL = m_baseURL + "/" + field.getParsedAttributeValue().encode();
                              }
                              else if( media.equals( AUDIO ) )
                              {
                                 m_audioURL = m_baseURL + "/" + field.getParsedAttributeValue().encode();
                              }
                           }
                           else if( atField.equals("fmtp") )
                           {
                              if( media.equals( VIDEO ) )
                              {
                                 m_properties.put( VIDEO_FMTP_PARAM, field.getParsedAttributeValue().encode() );
                              }
                              else if( media.equals( AUDIO ) )
                              {
                                 m_properties.put( AUDIO_FMTP_PARAM, field.getParsedAttributeValue().encode() );
                              }
                           }
                           else if( atField.equals("ptime") )
                           {
                              if( media.equals( AUDIO ) )
                              {
                                 m_properties.put( AUDIO_PTIME_PARAM, field.getParsedAttributeValue().encode() );
                              }
                           }
                           else if( atField.equals("framerate") )
                           {
                              if( media.equals( VIDEO ) )
                              {
                                 m_properties.put( VIDEO_FRAMERATE_PARAM, field.getParsedAttributeValue().encode() );
                              }
                           }
                           else if( atField.equals("rtpmap") )
                           {
                              if( media.equals( VIDEO ) )
                              {
                                 m_properties.put( VIDEO_FORMAT_PARAM, field.getParsedAttributeValue().encode() );
                              }
                              else if( media.equals( AUDIO ) )
                              {
                                 m_properties.put( AUDIO_FORMAT_PARAM, field.getParsedAttributeValue().encode() );
                              }
                           }
                        }
                     }
                     // The listener receives the parsed media properties before any SETUP is sent.
                     m_listener.sdpAttributesParsed( m_properties );
                     
                     // Audio is set up first when both tracks exist; the video SETUP follows from
                     // the audio reply.
                     if( m_audioURL != null )
                     {  
                        sendAudioSetup();
                     }
                     else if( m_videoURL != null )
                     {
                        sendVideoSetup();
                     }
                     else
                     {
                        Log.d( LOG_TAG, "ClientSession.handleMessage [DESCRIBE]: No media descriptions in SDP" );
                        // With no track URL, nothing can be set up, so the session ends.
                        release();
                     }

                     if(m_listener != null)
                     {
                        m_listener.rtspSessionDescriptionAvailable( this );
                     }    
                  }
               }	
               else if( m_rtspState == RtspState.AUDIO_SETUP_PENDING )
               {
                  // Audio Setup Response Received
                  if( m_terminating )
                  {
                     sendTeardown();
                  }
                  else if( m_videoURL != null )
                  {
                     // The video SETUP joins the session the audio reply opened, so one PLAY
                     // controls both tracks.
                     SessionHeader sessionHeader = (SessionHeader)resp.getHeader("Session");
                     // The audio reply's session id is kept only when present, so the video SETUP
                     // can reuse it.
                     if( sessionHeader != null )
                     {
                        m_sessionId = sessionHeader.getSessionId();
                     }
                     sendVideoSetup();
                  }
                  else
                  {
                     // With no video track, the audio reply completes the setup and supplies the
                     // session id and timeout.
                     SessionHeader sessionHeader = (SessionHeader)resp.getHeader("Session");
                     m_sessionId = sessionHeader.getSessionId();
                     m_sessionTimeout = sessionHeader.getTimeout();
                     m_rtspState = RtspState.SETUP_COMPLETE;
                     m_listener.rtspSessionSetupCompleted( this );

                     // A PLAY asked for during setup is sent now, and the flag is cleared.
                     if( m_pendingStartPlay )
                     {
                        sendPlay();
                        m_pendingStartPlay = false;
                     }
                  }
               }	
               else if( m_rtspState == RtspState.VIDEO_SETUP_PENDING )
               {
                  // Video Setup Response Received
                  if( m_terminating )
                  {
                     sendTeardown();
                  }
                  else
                  {
                     // The video reply completes the setup and supplies the session id and timeout
                     // used by later requests.
                     SessionHeader sessionHeader = (SessionHeader)resp.getHeader("Session");
                     m_sessionId = sessionHeader.getSessionId();
                     m_sessionTimeout = sessionHeader.getTimeout();
                     m_rtspState = RtspState.SETUP_COMPLETE;
                     m_listener.rtspSessionSetupCompleted( this );

                     if( m_pendingStartPlay )
                     {
                        sendPlay();
                        m_pendingStartPlay = false;
                     }
                  }
               }	
               else if( m_rtspState == RtspState.PLAY_PENDING )
               {	
                  // Play Response Received
                  if( m_terminating )
                  {
                     sendTeardown();
                  }
                  else
                  {
                     SessionHeader sessionHeader = (SessionHeader)resp.getHeader("Session");
                     // A 200 without a Session header is not taken as the PLAY reply; the state
                     // stays PLAY_PENDING.
                     if( sessionHeader == null )
                     {
                        Log.d( LOG_TAG, "ClientSession.handleMessage: Warning! ignored 200 OK msg. Not a response to PLAY" );
                     }
                     else
                     {
                        m_sessionId = sessionHeader.getSessionId();
                        m_sessionTimeout = sessionHeader.getTimeout();
                        // Only here does the session reach PLAYING and the listener learn that the
                        // stream started.
                        m_rtspState = RtspState.PLAYING;
                        m_listener.rtspSessionStarted( this );
                     }
                  }
               }
               else if( m_rtspState == RtspState.TEARDOWN_PENDING )
               {
                  // Teardown Response Received
                  release();
               }
               else if( m_rtspState == RtspState.PLAYING ||
                        m_rtspState == RtspState.SETUP_COMPLETE )
               {
                  // Other response, nothing to do.
                  ;
               }
               else
               {
                  // A 200 in IDLE, GET_PENDING or POST_PENDING is logged and dropped.
                  Log.d( LOG_TAG, "ClientSession.handleMessage: rx message in invalid state: " + m_rtspState );
               }
            }
            else
            {
               Log.d( LOG_TAG, "ClientSession.handleMessage: RTSP error: [" + resp.getStatusCode() + ", " + resp.getReasonPhrase() + "]" );
               // Same "code reason" form as handleHttpResponse, e.g. "454 Session Not Found".
               m_errorCodeStr = Integer.valueOf( resp.getStatusCode() ).toString() + " " + resp.getReasonPhrase();
               release();
            }
         }
      }
      catch ( Exception e )
      {
         // Any exception in parsing or the casts above ends the session.
         Log.d( LOG_TAG, "ClientSession.handleMessage: ", e );
         release();
      }  
   }

   /**
    * ClientSession Function: readEvent
    * 
    * Once data is received on any socket (either control or UDP), this function
    * determines which channel the data was associated with (audio (RTP/RTCP), or
    * video RTP/RTCP). It then calls the corresponding function from the RTSPListner.
    * @param socket used for reading
    * @param data 
    * @param sourceAddress
    * @return n/a
    */
   @Override public void readEvent( Socket socket, ByteBuffer data, InetSocketAddress sourceAddress )
   {
      // Data on the POST connection is dropped; the tunnel's incoming direction is the GET
      // connection.
      if( m_socketPOST == socket )
      {
         /* ignore data received on POST connection.  Shouldn't receive data here anyway */
         Log.d( LOG_TAG, "ClientSession.readEvent: rx data in POST connection. Data Ignored" );
      }
      else if( m_listener != null )
      {
         if( m_interleaved )
         {
            // In interleaved mode all data goes to the listener as one INTERLEAVED channel with no
            // protocol channel, leaving the channel split to the listener.
            m_listener.rtspData( this, RTSPListener.RTPChannel.INTERLEAVED, null, data );
         }
         else 
         {
            // In UDP mode the receiving socket is matched by identity against both pairs: element
            // 0 is RTP and element 1 is RTCP.
            if( socket == m_audioSocketPair[0] )
            {
               m_listener.rtspData( this, RTSPListener.RTPChannel.AUDIO, RTSPListener.ProtocolChannel.RTP, data );
            }
            else if( socket == m_audioSocketPair[1] )
            {
               m_listener.rtspData( this, RTSPListener.RTPChannel.AUDIO, RTSPListener.ProtocolChannel.RTCP, data );
            }
            else if( socket == m_videoSocketPair[0] )
            {
               m_listener.rtspData( this, RTSPListener.RTPChannel.VIDEO, RTSPListener.ProtocolChannel.RTP, data );
            }
            else if( socket == m_videoSocketPair[1] )
            {
               m_listener.rtspData( this, RTSPListener.RTPChannel.VIDEO, RTSPListener.ProtocolChannel.RTCP, data );
            }
         }
      }
   }
   
   /**
    * ClientSession Function: sendCommand
    * 
    * Handles the OPTIONS, PAUSE and PLAY commands of the pass Request message.
    * @param message 
    * @return n/a
    * @see ClientSession#sendmessage( )
    */
   public void sendCommand( Request request )
   {
      if( ! m_terminating )
      {
         try
         {
            // Only the method name of the request is used; OPTIONS, PAUSE and PLAY are handled,
            // and any other method is ignored.
            String method = request.getMethod();
            if( method.equals( "OPTIONS" ) )
            {
               sendOptions();
            }
            else if( method.equals( "PAUSE" ) )
            {
               // PAUSE is built here from the base URL and current session id instead of the
               // passed request.
               Request pauseMsg = new Request();
               pauseMsg.setMethod( "PAUSE" );
               pauseMsg.setRequestURI(new URIImpl( m_baseURL ) );
               pauseMsg.addHeader( m_headerFactory.createCSeqHeader( m_seq++ ) );
               pauseMsg.addHeader( m_headerFactory.createSessionHeader( m_sessionId, -1 )  );
               pauseMsg.addHeader( m_headerFactory.createUserAgentHeader( USER_AGENT ) );

               sendmessage( pauseMsg, true );
               // After PAUSE the state goes back to SETUP_COMPLETE, so the next startPlay sends
               // PLAY at once.
               m_rtspState = RtspState.SETUP_COMPLETE;
            }
            else if( method.equals( "PLAY" ) )
            {
               startPlay();
            }
         }
         catch( Exception e )
         {
            e.printStackTrace();
            Log.d( LOG_TAG, "ClientSession.sendCommand: ", e );
            release();
         }
      }
   }

   /**
    * ClientSession Function: start
    * 
    * Start the RTSP Session by calling sendGET() in HTTP tunnelling mode, otherwise sendDescribe().
    * @param url is URL string represents "rstp" file
    * @param username
    * @param password
    * @param videoToken string eontaining the ROI attributes
    * @return n/a
    * @see ClientSession#sendDescribe( )
    * @see ClientSession#sendGET( )
    */
   public void startClientSession( String url, String username, String password, String videoToken )
   {
      // A new start clears the last error.
      m_errorCodeStr = null;
      
      if( m_httpPOSTmode )
      {
         // In tunnelling mode a new cookie is made for this start, and the URL and credentials are
         // kept for connectEvent.
         m_sessionCookie = generateCookie();
         m_url = url;
         m_username = username;
         m_password = password;
         m_videoToken = videoToken;
         
         sendGET( url, username, password, m_sessionCookie, m_videoToken );
      }
      else
      {
         m_videoToken = videoToken;
         // Without tunnelling, credentials go in the DESCRIBE itself.
         sendDescribe( url, username, password, videoToken );
      }
   }
   
   /**
    * Sends PLAY, defers it until setup finishes, or refuses it, depending on the current state.
    */
   public void startPlay()
   {
      // When PLAY or TEARDOWN is already pending, the call is refused and any deferred PLAY is
      // cancelled.
      if( (m_rtspState != RtspState.PLAY_PENDING) && (m_rtspState != RtspState.TEARDOWN_PENDING) )
      {
         // When already PLAYING, nothing is done.
         if( m_rtspState != RtspState.PLAYING )
         {
            if( (m_rtspState == RtspState.AUDIO_SETUP_PENDING) || 
                (m_rtspState == RtspState.VIDEO_SETUP_PENDING) )
            {
               // During a SETUP the request is deferred; the SETUP reply handler sends PLAY.
               m_pendingStartPlay = true;
               if( doLog )
               {
                  Log.d( LOG_TAG, "ClientSession.startPlay() waiting for setup complete. state=" + m_rtspState );
               }
            }
            else if( m_rtspState == RtspState.SETUP_COMPLETE )
            {
               if( doLog )
               {
                  Log.d( LOG_TAG, "ClientSession.startPlay()" );
               }
               sendPlay();
            }
            else
            {
               // Earlier states such as IDLE or DESCRIBE_PENDING also defer PLAY until the setup
               // completes.
               m_pendingStartPlay = true;
               if( doLog )
               {
                  Log.d( LOG_TAG, "ClientSession.startPlay() waiting for setup complete. state=" + m_rtspState );
               }
            }
         }
      }
      else
      {
         m_pendingStartPlay = false;
         if( doLog )
         {
            Log.d( LOG_TAG, "ClientSession.startPlay() error. state=" + m_rtspState );
         }
      }
   }
   
   
   /**
    * True only in tunnelling mode between sending the GET and handling its reply.
    */
   public boolean waiting4HTTPresponse()
   {
      return m_httpPOSTmode && m_rtspState == RtspState.GET_PENDING;
   }
}
