package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.EntityHeader;
import com.normetro.mimemessage.entityheaders.ExtensionEntityHeader;
import com.normetro.http.util.NameValueList;
import com.normetro.http.util.QuotedObject;
import com.normetro.http.parser.Lexer;
import com.normetro.http.parser.Token;

import java.text.ParseException;

/**
 * Base parser. Known header names get a subclass that overrides parse(); any other header is kept
 * here as a raw name and value.
 */
public class EntityHeaderParser {
  /**
   * The input lexer.
   */
  protected Lexer m_lexer;

  /**
   * Constructor. Use createParser in the
   * EntityParserFactory.
   *
   * @param lexer the lexer to be used by the parser
   */
  public EntityHeaderParser(Lexer lexer) {
    m_lexer = lexer;
  }

  /**
   * Constructor. Used by EntityParserFactory.
   *
   * @param header the header to be parsed.
   */
  public EntityHeaderParser(String header) {
    // Builds its own lexer over the whole header text, name included, so parse() reads the name
    // first.
    m_lexer = new Lexer("command_keywordLexer", header);
  }

  /**
   * Parse an entity header. The header is syntacticly
   * analyzed and a ParseException is thrown if the syntax is
   * invalid.
   *
   * @param header the header to decode
   * @return the parsed headerList
   * @throws ParseException if the input does not conform to the grammar
   */
  public static EntityHeader parseEntityHeader(String header) throws ParseException {
    // The factory picks the parser class by header name; names it does not know get this generic
    // parser.
    EntityHeaderParser ehp = EntityParserFactory.createParser(header);

    // As shown, createParser either throws or returns a parser; this guard turns a null into a
    // ParseException at offset 0.
    if (ehp == null) {
      throw new ParseException("EntityHeaderParser::parseEntityHeader: Cannot create parser", 0);
    }
    return ehp.parse();
  }

  /**
   * Parses the header name.
   *
   * @param headerToken the token to expect
   * @throws ParseException if the input does not conform to the grammar
   */
  protected void headerName(int headerToken) throws ParseException {
    // Expects the given header token, optional whitespace, a colon, then skips whitespace so the
    // caller starts at the value.
    m_lexer.match(headerToken);
    m_lexer.SPorHT();
    m_lexer.match(':');
    m_lexer.SPorHT();
  }

  /**
   * Parse a given name-value list formatted as name OP value.
   *
   * @param op the operator seperating the name value pairs
   * @param nvList the results are returned in nvList
   * @throws ParseException if the input does not conform to the grammar
   */
  protected void nameValue(char op, NameValueList nvList) throws ParseException {
    // Name first. If op follows, the value is a quoted string (stored wrapped in QuotedObject) or
    // a single token; with no op the name is stored with an empty value.
    m_lexer.match(Lexer.ID);
    Token token = m_lexer.getMatch();
    m_lexer.SPorHT();
    try {
      if (m_lexer.lookAhead(0) == op) {
        m_lexer.consume(1);
        m_lexer.SPorHT();
        if (m_lexer.lookAhead(0) == '"') {
          String quoted = m_lexer.quotedString();
          nvList.setValue(token.m_tokenValue, new QuotedObject(quoted));
        } else {
          m_lexer.match(Lexer.ID);
          Token valueToken = m_lexer.getMatch();
          nvList.setValue(token.m_tokenValue, valueToken.m_tokenValue);
        }
      } else {
        nvList.setValue(token.m_tokenValue, "");
      }
    } catch (ParseException e) {
      // A parse error after the name is read is not passed on; the name is stored with an empty
      // value instead.
      nvList.setValue(token.m_tokenValue, "");
    }
  }

  /**
   * Generic Entity header parser.
   *
   * @return the parsed EntityHeader object
   * @throws ParseException if the input does not conform to the gramamr
   */
  public EntityHeader parse() throws ParseException {

    /*
     * Search for the header name.
     */
    String name = m_lexer.getNextToken(':');
    // Consumes the ':' at which getNextToken stopped; the rest of the line, trimmed, is the value,
    // e.g. "X-Foo:  bar  " gives the value "bar".
    m_lexer.consume(1);
    /*
     * We want the rest of the line.
     */
    String value = m_lexer.getLine().trim();
    ExtensionEntityHeader extensionHeader = new ExtensionEntityHeader(name);
    extensionHeader.setValue(value);
    return extensionHeader;
  }
}
