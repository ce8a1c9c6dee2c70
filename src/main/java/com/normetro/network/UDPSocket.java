package com.normetro.network;

import android.util.Log;

import com.normetro.core.SelectListener;
import com.normetro.core.ThreadSelector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Implements a UDP socket using a non-blocking DatagramChannel.
 *
 * @see SelectListener
 * @see SocketListener
 */
public class UDPSocket implements SelectListener, Socket {

  /**
   * Log tag.
   */
  private static final String LOG_TAG = "UDPSocket";

  /**
   * Read buffer size for messages.
   */
  private static final int RX_BUFFER_SIZE = 16384;

  /**
   * Write buffer size for messages.
   */
  private static final int TX_BUFFER_SIZE = 16384;

  /**
   * Maximum UDP packet size.
   */
  private static final int MAX_PACKET_SIZE = 16384;

  /**
   * Thread selector.
   */
  private ThreadSelector m_selector;

  /**
   * UDPSocket listener.
   */
  private SocketListener m_listener;

  /**
   * Datagram channel.
   */
  private java.nio.channels.DatagramChannel m_channel;

  /**
   * Buffer for receiving bytes from the network.
   */
  private ByteBuffer m_rxBuffer;

  /**
   * Size of the TX socket buffer.
   */
  private int m_txBufferSize;

  /**
   * Size of the RX socket buffer.
   */
  private int m_rxBufferSize;

  /**
   * Size of the RX buffer passed to the application.
   */
  private int m_rxAppBufferSize;

  /**
   * Indicates if the local address is available for immediate
   * rebind in CLOSED state.
   */
  private boolean m_reuseAddress;

  /**
   * Time socket was created.
   */
  private long m_createTime;

  /**
   * Constructor
   *
   * @param thread thread
   * @param listener socket listener
   */
  public UDPSocket(com.normetro.core.Thread thread, SocketListener listener) {
    // Save parameters

    m_selector = thread.getSelector();
    m_listener = listener;

    // Initialize attributes

    m_channel = null;
    m_rxBuffer = null;
    m_txBufferSize = TX_BUFFER_SIZE;
    m_rxBufferSize = RX_BUFFER_SIZE;
    m_rxAppBufferSize = RX_BUFFER_SIZE;
    m_reuseAddress = false;

    m_createTime = System.currentTimeMillis();

  }

  /**
   * Configures the socket channel.
   *
   * @exception IOException
   */
  private void configure() throws IOException {

    // Configure the socket channel and its underlying
    // socket as non-blocking

    m_channel.configureBlocking(false);

    // SO_REUSEADDR only affects a later bind, so connect() must call configure() before binding
    // the socket.
    m_channel.socket().setReuseAddress(m_reuseAddress);

    // These sizes are only requests: the platform may round or cap them, so the values actually
    // applied are read back below.
    m_channel.socket().setSendBufferSize(m_txBufferSize);
    m_channel.socket().setReceiveBufferSize(m_rxBufferSize);

    // Get adjusted buffer sizes

    m_rxBufferSize = m_channel.socket().getReceiveBufferSize();
    m_txBufferSize = m_channel.socket().getSendBufferSize();

    // Allocate buffers

    if (m_rxBuffer == null) {
      // A buffer supplied through setRxBuffer is kept. Otherwise one is allocated with the
      // application size rather than the socket size. A datagram larger than its free space is
      // truncated by receive().
      m_rxBuffer = ByteBuffer.allocate(m_rxAppBufferSize);
    }

  }

  /**
   * Attach socket wrapper. Not supported for UDP.
   *
   * @param channel channel
   * @exception IOException
   */
  public void attach(SocketChannel channel) throws IOException {

    // A datagram socket has no stream channel to wrap, so attaching always fails.
    throw new IOException("Operation not allowed");

  }

