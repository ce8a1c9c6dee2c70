/*
 * Callbacks the bridge reports through. BridgeApplet and BridgeControl only pass an implementation
 * down to each BridgeTransport. onFrame carries one packet with its socket and sender.
 */
package com.elnotra.module.vpm.bridge;

import com.normetro.network.Socket;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

public interface BridgeListener {

    enum VideoCodec {H264, MPEG}

    public void onReady();

    public void onFrame(Socket socket, ByteBuffer packet, InetSocketAddress remote);

    public void onRtspUrl(String url);

    public void onParams(Properties params);

    public void onStatus(String status);

    public void onError(String message);

}
