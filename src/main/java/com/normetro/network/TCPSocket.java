package com.normetro.network;

import android.util.Log;

import com.normetro.core.SelectListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * A non-blocking TCP socket on the thread's selector. The listener is told of the connect from the
 * loop (never inside connect), of received data (bytes it leaves unread stay at the start of the
 * buffer for the next read), and of the end of the stream or a failure. disconnect() tells no one.
 */
public class TCPSocket implements SelectListener, Socket {
  private static final String LOG_TAG = "TCPSocket";
  private static final int RX_BUFFER_SIZE = 131072;

  private final com.normetro.core.Thread m_thread;
  private SocketListener m_listener;
  private SocketChannel m_channel;
  private InetSocketAddress m_remoteAddress;
  private ByteBuffer m_rxBuffer;
  private int m_rxAppBufferSize = RX_BUFFER_SIZE;
  private int m_rxBufferSize;
  private int m_txBufferSize;
  private int m_txAppBufferSize;
  private boolean m_reuseAddress;
  private final long m_createTime = System.currentTimeMillis();

  public TCPSocket(com.normetro.core.Thread thread, SocketListener listener) {
    m_thread = thread;
    m_listener = listener;
  }

  private void configure(SocketChannel channel) throws IOException {
    m_channel = channel;
    channel.configureBlocking(false);
    channel.socket().setReuseAddress(m_reuseAddress);
    channel.socket().setTcpNoDelay(true);
    if (m_rxBufferSize > 0) {
      channel.socket().setReceiveBufferSize(m_rxBufferSize);
    }
    if (m_txBufferSize > 0) {
      channel.socket().setSendBufferSize(m_txBufferSize);
    }
    if (m_rxBuffer == null) {
      // A heap buffer: the listeners read it through array().
      m_rxBuffer = ByteBuffer.allocate(m_rxAppBufferSize);
    }
  }

  /** Takes over an accepted connection. */
  public void attach(SocketChannel channel) throws IOException {
    try {
      configure(channel);
      m_remoteAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
      m_thread.getSelector().addChannel(channel, this, SelectionKey.OP_READ);
    } catch (IOException ex) {
      disconnect();
      throw ex;
    }
  }

  /**
   * Starts connecting; connectEvent follows from the loop. Any failure, an unresolved address too,
   * is thrown as an IOException.
   */
  public void connect(InetSocketAddress localAddress, InetSocketAddress remoteAddress) throws IOException {
    try {
      configure(SocketChannel.open());
      if (localAddress != null) {
        m_channel.socket().bind(localAddress);
      }
      m_remoteAddress = remoteAddress;
      if (m_channel.connect(remoteAddress)) {
        m_thread.getSelector().addChannel(m_channel, this, SelectionKey.OP_READ);
        m_thread.invokeAsync(m_listener, "connectEvent", new Class<?>[] {Socket.class}, new Object[] {this});
      } else {
        m_thread.getSelector().addChannel(m_channel, this, SelectionKey.OP_CONNECT);
      }
    } catch (IOException ex) {
      disconnect();
      throw ex;
    } catch (RuntimeException ex) {
      disconnect();
      throw new IOException("TCPSocket.connect: " + remoteAddress + ": " + ex, ex);
    }
  }

  public void disconnect() {
    if (m_channel == null) {
      return;
    }
    try {
      m_thread.getSelector().removeChannel(m_channel);
      m_channel.close();
    } catch (Exception ex) {
      Log.d(LOG_TAG, "TCPSocket.disconnect: " + ex);
    } finally {
      m_channel = null;
    }
  }

  public void event(SelectableChannel channel, int events) {
    try {
      if ((events & SelectionKey.OP_CONNECT) != 0) {
        m_channel.finishConnect();
        m_thread.getSelector().modifyChannel(m_channel, SelectionKey.OP_READ);
        m_listener.connectEvent(this);
      } else if ((events & SelectionKey.OP_READ) != 0) {
        if (m_channel.read(m_rxBuffer) == -1) {
          throw new IOException("TCPSocket: end of stream from " + m_remoteAddress);
        }
        ((Buffer) m_rxBuffer).flip();
        m_listener.readEvent(this, m_rxBuffer, m_remoteAddress);
        // The listener may have disconnected; otherwise unread bytes move to the front.
        if (m_channel != null) {
          m_rxBuffer.compact();
        }
      }
    } catch (IOException ex) {
      Log.d(LOG_TAG, "TCPSocket.event: " + ex);
      disconnect();
      m_listener.disconnectEvent(this, ex);
    }
  }

  public long getCreateTime() {
    return m_createTime;
  }

  public InetSocketAddress getLocalAddress() {
    return (m_channel == null) ? null : (InetSocketAddress) m_channel.socket().getLocalSocketAddress();
  }

  public InetSocketAddress getRemoteAddress() {
    return (m_channel == null) ? null : m_remoteAddress;
  }

  public boolean isConnected() {
    return m_channel != null && m_channel.isConnected();
  }

  /**
   * Writes the whole buffer, then clears it so the caller can fill it again.
   */
  public void send(ByteBuffer buffer) throws IOException {
    if (m_channel == null) {
      throw new IOException("TCPSocket.send: not connected");
    }
    while (buffer.hasRemaining()) {
      if (m_channel.write(buffer) == 0) {
        // The socket's send buffer is full: wait for the peer to read.
        try {
          java.lang.Thread.sleep(1);
        } catch (InterruptedException e) {
          throw new IOException("TCPSocket.send: interrupted");
        }
      }
    }
    ((Buffer) buffer).clear();
  }

  public void sendTo(ByteBuffer buffer, SocketAddress destAddress) throws IOException {
    // A stream socket has one peer.
    send(buffer);
  }

  public int getRxAppBufferSize() {
    return m_rxAppBufferSize;
  }

  public int getRxBufferSize() {
    return m_rxBufferSize;
  }

  public int getTxAppBufferSize() {
    return m_txAppBufferSize;
  }

  public int getTxBufferSize() {
    return m_txBufferSize;
  }

  public void setListener(SocketListener listener) {
    m_listener = listener;
  }

  public void setReuseAddress(boolean reuseAddress) {
    m_reuseAddress = reuseAddress;
  }

  public void setRxAppBufferSize(int size) {
    m_rxAppBufferSize = size;
  }

  public void setRxBuffer(ByteBuffer buffer) {
    m_rxBuffer = buffer;
  }

  public void setRxBufferSize(int size) {
    m_rxBufferSize = size;
  }

  public void setShutdownMode(boolean isShutdown) {
  }

  public void setTxAppBufferSize(int size) {
    m_txAppBufferSize = size;
  }

  public void setTxBufferSize(int size) {
    m_txBufferSize = size;
  }
}
