package com.normetro.mimemessage.sdp.fields;

/**
 * This class is used to handle the SDP version field.
 */
public class VersionField extends SDPField
{
	/** Name of this field */
	public static final String NAME = "v";
	
	/**
	 * Version is currently zero.
	 */
	private int m_version;

	public VersionField() {
		super(NAME);
		m_version = 0;
	}

	public VersionField(String value) {
		super(NAME);
		// Non-numeric text throws NumberFormatException. Any number is accepted here, unlike
		// setVersion, which only allows 0.
		m_version = Integer.parseInt(value);
	}

	protected String encodeBody() {
		// The default is 0, so a new field encodes as "0".
		return Integer.toString(m_version);
	}

	/**
	 * Return my SDP version.
	 * 
	 * @return Integer representing the SDP version.
	 */
	public int getVersion() {
	    return m_version;
	}
	
	/**
	 * Set my version field. Version is always zero.
	 * 
	 * @param version
	 *            Version field
	 */
	public void setVersion(int version) {
	    if (version != 0)
	        throw new IllegalArgumentException("VersionField::setVersion: "
	                + "invaild version: " + version);
	    m_version = version;
	}
}
