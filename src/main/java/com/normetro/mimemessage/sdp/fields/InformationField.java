package com.normetro.mimemessage.sdp.fields;

/**
 * This is the parsed representation of the Information (i=) field.
 */
public class InformationField extends SDPField {

  /**
   * This is the name of the field.
   */
  public static final String NAME = "i";

  /**
   * Field is in the text format.
   */
  private String m_information;


  /**
   * Creates a new instance of InformationField.
   */
  public InformationField() {
    super(NAME);
  }

   /**
   * Creates a new instance of InformationField.
   */
  public InformationField(String information) {
    super(NAME);
    // Unlike setInformation, this constructor accepts null.
    m_information = information;
  }

  /**
   * This method returns the field as it appears
   * in the SDP message.
   *
   * @return a formatted SDP field.
   */
  @Override
  protected String encodeBody() {
    // Text is returned exactly as stored, with no formatting; null if never set.
    return m_information;
  }

  /**
   * This returns the information about this connection
   *
   * @return the information field
   */
  public String getInformation() {
    return m_information;
  }

  /**
   * This sets the information about this connection
   *
   * @param information the information
   */
  public void setInformation(String information) {
    // make sure there is data
    if (information == null) {
      throw new IllegalArgumentException("InformationField::setInformation: null information");
    }

    m_information = information;
  }
}
