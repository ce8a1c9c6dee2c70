package com.normetro.rtsp.header.impl;

import com.normetro.http.header.impl.HeaderList;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.TransportHeader;

/**
 * The transport specs of a Transport header, in the order of preference the client gave.
 */
public class TransportHeaderList extends HeaderList<TransportHeader> implements Header {
}
