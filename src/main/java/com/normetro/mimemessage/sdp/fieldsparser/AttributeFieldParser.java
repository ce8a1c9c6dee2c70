package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.http.parser.Lexer;
import com.normetro.http.parser.Token;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Parses "name" or "name:value". Names in the table get a typed value; any other name keeps the
 * raw text.
 */
public class AttributeFieldParser extends FieldParser
{

	private AttributeField m_attrField;

	/** Table of methods used to parse the attributes. */
	private static HashMap<String, Method> m_attrTable = new HashMap<String, Method>();

	static {
		// Create a mapping of attribute names to their associated parser
		// functions.
		try {
			// getMethod only finds public methods, and these lookups take no parameter types. Each
			// parse method named here must stay public and take no parameters, or class loading
			// fails with an Error.
			m_attrTable.put("rtpmap", AttributeFieldParser.class.getMethod("parseRTPMap"));
			m_attrTable.put("ptime", AttributeFieldParser.class.getMethod("parsePTime"));
			m_attrTable.put("recvonly", AttributeFieldParser.class.getMethod("parseRecvOnly"));
			m_attrTable.put("sendonly", AttributeFieldParser.class.getMethod("parseSendOnly"));
			m_attrTable.put("sendrecv", AttributeFieldParser.class.getMethod("parseSendRecv"));
			m_attrTable.put("recvssrc", AttributeFieldParser.class.getMethod("parseRecvSSRC"));
			m_attrTable.put("type", AttributeFieldParser.class.getMethod("parseType"));
			m_attrTable.put("fmtp", AttributeFieldParser.class.getMethod("parseFMTP"));
		} catch (NoSuchMethodException e) {
			throw new Error("AttributeFieldParser (static)" + e);
		}
	}

	public AttributeFieldParser(String field) {
		super(field);
	}

	public AttributeFieldParser(Lexer lexer) {
		super(lexer);
	}

	public SDPField parse() throws ParseException
	{
		fieldName(2054);
		// Need the extension type.
		Token name = m_lexer.match(Lexer.ID);

		// Create a new attribute field to be filled in.
		m_attrField = new AttributeField();
		// This must be set before dispatching, because every parse method builds its value as an
		// inner object of m_attrField.
		m_attrField.setAttributeField(name.getTokenValue());

		// Without a colon the attribute has no value, and nothing more is read before the trailing
		// whitespace.
		if (m_lexer.lookAhead(0) == ':') {
			m_lexer.match(':');

			// Done the leading spaces.
			m_lexer.SPorHT();

			// Figure out the type specific parameters. The names of
			// properties that are parsed are listed in the static table
			// above. The invoke function calls the associated
			// parsing function. We pass no arguments. The field info
			// is fetched from the Parser datastore.
			AttributeField.AttrValue theValue;

			// Does the extension name have an associated
			// parsing function?

			Method func = m_attrTable.get(name.getTokenValue());
			// The lookup is case-sensitive, so "RTPMAP" is handled by parseExtension as a generic
			// value.
			if (func != null) {
				// Yes there is a parsing function. Call it
				try {
					theValue = (AttributeField.AttrValue) func.invoke(this, (Object[]) null);
				} catch (IllegalAccessException e) {
					throw new Error("AttributeFieldParser::parse: " + e);
				} catch (InvocationTargetException e) {
					// Any exception thrown inside a parse method, including its own
					// ParseException, arrives wrapped and is reported as a ParseException at
					// offset 0.
					throw new ParseException("AttributeFieldParser::parse: " +
							"Attribute: " + m_attrField + ":" + name.getTokenValue(), 0);
				}
			} else {
				// No parsing function.
				theValue = parseExtension();
			}

			// Set the internal property.
			m_attrField.setParsedAttributeValue(theValue);
		}

		// Trailing whiteSpace.
		m_lexer.trailingWS();
		return m_attrField;
	}

	/**
	 * Parse a generic attribute. The attribute does not have an associated
	 * property parsing method.
	 * 
	 * @return a attribute value with a generic value.
	 * @throws ParseException
	 *             if the syntax is invalid.
	 */
	public AttributeField.AttrValue parseExtension() throws ParseException
	{
		// Takes the rest of the line, up to the carriage return, as the value text.
		String sval = m_lexer.getNextToken('\r');
		// Make a new extension property and tell it its value.
		return m_attrField.new AttrValueExtension(sval);
	}