  /**
   * Connect the socket.
   *
   * @param localAddress local address
   * @param remoteAddress remote address
   * @exception IOException
   */
  public void connect(InetSocketAddress localAddress, InetSocketAddress remoteAddress)
                     throws IOException {

    // Catch all exceptions

    try {

      // Make sure the socket is in closed state

      if (m_channel != null) {
        // Connecting a socket that already has a channel does nothing and raises no error; call
        // disconnect() first to rebind.
        Log.d(LOG_TAG, "UDPSocket.connect: Socket already has a channel");
        return;
      }

      // Create and configure channel

      m_channel = DatagramChannel.open();
      // Must come before bind so the reuse flag and buffer sizes apply to the bound socket.
      configure();

      // Bind socket

      if (localAddress != null) {
        m_channel.socket().bind(localAddress);
      }

      // Connect socket

      if (remoteAddress != null) {
        // Once connected, the channel only exchanges datagrams with this peer, and send() through
        // write() works. Without a remote address, only sendTo() can be used.
        m_channel.connect(remoteAddress);
      }

      // Add channel to the socket selector for read events

      m_selector.addChannel(m_channel, this, SelectionKey.OP_READ);

    } catch (IOException ex) {
      Log.d(LOG_TAG, "UDPSocket.connect: " + ex);

      // Closes the half-built channel and also clears the listener and receive buffer. The caller
      // must call setListener again before retrying.
      disconnect();

      throw ex;

    }

  }

  /**
   * Disconnect the socket.
   */
  public void disconnect() {

    // Check if socket is connected

    if (m_channel == null) {
      return;
    }

    try {

      // Remove channel from selector

      m_selector.removeChannel(m_channel);

      // Close channel

      m_channel.close();

    }

    catch (Exception ex) {
      Log.d(LOG_TAG, "UDPSocket.disconnect: " + ex);
    }

    finally {

      // Reset attributes

      m_rxBuffer = null;
      // After disconnect the listener and any buffer set through setRxBuffer are dropped; a later
      // connect allocates a fresh buffer.
      m_listener = null;
      m_channel = null;

    }

  }

  /**
   * Process one or multiple select events.
   *
   * @param channel socket channel received events
   * @param events selector events received
   */
  public void event(SelectableChannel channel, int events) {

    // Cast channel

    DatagramChannel datagramChannel = (DatagramChannel)channel;

    // On this non-blocking channel receive() returns null when no datagram is pending. The
    // listener then gets an empty buffer and a null address.
    try {

      // Process read event

      if ((events & SelectionKey.OP_READ) != 0) {

        // Clear read buffer

        ((Buffer) m_rxBuffer).clear();

        // Receive datagram from socket into read buffer

        SocketAddress remoteAddress = datagramChannel.receive(m_rxBuffer);

        // Notify listener bytes received

        ((Buffer) m_rxBuffer).flip();
        // The same buffer is reused for every datagram, so the listener must consume or copy it
        // before returning. Position is 0 and limit is the datagram length.
        m_listener.readEvent(this, m_rxBuffer, (InetSocketAddress)remoteAddress);

      }

    } catch (IOException ex) {

      // The channel is not closed here; the listener decides whether to disconnect.
      Log.d(LOG_TAG, "UDPSocket.event: " + ex);

      // Notify listener socket failed

      m_listener.disconnectEvent(this, ex);

    } catch (Exception ex) {

      // Non-I/O failures are passed on as an IOException carrying only the original message.
      Log.d(LOG_TAG, "UDPSocket.event: " + ex);

      // Notify listener socket failed

      m_listener.disconnectEvent(this, new IOException(ex.getMessage()));

    }

  }

  /**
   * Returns the time stamp (in millisecs) this socket was created.
   *
   * @return create time
   */
  public long getCreateTime() {

    return m_createTime;

  }

  /**
   * Returns the socket name.
   *
   * @return socket name
   */
  public InetSocketAddress getLocalAddress() {

    return (m_channel == null) ? null : (InetSocketAddress)m_channel.socket().getLocalSocketAddress();

  }

