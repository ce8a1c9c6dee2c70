/*
 * Gives entity headers a ';'-separated parameter list, which subclasses append to their value with
 * encodeParameters().
 */
package com.normetro.mimemessage.entityheaders;

import com.normetro.http.util.NameValueList;

/**
 * An entity header whose value is followed by "; name=value" parameters.
 */
public abstract class ParametersEntityHeader implements EntityHeader {
  private NameValueList m_parameters = new NameValueList("", ";");

  public NameValueList getParameters() {
    return m_parameters;
  }

  public void removeParameters() {
    // Replaces the list rather than clearing it, so a list fetched earlier through getParameters
    // is no longer the header's.
    m_parameters = new NameValueList("", ";");
  }

  protected String encodeParameters() {
    // An empty list adds nothing, so no bare ';' is written.
    return m_parameters.isEmpty() ? "" : ";" + m_parameters.encode();
  }
}
