/*
 * Keeps the body as raw text: parse does nothing and encode returns it unchanged.
 */
package com.normetro.mimemessage;

public class TextMessage extends MIMEMessage {
  public TextMessage(String message) {
    super(message);
  }

  public String encode() {
    return m_message;
  }

  protected void parse() {
  }
}
