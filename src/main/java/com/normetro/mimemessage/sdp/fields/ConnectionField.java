package com.normetro.mimemessage.sdp.fields;

/**
 * This is the parsed representation of the Connection (c=) field.
 */
public class ConnectionField extends SDPField {

  /**
   * This is the name of the field.
   */
  public static final String NAME = "c";

  /**
   * This is the network type, usually "IN" for internet.
   */
  private String m_nettype;

  /**
   * This is the IP type, usually "IP4".
   */
  private String m_addrtype;

  /**
   * Field is in the text format.
   */
  private String m_field;

  /**
   * This is the connection address.
   */
  private String m_addr;

  /**
   * Creates a new instance of ConnectionField.
   */
  public ConnectionField() {
    super(NAME);
    // Defaults are "IN" and "IP4", so only the address needs setting; the result is "IN IP4 "
    // followed by the address.
    m_addrtype = "IP4";
    m_nettype = "IN";
  }

  /**
   * This constructor will take a raw SDP field.
   *
   * @param field the unparsed SDP field
   */
  public ConnectionField(String field) {
    super(NAME);
    m_field = field;
    // The defaults are set here too, so the getters return IN and IP4 whatever the raw text says,
    // and getAddress returns null.
    m_addrtype = "IP4";
    m_nettype = "IN";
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
      fbuffer.append(m_nettype).append(" ");
      fbuffer.append(m_addrtype).append(" ");
      // An address never set is written by StringBuilder as the text null.
      fbuffer.append(m_addr);

      // Create a new buffer and return it; it is built anew on each call, so setter changes
      // made after an earlier encoding appear.
      field = fbuffer.toString();
    }

    return field;
  }

  /**
   * This returns the IP address
   *
   * @return the connection address
   */
  public String getAddress() {
    return m_addr;
  }

  /**
   * This returns the IP address type string
   *
   * @return the address type. Generally this is "IP4".
   */
  public String getAddressType() {
    return m_addrtype;
  }

  /**
   * This gets the network type string
   *
   * @return the type of NetType. Generally this is "IN".
   */
  public String getNetType() {
    return m_nettype;
  }

  /**
   * This sets the address
   *
   * @param addr the address
   */
  public void setAddress(String addr) {
    // make sure the field is not null
    if (addr == null) {
      throw new IllegalArgumentException("ConnectionField::setAddress: null addr");
    }

    m_addr = addr;
  }

  /**
   * This sets the address type string
   *
   * @param addrtype the type of IP address
   *   to be used
   */
  public void setAddressType(String addrtype) {
    // make sure the field is not null
    if (addrtype == null) {
      throw new IllegalArgumentException("ConnectionField::setAddressType: null addrtype");
    }

    m_addrtype = addrtype;
  }

  /**
   * This sets the net type string
   *
   * @param nettype the type of network
   *   to be used
   */
  public void setNetType(String nettype) {
    // make sure the field is not null
    if (nettype == null) {
      throw new IllegalArgumentException("ConnectionField::setNetType: null nettype");
    }

    m_nettype = nettype;
  }
}
