package com.normetro.mimemessage.sdp.fields;

/**
 * This class is used to handle the SDP origin field.
 */
public class OriginField extends SDPField
{
	/** Name of this field */
	public static final String NAME = "o";
	
	/**
	 * IP4 or IP6.
	 */
    private String m_addrtype = "IP4";
    
    /**
     * IN
     */
    private String m_nettype = "IN";
    
    /**
     * address
     */
    private String m_addr;
    
    private long m_sessionId;
    
    private long m_sessionVersion;
    
    /**
     * Holds the whole body given as raw text. When it is set, encodeBody returns it unchanged
     * instead of building it from the other fields.
     */
    private String m_origin;
    
    /**
     * Owner of the session
     */
    private String m_username;
	
    public OriginField() {
		super(NAME);
	}
    
    /**
     * The text is kept as given and used as the encoded body; the individual fields stay at their
     * defaults.
     */
    public OriginField(String value) {
		super(NAME);
		m_origin = value;
	}

	protected String encodeBody() {
		if (m_origin != null)
			return m_origin;
        StringBuilder buf = new StringBuilder();
        // A username that was never set is written as "-".
        if (m_username != null)
        	buf.append(m_username).append(" ");
        else
        	buf.append("-").append(" ");
        buf.append(Long.toString(m_sessionId)).append(" ");
        buf.append(Long.toString(m_sessionVersion)).append(" ");
        buf.append(m_nettype).append(" ");
        buf.append(m_addrtype).append(" ");
        buf.append(m_addr);
        // Built anew on each call, so setter changes made after an earlier encoding appear.
        return buf.toString();
	}
	
	/**
	 * Get the SDP origin address.
	 */
	public String getAddress() {
	    return m_addr;
	}
	
	/**
	 * Get the SDP origin address type.
	 */
	public String getAddressType() {
	    return m_addrtype;
	}
	
	/**
	 * Get the SDP origin net type.
	 */
	public String getNetType() {
	    return m_nettype;
	}
	
	/**
	 * Get the SDP origin session id.
	 */
	public long getSessionId() {
	    return m_sessionId;
	}
	
	/**
	 * Get the SDP origin session version.
	 */
	public long getSessionVersion() {
	    return m_sessionVersion;
	}
	
	/**
	 * Get the SDP origin user name.
	 */
	public String getUsername() {
	    return m_username;
	}
	
	/**
	 * Set the SDP origin address.
	 * 
	 * @param addr
	 *            The SDP origin address.
	 */
	public void setAddress(String addr) {
	    if (addr == null)
	        throw new IllegalArgumentException("OriginField::setAddress: " +
	                "null addr");
	    m_addr = addr;
	}
	
	/**
	 * Set the SDP origin address type. This is either IP4 or IP6 (typically).
	 * 
	 * @param addrtype
	 *            Address type.
	 */
	public void setAddressType(String addrtype) {
	    if (addrtype == null)
	        throw new IllegalArgumentException(
	                "OriginField::setAddressType: " + "null addrtype");
	    m_addrtype = addrtype;
	}
	
	/**
	 * Set the network type for the origin. This should be "IN".
	 * 
	 * @param nettype
	 *            Net type
	 */
	public void setNetType(String nettype) {
	    if (nettype == null)
	        throw new IllegalArgumentException("OriginField::setNetType: " +
	                "null nettype");
	    m_nettype = nettype;
	}
	
	/**
	 * Set the SDP origin session id.
	 * 
	 * @param id
	 *            The session identifier.
	 */
	public void setSessionId(long id) {
	    // Zero is allowed and only negative values are rejected, so the encoded number never
	    // carries a minus sign.
	    if (id < 0)
	        throw new IllegalArgumentException("OriginField::setSessionId: " +
	                "negative session id: " + id);
	    m_sessionId = id;
	}
	
	/**
	 * Set the SDP origin session version.
	 * 
	 * @param version
	 *            Session version.
	 */
	public void setSessionVersion(long version) {
	    if (version < 0)
	        throw new IllegalArgumentException(
	                "OriginField::setSessionVersion: " +
	                "negative session id: " + version);
	    m_sessionVersion = version;
	}
	
	/**
	 * Set the SDP origin user
	 * 
	 * @param user
	 *            SDP origin user
	 */
	public void setUsername(String user) {
		if (user == null)
	        throw new IllegalArgumentException(
	                "OriginField::setUsername: " +
	                "null username");
	    m_username = user;
	}
	
}
