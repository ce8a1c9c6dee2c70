/*
 * Holds a Locale set after construction; setContentLanguage must come before encode, which writes
 * only the language code.
 */
package com.normetro.mimemessage.entityheaders;

import java.util.Locale;

public class ContentLanguageEntityHeader implements EntityHeader {
  private Locale m_language;

  public void setContentLanguage(Locale language) {
    m_language = language;
  }

  public String encode() {
    return "Content-Language: " + m_language.getLanguage() + "\r\n";
  }
}