	/**
	 * Parse a FMTP attribute value.
	 * 
	 * @return a new FMTP attribute value.
	 * @throws ParseException
	 *             if the syntax is invalid.
	 */
	public AttributeField.AttrValue parseFMTP() throws ParseException
	{
		try {
			// Expects "format params". For example, "96 profile-level-id=1" gives format 96 and
			// the rest of the line as params.
			String fmt = m_lexer.number();
			int format = Integer.parseInt(fmt);
			m_lexer.SPorHT();
			String params = m_lexer.getString('\r');

			return m_attrField.new AttrValueFMTP(format, params);
		} catch (NumberFormatException e) {
			throw new ParseException("AttributeFieldParser::parseFMTP: " + e, 0);
		}
	}
	
	/**
	 * Parse a ptime attribute value.
	 * 
	 * @return a new ptime attribute value.
	 * @throws ParseException
	 *             if the syntax is invalid.
	 */
	public AttributeField.AttrValue parsePTime() throws ParseException
	{
		try {
			String fmt = m_lexer.number();
			int ptime = Integer.parseInt(fmt);
			return m_attrField.new AttrValuePTime(ptime);
		} catch (NumberFormatException e) {
			throw new ParseException("AttributeFieldParser::parsePTime: " +
					e, 0);
		}
	}


	/**
	 * Parse a RTPMAP attribute value.
	 * 
	 * @return a new RTPMAP attribute value.
	 * @throws ParseException
	 *             if the syntax is invalid.
	 */
	public AttributeField.AttrValue parseRTPMap() throws ParseException
	{
		// Parse for:
		// a=rtpmap:<format> <encoding name>/<clock rate Hz>[remainder]
		// a=rtpmap:0 PCMU/8000

		try {
			String fmt = m_lexer.number();
			int format = Integer.parseInt(fmt);
			// Munch up white space.
			m_lexer.SPorHT();

			String encoding = m_lexer.getNextToken('/');

			m_lexer.match('/');

			String hertz = m_lexer.number();
			int wholeRate = Integer.parseInt(hertz);

			String remainder = m_lexer.getString('\r');
			remainder = remainder.trim();
			// An empty remainder, as in "0 PCMU/8000", becomes null; any text after the rate is
			// kept trimmed.
			if (remainder.length() == 0)
				remainder = null;

			return m_attrField.new AttrValueRTPMap(format, encoding, wholeRate, remainder);
		} catch (NumberFormatException e) {
			throw new ParseException("AttributeFieldParser::parseRTPMap: " + e, 0);
		}
	}

	/**
	 * Parse a RECVONLY attribute value.
	 * 
	 * @return a new RECVONLY attribute value.
	 */
	public AttributeField.AttrValue parseRecvOnly()
	{
		return m_attrField.new AttrValueRecvOnly();
	}

	/**
	 * Parse a RECVSSRC attribute value.
	 * 
	 * @return a new RECVSSRC attribute value.
	 * @throws ParseException
	 *             if the syntax is invalid.
	 */
	public AttributeField.AttrValue parseRecvSSRC() throws ParseException
	{
		String ssrc = m_lexer.getString('\r');

		try {
			// Parsed as hexadecimal into a long and then narrowed to int, which keeps the low 32
			// bits: "ffffffff" becomes -1.
			long vssrc = Long.parseLong(ssrc, 16);
			return m_attrField.new AttrValueRecvSSRC((int) vssrc);
		} catch (NumberFormatException e) {
			throw new ParseException("AttributeFieldParser::" +
					"parseRecvSSRC: " + e, 0);
		}
	}

	/**
	 * Parse a SENDONLY attribute value.
	 * 
	 * @return a new SENDONLY attribute value.
	 */
	public AttributeField.AttrValue parseSendOnly()
	{
		return m_attrField.new AttrValueSendOnly();
	}

	/**
	 * Parse a SENDRECV attribute value.
	 * 
	 * @return a new SENDRECV attribute value.
	 */
	public AttributeField.AttrValue parseSendRecv()
	{
		return m_attrField.new AttrValueSendRecv();
	}

	/**
	 * Parse a TYPE attribute value.
	 * 
	 * @return a new TYPE attribute value.
	 * @throws ParseException
	 *             if the syntax is invalid.
	 */
	public AttributeField.AttrValue parseType() throws ParseException
	{
		Token subType = m_lexer.match(Lexer.ID);
		return m_attrField.new AttrValueType(subType.getTokenValue());
	}
	
}
