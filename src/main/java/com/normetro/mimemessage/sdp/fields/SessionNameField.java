package com.normetro.mimemessage.sdp.fields;

/**
 * This class contains the session name SDP field.
 */
public class SessionNameField extends SDPField
{
	/** Name of this field */
	public static final String NAME = "s";

	/**
	 * The SDP session name.
	 */
    private String m_sessionName;

    public SessionNameField() {
		super(NAME);
	}
	
	/**
	 * Unlike setSessionName, this constructor accepts null, and encodeBody then returns null.
	 */
	public SessionNameField(String sessionName) { 
		super(NAME);
		m_sessionName = sessionName;
	}

	/**
	 * Returns the name unchanged, or null if none was given.
	 */
	protected String encodeBody() {
		return m_sessionName;
	}

	/**
	 * Get the SDP session name.
	 */
	public String getSessionName() {
	    return m_sessionName;
	}
	
	/**
	 * Set the SDP session name.
	 * 
	 * @param sessionName
	 *            New SDP session name.
	 */
	public void setSessionName(String sessionName) {
	    if (sessionName == null)
	        throw new IllegalArgumentException(
	                "SessionNameField::setSessionName: " + "null name");
	    m_sessionName = sessionName;
	}
}
