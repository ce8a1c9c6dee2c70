package com.normetro.mimemessage.sdp.fields;

/**
 * This class is used to handle the SDP time field.
 * 
 * <pre>
 *  Time description
 *    time-fields =  &quot;t=&quot; start-time &quot; &quot; stop-time 
 *    start-time =  time / &quot;0&quot;
 *    stop-time =   time / &quot;0&quot;
 * </pre>
 * 
 */

public class TimeField extends SDPField
{
	/** Name of this field */
	public static final String NAME = "t";

	private int m_startTime;

	private int m_stopTime;

	/**
	 * Raw text given to the constructor. When it is set, encodeBody returns it instead of the two
	 * times.
	 */
	private String m_field;

	public TimeField() {
		super(NAME);
	}

	/**
	 * The string is kept verbatim as the body; the start and stop times stay 0.
	 */
	public TimeField(String value) {
		super(NAME);
		m_field = value;
	}

	protected String encodeBody()
	{
		if (m_field != null)
			return m_field;
		// With both times left at 0 this yields "0 0"; start 3600 and stop 7200 yield "3600 7200".
		StringBuilder buf = new StringBuilder();

		buf.append(Integer.toString(m_startTime)).append(" ");
		buf.append(Integer.toString(m_stopTime));
		// Built anew on each call, so setter changes made after an earlier encoding appear.
		return buf.toString();
	}

	public int getStartTime() {
		return m_startTime;
	}

	public int getStopTime() {
		return m_stopTime;
	}

	/**
	 * Set the time field start time.
	 * 
	 * @param startTime
	 *            the start time.
	 */
	public void setStartTime(int startTime) {
		if (startTime < 0)
			throw new IllegalArgumentException("TimeField::setStartTime: " + "negative start time: " + startTime);
		m_startTime = startTime;
	}

	/**
	 * Set the time field stop time.
	 * 
	 * @param stopTime
	 *            The stop time.
	 */
	public void setStopTime(int stopTime) {
		if (stopTime < 0)
			throw new IllegalArgumentException("TimeField::setStopTime: " + "negative stop time: " + stopTime);
		m_stopTime = stopTime;
	}
}
