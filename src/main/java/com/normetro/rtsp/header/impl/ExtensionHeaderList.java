/*
 * A list of extension headers that can itself be used wherever a single RTSP Header is expected.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.http.header.impl.HeaderList;
import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.Header;

public class ExtensionHeaderList extends HeaderList<ExtensionHeader> implements Header {
}
