package com.normetro.mimemessage.sdp.fields;

/**
 * This is the parsed representation of the Attribute (a=) field.
 */
public class AttributeField extends SDPField {
  /**
   * This is the name of the field.
   */
  public static final String NAME = "a";

  /**
   * These are known attribute values
   */
  public static final String ATTR_RTPMAP = "rtpmap";
  public static final String ATTR_FMTP = "fmtp";
  public static final String ATTR_PTIME = "ptime";
  public static final String ATTR_TYPE = "type";
  public static final String ATTR_CONTROL = "control";
  public static final String ATTR_SENDRECV = "sendrecv";
  public static final String ATTR_SENDONLY = "sendonly";
  public static final String ATTR_RECVONLY = "recvonly";
  public static final String ATTR_X_FRAMERATE = "x-framerate";
  public static final String ATTR_FRAMERATE = "framerate";
  public static final String ATTR_RECVSSRC = "recvssrc";

  /**
   * Field is in the text format.
   */
  private String m_field;

  /**
   * This is the unparsed attribute value.
   */
  private String m_attrValue;

  /**
   * This is the attribute field.
   */
  private String m_attrField;

  /**
   * This is the parsed attribute value.
   */
  private AttrValue m_attrParsedValue;


  /**
   * Creates a new instance of AttributeField.
   */
  public AttributeField() {
    // No raw text: encodeBody builds the line from parts, so setAttributeField must be called
    // first or StringBuilder writes the text null as the name.
    super (NAME);
  }

  /**
   * This constructor will take a raw SDP field.
   *
   * @param field the unparsed SDP field
   */
  public AttributeField(String field) {
    super (NAME);
    // Raw text is returned unchanged by encodeBody; values set later through the setters never
    // appear in the output.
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
      fbuffer.append(m_attrField);

      // if there is unparsed data, use it
      if (m_attrValue != null) {
        // The unparsed value wins when both values are set; with neither, the output is the name
        // alone, e.g. "sendrecv".
        fbuffer.append(":").append(m_attrValue);
      } else if (m_attrParsedValue != null) {
        fbuffer.append(":").append(m_attrParsedValue.encode());
      }

      // Create a new buffer and return it; it is built anew on each call, so setter changes
      // made after an earlier encoding appear.
      field = fbuffer.toString();
    }

