/*
 * Holds an SDP body in three groups: generic fields, session-level fields, and media descriptions.
 * Each media description starts with an "m" line and holds the lines after it. parse fills the
 * groups from text through prepareHeaders and SDPField.parseField, and encode writes them back in
 * that order. The public constructor starts with empty lists for building a message by hand; the
 * parsing constructor leaves the lists null until parse creates them.
 */
package com.normetro.mimemessage;

import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SDPMessage extends MIMEMessage {
  private List<SDPField> m_genericFields;

  private List<SDPField> m_sessionLevelFields;

  private List<MediaDescription> m_mediaDescriptions;

  /**
   * Starts with empty lists, so the add methods and encode work right away.
   */
  public SDPMessage() {
    m_genericFields = new LinkedList<SDPField>();
    m_sessionLevelFields = new LinkedList<SDPField>();
    m_mediaDescriptions = new ArrayList<MediaDescription>();
  }

  /**
   * The field lists stay null until parse creates them.
   */
  protected SDPMessage(String message) {
    super(message);
  }

  public void addGenericField(SDPField field) {
    m_genericFields.add(field);
  }

  public void addGenericFields(List<SDPField> fields) {
    for (SDPField pe : fields)
      m_genericFields.add(pe);
  }

  /**
   * Creates the list on first use if it is absent.
   */
  public void addMediaDescription(MediaDescription md) {
    if (m_mediaDescriptions == null)
      m_mediaDescriptions = new LinkedList<MediaDescription>();
    m_mediaDescriptions.add(md);
  }

  public void addMediaDescriptions(List<MediaDescription> fields) {
    if (m_mediaDescriptions == null)
      m_mediaDescriptions = new LinkedList<MediaDescription>();
    for (MediaDescription pe : fields)
      m_mediaDescriptions.add(pe);
  }

  public void addSessionLevelField(SDPField field) {
    if (m_sessionLevelFields == null)
      m_sessionLevelFields = new LinkedList<SDPField>();
    m_sessionLevelFields.add(field);
  }

  public void addSessionLevelFields(List<SDPField> fields) {
    if (m_sessionLevelFields == null)
      m_sessionLevelFields = new LinkedList<SDPField>();
    for (SDPField pe : fields)
      m_sessionLevelFields.add(pe);
  }

  /**
   * Gives "" while generic fields or media descriptions are null. Session-level fields always
   * follow all generic fields, so added fields "v=", "s=" (generic) and "a=" (session) encode as
   * v, s, a whatever order they were added in.
   */
  public String encode() {
    String retval = "";
    if (!(m_genericFields == null || m_mediaDescriptions == null)) {
      StringBuilder encodedMessage = new StringBuilder();
      Iterator<SDPField> sdpFieldIterator = m_genericFields.iterator();
      SDPField eachField;
      while (sdpFieldIterator.hasNext()) {
        eachField = sdpFieldIterator.next();
        encodedMessage.append(eachField.encode());
      }
      if (m_sessionLevelFields != null) {
        for (SDPField pe : m_sessionLevelFields)
          encodedMessage.append(pe.encode());
      }

      if (m_mediaDescriptions != null) {
        Iterator<MediaDescription> mdIterator = m_mediaDescriptions.iterator();
        while (mdIterator.hasNext()) {
          MediaDescription md = mdIterator.next();
          encodedMessage.append(md.encode());
        }
      }
      retval = encodedMessage.toString();
    }
    return retval;
  }

  /**
   * Returns the first generic field whose name matches exactly, with case counting, or null if
   * none does.
   */
  public SDPField getGenericField(String name) {
    Iterator<SDPField> eIterator = m_genericFields.iterator();
    SDPField se;
    while (eIterator.hasNext()) {
      se = eIterator.next();
      if (se.getName().equals(name))
        return se;
    }
    return null;
  }

  public List<MediaDescription> getMediaDescriptions() {
    return m_mediaDescriptions;
  }

  public List<SDPField> getSessionLevelFields() {
    return m_sessionLevelFields;
  }

  protected void parse() throws ParseException {
    // Folding from prepareHeaders applies here too, so a line that starts with space or tab joins
    // the line before it.
    List<String> allCRLFLines = prepareHeaders(m_message);
    if (allCRLFLines != null) {
      // Text with fewer than five lines is rejected before any field is parsed.
      if (allCRLFLines.size() < 5)
        throw new ParseException(
            "SDPMessage:: parse: Insufficient number of fields: "
                + allCRLFLines.size(), 0);
      m_genericFields = new LinkedList<SDPField>();
      m_sessionLevelFields = new LinkedList<SDPField>();
      m_mediaDescriptions = new ArrayList<MediaDescription>();
      // Before the first "m" line, a, b, i, c and k lines after the time line go to the session
      // level, and every other line goes to the generic fields, so encode keeps the input order
      // (i, c and b come before "t" in RFC 4566).
      for (String eachHeader : allCRLFLines) {
        SDPField pa = SDPField.parseField(eachHeader);
        // The session-level test below checks only lines already read, so an "a" line that comes
        // before the "t" line lands in the generic fields.
        String name = pa.getName();

        if (name.equals("m")) {
          // need to create a new MediaDescription and include
          // this line
          MediaDescription md = new MediaDescription();
          // Each "m" line opens a new media description, and every later line, whatever its name,
          // joins the most recent one.
          md.addField(pa);
          m_mediaDescriptions.add(md);
        } else if (m_mediaDescriptions.size() == 0) {
          // is it part of the session level description
          if ((name.equals("a") || name.equals("b") || name.equals("i")
              || name.equals("c") || name.equals("k")) && getGenericField("t") != null)
            m_sessionLevelFields.add(pa);
          else
            m_genericFields.add(pa);
        } else
          m_mediaDescriptions
              .get(m_mediaDescriptions.size() - 1).addField(pa);
      }
      // Text with no "m" line is rejected, but only after all its lines have been parsed.
      if (m_mediaDescriptions.size() == 0)
        throw new ParseException(
            "SDPMessage::createMediaDescriptions: No media description found",
            0);
    }
  }

  /**
   * Keeps its fields in the order added; when built by parse, the first field is the "m" line.
   */
  public static class MediaDescription {
    private List<SDPField> m_mediaFields = new LinkedList<SDPField>();

    public void addField(SDPField field) {
      m_mediaFields.add(field);
    }

    public void addFields(List<SDPField> fields) {
      for (SDPField pe : fields)
        m_mediaFields.add(pe);
    }

    public String encode() {
      StringBuilder encodedMessage = new StringBuilder();
      for (SDPField pe : m_mediaFields)
        encodedMessage.append(pe.encode());
      return encodedMessage.toString();
    }

    /**
     * Returns a new list of every field with the given name, in order, or an empty list when none
     * match.
     */
    public List<SDPField> getFields(String name) {
      List<SDPField> fields = new LinkedList<SDPField>();
      for (SDPField pe : m_mediaFields) {
        if (pe.getName().equals(name))
          fields.add(pe);
      }
      return fields;
    }
  }
}
