package com.normetro.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface SocketListener {
  /** The connection is up. */
  public void connectEvent(Socket socket);

  /** The connection failed or the peer closed it (ex says why). */
  public void disconnectEvent(Socket socket, IOException ex);

  /** Data from senderAddr, between the buffer's position and limit. */
  public void readEvent(Socket socket, ByteBuffer buffer, InetSocketAddress senderAddr);
}
