package com.normetro.network;

import java.nio.channels.SocketChannel;

public interface ListenSocketListener {
  /** A peer connected; the channel is the accepted connection. */
  public void acceptEvent(ListenSocket socket, SocketChannel channel);
}
