package com.normetro.mimemessage.sdp.fields;

/**
 * This is the parsed representation of the Bandwidth (b=) field.
 */
public class BandwidthField extends SDPField {

  /**
   * This is the name of the field.
   */
  public static final String NAME = "b";

  /**
   * This is the type of the bandwidth.
   */
  private String m_bwType;

  /**
   * This is the numeric value of the bandwidth.
   */
  private int m_bandwidth;

  /**
   * Field is in the text format.
   */
  private String m_field;


  /**
   * Creates a new instance of BandwidthField.
   */
  public BandwidthField() {
    super(NAME);
    // Type defaults to "AS" and bandwidth to 0, so a fresh field encodes as "AS:0".
    m_bwType = "AS";
  }

  /**
   * This constructor will take a raw SDP field.
   *
   * @param field the unparsed SDP field
   */
  public BandwidthField(String field) {
    super(NAME);
    // Raw text is returned unchanged; the type stays null here until setType is called.
    m_field = field;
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
      // Type, colon, decimal amount, e.g. "AS" and 128 give "AS:128".
      fbuffer.append(m_bwType).append(":").append(Integer.toString(m_bandwidth));

      // Create a new buffer and return it; it is built anew on each call, so setter changes
      // made after an earlier encoding appear.
      field = fbuffer.toString();
    }

    return field;
  }

  /**
   * This returns the bandwidth amount
   *
   * @return the amount of bandwidth
   */
  public int getBandwidth() {
    return m_bandwidth;
  }

  /**
   * This returns the bandwidth type
   *
   * @return the type of bandwidth
   */
  public String getType() {
    return m_bwType;
  }

  /**
   * This sets the bandwidth value
   *
   * @param bandwidth the amount of bandwidth
   */
  public void setBandwidth(int bandwidth) {
    // make sure there is data
    if (bandwidth < 0) {
      // Zero is allowed; only negative amounts are rejected.
      throw new IllegalArgumentException("BandwidthField::setBandwidth: negative bandwidth: " + bandwidth);
    }
    m_bandwidth = bandwidth;
  }

  /**
   * This sets the bandwidth type
   *
   * @param bwType the bandwidth typs
   */
  public void setType(String bwType) {
    // make sure there is data
    if (bwType == null) {
      throw new IllegalArgumentException("BandwidthField::setType: null type");
    }

    m_bwType = bwType;
  }
}
