package com.normetro.network;

import android.util.Log;

import com.normetro.core.SelectListener;
import com.normetro.core.ThreadSelector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A listening TCP socket on the thread's selector; each accepted connection goes to the listener.
 */
public class ListenSocket implements SelectListener {
  private static final String LOG_TAG = "ListenSocket";

  private final ThreadSelector m_selector;
  private final ListenSocketListener m_listener;
  private ServerSocketChannel m_channel;

  public ListenSocket(com.normetro.core.Thread thread, ListenSocketListener listener) {
    m_selector = thread.getSelector();
    m_listener = listener;
  }

  /**
   * Binds to the address; on failure the channel is closed again and the exception thrown.
   */
  public void open(InetSocketAddress address) throws IOException {
    try {
      m_channel = ServerSocketChannel.open();
      m_channel.configureBlocking(false);
      m_channel.socket().bind(address);
      m_selector.addChannel(m_channel, this, SelectionKey.OP_ACCEPT);
    } catch (IOException ex) {
      Log.d(LOG_TAG, "ListenSocket.open: " + address + ": " + ex);
      close();
      throw ex;
    }
  }

  /** Safe to call more than once, and after a failed open. */
  public void close() {
    if (m_channel == null) {
      return;
    }
    try {
      m_selector.removeChannel(m_channel);
      m_channel.close();
    } catch (IOException ex) {
      Log.d(LOG_TAG, "ListenSocket.close: " + ex);
    } finally {
      m_channel = null;
    }
  }

  public void event(SelectableChannel channel, int events) {
    try {
      SocketChannel accepted = ((ServerSocketChannel) channel).accept();
      if (accepted != null) {
        m_listener.acceptEvent(this, accepted);
      }
    } catch (IOException ex) {
      Log.d(LOG_TAG, "ListenSocket.event: " + ex);
    }
  }
}
