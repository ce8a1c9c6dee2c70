package com.normetro.mimemessage.sdp.fieldsparser;

import com.normetro.http.parser.Lexer;
import com.normetro.mimemessage.sdp.fields.ExtensionField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.text.ParseException;

/**
 * Parses a field line the factory knows no parser for into an ExtensionField, and is the base of
 * the typed parsers.
 */
public class FieldParser
{
	protected Lexer m_lexer;

	public FieldParser(String field) {
		m_lexer = new Lexer("sdpLexer", field);
	}

	public FieldParser(Lexer lexer) {
		m_lexer = lexer;
	}

	/**
	 * Matches the field letter keyword, '=' and the blanks around it.
	 */
	protected void fieldName(int fieldToken) throws ParseException
	{
		m_lexer.match(fieldToken);
		m_lexer.SPorHT();
		m_lexer.match('=');
		m_lexer.SPorHT();
	}

	/**
	 * The value of a field of that keyword: the rest of the line, trimmed.
	 */
	protected String fieldValue(int fieldToken) throws ParseException
	{
		fieldName(fieldToken);
		return m_lexer.getString('\r').trim();
	}

	public SDPField parse() throws ParseException
	{
		String name = m_lexer.getNextToken('=').trim();
		m_lexer.match('=');
		ExtensionField field = new ExtensionField(name);
		// Always set, so ExtensionField never derives its value from its own encoding.
		field.setValue(m_lexer.getString('\r').trim());
		return field;
	}
}
