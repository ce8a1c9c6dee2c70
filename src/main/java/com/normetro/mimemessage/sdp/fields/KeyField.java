package com.normetro.mimemessage.sdp.fields;

/**
 * This is the parsed representation of the Key (k=) field.
 */
public class KeyField extends SDPField {
  /**
   * This is the name of the field.
   */
  public static final String NAME = "k";

  /**
   * This is the method used to encrypt the data.
   */
  private String m_method;

  /**
   * This is the actual encryption key.
   */
  private String m_key;

  /**
   * This is the URI when obtaining the key.
   */
  private String m_uri;

  /**
   * Field is in the text format.
   */
  private String m_field;


  /**
   * Creates a new instance of KeyField.
   */
  public KeyField() {
    super(NAME);
  }

  /**
   * This constructor will take a raw SDP field.
   *
   * @param field the unparsed SDP field
   */
  public KeyField(String field) {
    super(NAME);
    // Raw text is returned unchanged; values set later through the setters never appear in the
    // output.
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
      field = m_field;
    } else {
      StringBuilder fbuffer = new StringBuilder();
      // Method alone when no key is set, e.g. "prompt"; otherwise method, colon, then key.
      fbuffer.append(m_method);
      if (m_key != null) {
        fbuffer.append(":");

        // setMethod must be called before a key is encoded, since equals is called on the method.
        // Only "uri" puts the URI and a space before the key.
        if (m_method.equals("uri")) {
          fbuffer.append(m_uri).append(" ");
        }

        fbuffer.append(m_key);
      }
      // Create a new buffer and return it; it is built anew on each call, so setter changes
      // made after an earlier encoding appear.
      field = fbuffer.toString();
    }

    return field;
  }

  /**
   * The Key field is an encryption key.
   *
   * @return the key
   */
  public String getKey() {
   return m_key;
  }

  /**
   * The method indicates the mechanism to be used to obtain a usable
   * key by external means, or from the encoded key in the <key>.
   * Currently defined values are "clear", "base64", "uri" and
   * "prompt"
   *
   * @return the method
   */
  public String getMethod() {
    return m_method;
  }

  /**
   * This is method is required for the "uri" encoding method
   *
   * @return the URI to be used to acquire the encryption key.
   */
  public String getURI() {
   return m_uri;
  }

  /**
   * The Key field is an encryption key.
   *
   * @param key is the key to be used
   */
  public void setKey(String key) {
    // Null is accepted here, unlike the other setters; a null key leaves the colon out of the
    // encoding.
    m_key = key;
  }

  /**
   * The method indicates the mechanism to be used to obtain a usable
   * key by external means, or from the encoded key in the <key>.
   * Currently defined values are "clear", "base64", "uri" and
   * "prompt"
   *
   * @param method is the method
   */
  public void setMethod(String method) {
    // make sure there is data
    if (method == null) {
      throw new IllegalArgumentException("KeyField.setMethod: null method");
    }
    m_method = method;
  }

  /**
   * This is method is required for the "uri" encoding method
   *
   * @param uri the URI to be used to acquire the encryption key.
   */
  public void setURI(String uri) {
    // make sure there is data
    if (uri == null) {
      throw new IllegalArgumentException("KeyField.setURI: null URI");
    }
    m_uri = uri;
  }
}
