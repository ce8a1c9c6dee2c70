/*
 * Typed HeaderList of extension headers; HeaderParser wraps every header line other than
 * Content-Length in one.
 */
package com.normetro.http.header.impl;

import com.normetro.http.header.ExtensionHeader;

public class ExtensionHeaderList extends HeaderList<ExtensionHeader> {
}