    return field;
  }

  /**
   * This returns the attribute field
   *
   * @return the attribute field
   */
  public String getAttributeField() {
    return m_attrField;
  }

  /**
   * This returns the attribute value
   *
   * @return the unparsed attribute value
   */
  public String getAttributeValue() {
    return m_attrValue;
  }

  /**
   * This returns the attribute value
   *
   * @return the parsed attribute value
   */
  public AttrValue getParsedAttributeValue() {
    return m_attrParsedValue;
  }

  /**
   * This sets the attribute field
   *
   * @param attrField the attribute field
   */
  public void setAttributeField(String attrField) {
    // make sure the field is not null
    if (attrField == null) {
      throw new IllegalArgumentException("AttributeField::setAttributeField: null attrField");
    }
    m_attrField = attrField;
  }

  /**
   * This sets the attribute data
   *
   * @param attrValue the attribute data
   */
  public void setAttributeValue(String attrValue) {
    // make sure the value is not null
    if (attrValue == null) {
      // Null is rejected, so a value once set cannot be cleared; encodeBody takes a null value to
      // mean no colon.
      throw new IllegalArgumentException("AttributeField::setAttributeValue: null attrValue");
    }

    m_attrValue = attrValue;
  }

  /**
   * This sets the parsed attribute value
   *
   * @param attrValue the attribute value
   */
  public void setParsedAttributeValue(AttrValue attrValue) {
    // make sure the value is not null
    if (attrValue == null) {
      throw new IllegalArgumentException("AttributeField::setParsedAttributeValue: null attrValue");
    }
    m_attrParsedValue = attrValue;
  }

  /**
   * This class represents a single attribute value. All attribute
   * values sub class from this class.
   */
  public abstract class AttrValue {
     /**
      * Returns a string encoded version of this object.
      *
      * @result the text encoding
      */
    public abstract String encode();
  }

  /**
   * This class represents the attribute value for the RTPMAP
   * attribute.
   */
  public class AttrValueRTPMap extends AttrValue {
    /**
     * This is the media payload type.
     */
    private int m_payloadType;

    /**
     * This is the codec name.
     */
    private String m_codec;

    /**
     * This is the clock rate of the codec.
     */
    private int m_clockRate;

    /**
     * This is the codec parameter. This is
     * an optional value and may be null.
     */
    private String m_parameters;

    /**
     * Creates a new instance of AttrValueRTPMap.
     *
     * @param payloadType the type of payload
     * @param codec the codec to use
     * @param clockRate the clock rate of the codec
     * @param parameters the codec parameters
     */
    public AttrValueRTPMap(int payloadType, String codec, int clockRate, String parameters) {
      // Inner, not static: a value is created through an enclosing AttributeField, e.g. field.new
      // AttrValueRTPMap(0, "PCMU", 8000, null).
      m_payloadType = payloadType;
      m_codec = codec;
      m_clockRate = clockRate;
      m_parameters = parameters;
    }

    /**
     * Returns a string encoded version of this object.
     *
     * @result the text encoding
     */
    @Override
    public String encode() {
      // Payload 0, codec "PCMU", clock 8000 and no parameters give "0 PCMU/8000"; parameters "2"
      // add "/2".
      StringBuilder buffer = new StringBuilder();

      // format the string
      buffer.append(Integer.toString(m_payloadType)).append(" ");
      buffer.append(m_codec).append("/").append(Integer.toString(m_clockRate));

      // only add if non-null
      if (m_parameters != null) {
        buffer.append("/").append(m_parameters);
      }

      return buffer.toString();
    }

    /**
     * Returns the clock rate
     *
     * @return the clock rate of the codec
     */
    public int getClockRate() {
      return m_clockRate;
    }

    /**
     * Returns the codec
     *
     * @return the codec to use
     */
    public String getCodec() {
      return m_codec;
    }

    /**
     * Returns the codec parameters
     *
     * @return the parameters or null if there are none.
     */
    public String getParameters() {
      return m_parameters;
    }

    /**
     * Returns the payload type
     *
     * @return the payload type
     */
    public int getPayloadType() {
      return m_payloadType;
    }
  }

   /**
   * This class represents the attribute value for the FMTP
   * attribute.
   */
  public class AttrValueFMTP extends AttrValue {
    /**
     * This is the media format.
     */
    private int m_format;

    /**
     * This is the codec parameters.
     */
    private String m_parameters;

    /**
     * Creates a new instance of AttrValueFMTP
     *
     * @param format the media format
     * @param parameters the codec parameters
     */
    public AttrValueFMTP(int format, String parameters) {
      // Parameters are kept as one string with no further parsing.
      m_format = format;
      m_parameters = parameters;
    }

    /**
     * Returns a string encoded version of this object.
     *
     * @result the text encoding of the codec parameters
     */
    @Override
    public String encode() {
      // Format and parameters are joined by one space, e.g. 101 and "0-15" give "101 0-15"; null
      // parameters print as "null".
      StringBuilder buffer = new StringBuilder();

      // format the string
      buffer.append(Integer.toString(m_format)).append(" ").append(m_parameters);

      return buffer.toString();
    }

    /**
     * Returns the format
     *
     * @return the format of the codec
     */
    public int getFormat() {
      return m_format;
    }

    /**
     * Returns the parameters
     *
     * @return the codec parameters
     */
    public String getParameters() {
      return m_parameters;
    }
  }

  /**
   * This class represents an EXTENSION attribute value.
   */
  public class AttrValueExtension extends AttrValue {
    /**
     * This is the extension value.
     */
    private String m_attrValue;

    /**
     * Creates a new instance of AttrValueExtension.
     *
     * @param value the value of this attribute
     */
    public AttrValueExtension(String value) {
      m_attrValue = value;
    }

    /**
     * Returns a string encoded version of this object.
     *
     * @result the text encoding
     */
    @Override
    public String encode() {
      // Returned exactly as given to the constructor, null included.
      return m_attrValue;
    }

    /**
     * Returns value string
     *
     * @return the parameter's value
     */
    public String getValue() {
      return m_attrValue;
    }
  }

  /**
   * This class represents the attribute value for the type
   * attribute.
   */
  public class AttrValueType extends AttrValue {
    /**
     * This is the type of the attribute.
     */
    private String m_type;

    /**
     * Creates a new instance of AttrValueType.
     *
     * @param type the type of the attribute
     */
    public AttrValueType(String type) {
      m_type = type;
    }

    /**
     * Returns a string encoded version of this object.
     *
     * @result the text encoding
     */
    @Override
    public String encode() {
      return m_type;
    }

    /**
     * Returns the type.
     *
     * @return the type field
     */
    public String getType() {
      return m_type;
    }
  }

  /**
   * This class represents the attribute value for the ptime
   * attribute.
   */
  public class AttrValuePTime extends AttrValue {
    /**
     * This is the ptime value
     */
    private int m_ptime;

    /**
     * Creates a new instance of AttrValuePTime
     *
     * @param ptime the ptime
     */
    public AttrValuePTime(int ptime) {
      m_ptime = ptime;
    }

    /**
     * Returns a string encoded version of this object.
     *
     * @result the text encoding
     */
    @Override
    public String encode() {
      // Plain decimal, e.g. 20 gives "20".
      return Integer.toString(m_ptime);
    }

    /**
     * Returns the ptime.
     *
     * @return the ptime value
     */
    public int getPTime() {
      return m_ptime;
    }
  }

  /**
   * This class represents the attribute value for the sendonly
   * attribute.
   */
  public class AttrValueSendOnly extends AttrValue {
    /**
     * Returns a string encoded version of this object.
     *
     * @result the text encoding
     */
    @Override
    public String encode() {
      // No value text; the attribute name alone carries the meaning.
      return "";
    }
  }

  /**
   * This class represents the attribute value for the recvonly
   * attribute.
   */
  public class AttrValueRecvOnly extends AttrValue {
    /**
     * Returns a string encoded version of this object.
     *
     * @result the text encoding
     */
    @Override
    public String encode() {
      return "";
    }
  }

  /**
   * This class represents the attribute value for the sendrecv
   * attribute.
   */
  public class AttrValueSendRecv extends AttrValue {
    /**
     * Returns a string encoded version of this object.
     *
     * @result the text encoding
     */
    @Override
    public String encode() {
      return "";
    }
  }

  /**
   * This class represents the RecvSSRC value.
   */
  public class AttrValueRecvSSRC extends AttrValue {
    /**
     * Kept as a signed int, but encode() prints it as unsigned hexadecimal.
     */
    private int m_ssrc;

    /**
     * Creates a new instance of AttrValueRecvSSRC
     *
     * @param ssrc the SSRC
     */
    public AttrValueRecvSSRC(int ssrc) {
      m_ssrc = ssrc;
    }

    /**
     * Returns a string encoded version of this object.
     *
     * @result the text encoding
     */
    @Override
    public String encode() {
      // Unsigned lowercase hex without leading zeros, e.g. 255 gives "ff" and -1 gives "ffffffff".
      return Integer.toHexString(m_ssrc);
    }

    /**
     * Retrieves the SSRC.
     *
     * @result the SSRC
     */
    public int getSSRC() {
      return m_ssrc;
    }
  }
}
