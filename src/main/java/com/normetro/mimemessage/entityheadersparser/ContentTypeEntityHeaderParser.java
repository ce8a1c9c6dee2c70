/*
 * Reads a Content-Type line with the inherited lexer, taking the type and subtype as ID tokens
 * around '/'. It then hands the new header to the inherited parse(header), which reads the
 * parameters into it.
 */
package com.normetro.mimemessage.entityheadersparser;

import com.normetro.http.parser.Lexer;
import com.normetro.mimemessage.entityheaders.ContentTypeEntityHeader;
import com.normetro.mimemessage.entityheaders.EntityHeader;

import java.text.ParseException;

/**
 * Parses "Content-Type: type/subtype *(; name=value)".
 */
public class ContentTypeEntityHeaderParser extends EntityParametersParser {
  public ContentTypeEntityHeaderParser(String header) {
    super(header);
  }

  @Override
  public EntityHeader parse() throws ParseException {
    // The text before ':' is read and dropped, so the header name itself is not checked.
    m_lexer.getNextToken(':');
    m_lexer.match(':');
    m_lexer.SPorHT();
    String type = m_lexer.match(Lexer.ID).getTokenValue();
    m_lexer.match('/');
    String subType = m_lexer.match(Lexer.ID).getTokenValue();
    // An empty type or subtype token is refused here rather than being stored.
    if (type.length() == 0 || subType.length() == 0) {
      throw new ParseException("ContentTypeEntityHeaderParser::parse: no type or subtype", 0);
    }
    ContentTypeEntityHeader header = new ContentTypeEntityHeader(type, subType);
    parse(header);
    return header;
  }
}