  /**
   * Returns the socket destination address.
   *
   * @return remote socket name
   */
  public InetSocketAddress getRemoteAddress() {

    return (m_channel == null) ? null : (InetSocketAddress)m_channel.socket().getRemoteSocketAddress();

  }

  /**
   * Returns the size of the application receive buffer.
   *
   * @return receive buffer size
   */
  public int getRxAppBufferSize() {

    return m_rxAppBufferSize;

  }

  /**
   * Returns the size of the socket receive buffer.
   *
   * @return receive buffer size
   */
  public int getRxBufferSize() {

    return m_rxBufferSize;

  }

  /**
   * Returns the size of the application transmit buffer. For UDP
   * this method always returns 0, as this socket does not need a
   * transmit buffer.
   *
   * @return send buffer size
   */
  public int getTxAppBufferSize() {

    return 0;

  }

  /**
   * Returns the size of the socket send buffer.
   *
   * @return send buffer size
   */
  public int getTxBufferSize() {

    return m_txBufferSize;

  }

  /**
   * Returns whether this socket is connected.
   *
   * @return true if this socket is connected, false otherwise
   */
  public boolean isConnected() {

    // True as soon as a channel exists, even when no remote address was given.
    return (m_channel == null) ? false : true;

  }

  /**
   * Sends a datagram to the connected peer.
   *
   * @param buffer buffer with data
   * @exception IOException
   */
  public void send(ByteBuffer buffer) throws IOException {


    // write() requires a channel connected to a remote peer; with no peer, the channel rejects it.
    m_channel.write(buffer);

  }

  /**
   * Sends a datagram packet to the specified destination.
   *
   * @param buffer buffer with data to send
   * @param destAddress destination address
   * @exception IOException
   */
  public void sendTo(ByteBuffer buffer, SocketAddress destAddress) throws IOException {

    // On a channel connected to a peer, sending to any other address is rejected by the channel.
    m_channel.send(buffer, destAddress);

  }

  /**
   * Sets the attached listener.
   *
   * @param listener listener
   */
  public void setListener(SocketListener listener) {

    m_listener = listener;

  }

  /**
   * Sets if reuse address or not.
   *
   * @param reuseAddress reuse address
   */
  public void setReuseAddress(boolean reuseAddress) {

    m_reuseAddress = reuseAddress;

  }

  /**
   * NOT SUPPORTED by UDP
   *
   * @param isShutdown
   */
  public void setShutdownMode(boolean isShutdown){

  }

  /**
   * Sets the size of the application transmit buffer. Not
   * supported for this socket.
   */
  public void setTxAppBufferSize(int size) {

  }

  /**
   * Sets the size of the application receive buffer.
   *
   * @param size receive buffer size
   */
  public void setRxAppBufferSize(int size) {

    // Only takes effect if set before connect(), when configure() allocates the buffer.
    m_rxAppBufferSize = size;

  }

  /**
   * Sets the buffer for receiving bytes from the network.
   *
   * @param buffer buffer for receiving bytes from the network
   */
  public void setRxBuffer(ByteBuffer buffer) {

    m_rxBuffer = buffer;

  }

  /**
   * Sets the size of the socket transmit buffer.
   *
   * @param size transmit buffer size
   */
  public void setTxBufferSize(int size) {

    // Must be set before connect(); configure() replaces it with the size the platform applied.
    m_txBufferSize = size;

  }

  /**
   * Sets the size of the socket receive buffer.
   *
   * @param size receive buffer size
   */
  public void setRxBufferSize(int size) {

    // Must be set before connect(); configure() replaces it with the size the platform applied.
    m_rxBufferSize = size;

  }

  public String toString() {

    if (m_channel != null)
      return getClass().getName() + "[Selector: " + m_selector.toString() + ", Bind address: " + m_channel.socket().getLocalSocketAddress() + "]";
    else
      return getClass().getName() + "[Selector: " + m_selector.toString() + ", No channel]";
  }

}
