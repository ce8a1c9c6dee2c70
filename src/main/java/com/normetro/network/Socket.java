/*
 * Declares a socket that reports to a SocketListener instead of blocking. A socket either takes
 * over an accepted channel with attach or opens one with connect, then sends with send or sendTo
 * and ends with disconnect. In TCPSocket the buffer sizes, reuse flag and receive buffer are
 * applied when attach or connect sets up the channel, so their setters have to be called before
 * that.
 */
package com.normetro.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A socket driven by events: its SocketListener is told of connects, received data and failures.
 */
public interface Socket {
  void attach(SocketChannel channel) throws IOException;

  void connect(InetSocketAddress localAddress, InetSocketAddress remoteAddress) throws IOException;

  void disconnect();

  long getCreateTime();

  SocketAddress getLocalAddress();

  SocketAddress getRemoteAddress();

  int getRxAppBufferSize();

  int getRxBufferSize();

  int getTxAppBufferSize();

  int getTxBufferSize();

  void send(ByteBuffer buffer) throws IOException;

  void sendTo(ByteBuffer buffer, SocketAddress destAddress) throws IOException;

  void setListener(SocketListener listener);

  void setReuseAddress(boolean reuseAddress);

  void setRxAppBufferSize(int size);

  void setRxBuffer(ByteBuffer buffer);

  void setRxBufferSize(int size);

  void setShutdownMode(boolean isShutdown);

  void setTxAppBufferSize(int size);

  void setTxBufferSize(int size);
}
