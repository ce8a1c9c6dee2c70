package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.mimemessage.sdp.fields.OriginField;
import com.normetro.mimemessage.sdp.fields.SessionNameField;
import com.normetro.mimemessage.sdp.fields.TimeField;
import com.normetro.mimemessage.sdp.fields.VersionField;
import com.normetro.http.parser.Lexer;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.HashMap;

/**
 * The FieldParserFactory creates FieldParser objects for specific field or for
 * an unrecognized field.
 * 
 */
public class FieldParserFactory
{

	private static Class<?>[] m_constructorArgs;

	/**
	 * Table of parser classes used to parse the SDP fields.
	 */
	private static HashMap<String, Class<?>> m_parserTable;

	/*
	 * Initialize the table.
	 */
	static {

		// Every parser class in the table needs a public constructor taking a single String;
		// otherwise createParser throws an Error.
		m_constructorArgs = new Class[1];
		m_constructorArgs[0] = String.class;

		m_parserTable = new HashMap<String, Class<?>>();

		// Keys are lowercased here and the lookup lowercases the name, so "V" and "v" pick the
		// same parser.
		m_parserTable.put(VersionField.NAME.toLowerCase(), VersionFieldParser.class);
		m_parserTable.put(OriginField.NAME.toLowerCase(), OriginFieldParser.class);
		m_parserTable.put(SessionNameField.NAME.toLowerCase(), SessionNameFieldParser.class);
		m_parserTable.put("a".toLowerCase(), AttributeFieldParser.class);
		m_parserTable.put(TimeField.NAME.toLowerCase(), TimeFieldParser.class);
		m_parserTable.put("m".toLowerCase(), MediaDescriptionFieldParser.class);
		m_parserTable.put("i".toLowerCase(), InformationFieldParser.class);
		m_parserTable.put("c".toLowerCase(), ConnectionFieldParser.class);
		m_parserTable.put("b".toLowerCase(), BandwidthFieldParser.class);
		m_parserTable.put("k".toLowerCase(), KeyFieldParser.class);
	}

	/**
	 * Return a field parser for a specific SDP field.
	 * 
	 * @param fldInfo
	 *            the SDP field information string.
	 * @return a FieldParser object.
	 */
	public static FieldParser createParser(String fldInfo) throws ParseException
	{
		String fldName = Lexer.getFieldName(fldInfo);
		String fldVal = Lexer.getFieldValue(fldInfo);
		// A line without a name or a value is rejected with offset 0.
		if (fldName == null || fldVal == null)
			throw new ParseException("FieldParserFactory::createParser: " + "The filed name or value is null", 0);
		// Fetch the parser class by name after normalizing it a bit.
		Class<?> parserClass = m_parserTable.get(fldName.toLowerCase());
		// Names not in the table, such as "z", get the generic FieldParser rather than an
		// exception.
		if (parserClass != null)
		{
			// create a new parser instance of the given class
			try {
				Constructor<?> parserConstructor = parserClass.getConstructor(m_constructorArgs);
				Object[] args = new Object[1];
				// The parser receives the whole field text, name included, not just the value.
				args[0] = fldInfo;
				return (FieldParser) parserConstructor.newInstance(args);
			} catch (Exception e) {
				// Could not create the parser.
				throw new Error("FieldParserFactory::createParser: " + e);
			}
		} else {
			// Did not find a parser for this type of field
			return new FieldParser(fldInfo);
		}
	}
}
