package com.normetro.mimemessage.sdp.fields;

/**
 * This is the parsed representation of the Extension SDP field.
 */
public class ExtensionField extends SDPField {
  /**
   * Value of the field.
   */
  private String m_value;

  /**
   * Creates a new instance of ExtensionField.
   *
   * @param name The name of the extension.
   */
  public ExtensionField(String name) {
    super (name);
  }

  /**
   * This method returns the field as it appears
   * in the SDP message.
   *
   * @return a formatted SDP field.
   */
  @Override
  protected String encodeBody() {
    /*
     * Convert this into a value.
     */
    if (m_value == null) {
      String tmp;

      try {
        // With no value set, the value is taken from the full encoding; if encoding throws, null
        // is returned.
        tmp = encode();
      }
      catch (Exception ex) {
        return null;
      }
      StringBuilder buf = new StringBuilder(tmp);

      // Drops everything up to and including the first '=', then trims, e.g. "x= abc " gives
      // "abc".
      while (buf.length() > 0 &&
              buf.charAt(0) != '=') {
                buf.deleteCharAt(0);
      }

      buf.deleteCharAt(0);
      m_value = buf.toString().trim();
    }
    return m_value;
  }

  /**
   * This sets the value of this extension.
   *
   * @param value this is the value of the field
   */
  public void setValue(String value) {
    // make sure the field is not null
    if (value == null) {
      throw new IllegalArgumentException("ExtensionField::setValue: null value");
    }
    m_value = value;
  }
}
