package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ContentLanguageEntityHeader;
import com.normetro.mimemessage.entityheaders.ContentLanguageEntityHeaderList;
import com.normetro.mimemessage.entityheaders.EntityHeader;
import com.normetro.http.parser.Lexer;
import com.normetro.http.parser.Token;

import java.text.ParseException;
import java.util.Locale;

/**
 * A specialized EntityHeaderParser class which is used to parse Content-Langauge header.
 */
public class ContentLanguageEntityHeaderParser extends EntityHeaderParser {

  /**
   * A special constructor for EntityParserFactory.
   *
   * @param lexer the lexer to be used by this parser
   */
  public ContentLanguageEntityHeaderParser(Lexer lexer) {
    // Same lexer object the caller passes in, so parsing continues from wherever that lexer
    // currently stands.
    super(lexer);
  }

  /**
   * A special constructor for EntityParserFactory.
   * Used when creating parsers whose paser information
   * is hidden.
   *
   * @param header the header to be parsed
   */
  public ContentLanguageEntityHeaderParser(String header) {
    super(header);
  }

  /**
   * Parses the language tag.
   *
   * @return the languagetag
   * @throws ParseException if the input does not conform to the grammar
   */
  private EntityHeader parseLanguageTag() throws ParseException {
    ContentLanguageEntityHeader clh = new ContentLanguageEntityHeader();
    m_lexer.SPorHT();
    // Optional spaces or tabs, then one token whose text becomes the language part of the Locale.
    Token token = m_lexer.match(Lexer.ID);
    // Blanks after the tag are skipped, so a following comma or line end is seen.
    m_lexer.SPorHT();

    // the country is always set to US
    Locale locale = new Locale(token.getTokenValue(), Locale.US.getCountry());
    clh.setContentLanguage(locale);
    return clh;
  }

  /**
   * Overriding the parse method.
   *
   * @return the parsed header
   * @throws ParseException if the input does not conform to the grammar
   */
  @Override
  public EntityHeader parse() throws ParseException {
    ContentLanguageEntityHeaderList clhl = new ContentLanguageEntityHeaderList();
    headerName(Lexer.START);

    // walk the list
    while (m_lexer.lookAhead(0) != '\r') {
      // One tag, then every further tag preceded by a comma; the outer loop ends only when the
      // next character is a carriage return.
      clhl.add(parseLanguageTag());
      while (m_lexer.lookAhead(0) == ',') {
        m_lexer.match(',');
        clhl.add(parseLanguageTag());
      }
    }
    // Whitespace after the last tag is consumed before the list is returned.
    m_lexer.trailingWS();
    return clhl;
  }
}
