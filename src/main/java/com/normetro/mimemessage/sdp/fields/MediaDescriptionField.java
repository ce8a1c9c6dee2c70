package com.normetro.mimemessage.sdp.fields;

import java.util.LinkedList;
import java.util.List;

/**
 * This is the parsed representation of the Media Description field.
 */
public class MediaDescriptionField extends SDPField {
  /**
   * This is the name of the field.
   */
  public static final String NAME = "m";

  /**
   * This is the media name.
   */
  private String m_media;

  /**
   * The port
   */
  private int m_port;

  /**
   * This is the port count.
   */
  private int m_portCount;

  /**
   * This is the name of the transport protocol
   */
  private String m_protocol;

  /**
   * Thie is list of format descriptions.
   */
  private List<String> m_fmt;

  /**
   * Field is in the text format.
   */
  private String m_field;

  /**
   * Creates a new instance of MediaDescriptionField.
   */
  public MediaDescriptionField() {
    super(NAME);
    // Defaults are one port, "RTP/AVP", "audio" and no formats; the port is 0 until set, so a
    // fresh field encodes as "audio 0 RTP/AVP".
    m_portCount = 1;
    m_protocol = "RTP/AVP";
    m_media = "audio";
    m_fmt = new LinkedList<String>();
  }

  /**
   * This constructor will take a raw SDP field.
   *
   * @param field the unparsed SDP field
   */
  public MediaDescriptionField(String field) {
    super(NAME);
    // The defaults are set here too, so the getters return them whatever the raw text says.
    m_field = field;
    m_portCount = 1;
    m_protocol = "RTP/AVP";
    m_media = "audio";
    m_fmt = new LinkedList<String>();
  }

  /**
   * This adds an integer format description
   *
   * @param value the format to add
   */
  public void addFormat(int value) {
    // Stored as a decimal string in the same list as string formats, e.g. 8 becomes "8".
    m_fmt.add("" + value);
  }

  /**
   * This adds an format description
   *
   * @param f the format to add
   */
  public void addFormat(String f) {
    // make sure the value is not null
    if (f == null) {
      throw new IllegalArgumentException("MediaDescriptionField::addFormat: null format");
    }
    m_fmt.add(f);
  }

  /**
   * This method returns the field as it appears
   * in the SDP message.
   *
   * @return a formatted SDP field.
   */
  @Override
  protected String encodeBody() {
    String field;

    // If there is a string representation,
    // just use it!
    if (m_field != null) {
      // Only raw text given to the constructor is kept here.
      field = m_field;
    } else {
      StringBuilder fbuffer = new StringBuilder();
      fbuffer.append(m_media).append(" ");
      fbuffer.append(Integer.toString(m_port));
      // Count shown only when above 1, e.g. port 49170 with count 2 gives "49170/2"; a count of 0
      // or 1 is left out.
      if (m_portCount > 1) {
        fbuffer.append('/').append(Integer.toString(m_portCount));
      }
      fbuffer.append(" ");
      fbuffer.append(m_protocol);

      // Go through each one
      for (String ff : m_fmt) {
        // Each format is written after one space, in insertion order, e.g. formats 0 and 8 give
        // "audio 49170 RTP/AVP 0 8".
        fbuffer.append(" ");
        fbuffer.append(ff);
      }

      // Create a new buffer and return it; it is built anew on each call, so setter changes
      // made after an earlier encoding appear.
      field = fbuffer.toString();
    }

    return field;
  }

  /**
   * This returns a single format
   *
   * @param idx the format index to return
   */
  public String getFormat(int idx) {
    // make sure it is a valid index
    if (idx >= m_fmt.size()) {
      throw new IllegalArgumentException("MediaDescriptionField::getFormat: invalid index :" +
                idx + " size: " + m_fmt.size());
    }

    // Only the upper bound is checked above; a negative index reaches List.get, which throws
    // IndexOutOfBoundsException.
    return m_fmt.get(idx);
  }

  /**
   * Retrieve the format count
   *
   * @return the number of formats
   */
  public int getFormatCount() {
    return m_fmt.size();
  }

  /**
   * This returns the list of formats
   *
   * @return the list of formats
   */
  public List<String> getFormats() {
    // The field's own list is returned, so changes made through it change this field's formats.
    return m_fmt;
  }

  /**
   * This is the name of the media
   *
   * @return the media
   */
  public String getMedia() {
    return m_media;
  }

  /**
   * Retrieve the port number
   *
   * @return the port number
   */
  public int getPort() {
    return m_port;
  }

  /**
   * Retrieve the number of ports used.
   *
   * @return the number of ports used
   */
  public int getPortCount() {
    return m_portCount;
  }

  /**
   * This returns the protocol
   *
   * @return the protocol
   */
  public String getProtocol() {
    return m_protocol;
  }

  /**
   * This is the name of the media
   *
   * @param media the media
   */
  public void setMedia(String media) {
    // make sure there is data
    if (media == null) {
      throw new IllegalArgumentException("MediaDescriptionField::setMedia: null media");
    }
    m_media = media;
  }

  /**
   * Set the port number
   *
   * @param port the port number
   */
  public void setPort(int port) {
    // Make sure there is data
    if (port < 0) {
      throw new IllegalArgumentException("MediaDescriptionField::setPort: negative port: " + port);
    }
    // Zero is accepted; only negative ports are rejected.
    m_port = port;
  }

  /**
   * Set the number of ports used.
   *
   * @param count the number of ports used
   */
  public void setPortCount(int count) {
    // make sure there is data
    if (count < 0) {
      throw new IllegalArgumentException("MediaDescriptionField::setPortCount: negative port count: " + count);
    }

    // Zero is accepted, and encodeBody leaves any count below 2 out of the output.
    m_portCount = count;
  }

  /**
   * This sets the protocol
   *
   * @param protocol the protocol
   */
  public void setProtocol(String protocol) {
    // make sure there is data
    if (protocol == null) {
      throw new IllegalArgumentException("MediaDescriptionField::setProtocol: null protocol");
    }
    m_protocol = protocol;
  }
}
