package com.normetro.mimemessage.entityheadersparser;

import com.normetro.mimemessage.entityheaders.ParametersEntityHeader;
import com.normetro.http.parser.Lexer;

import java.text.ParseException;

/**
 * Provides utility functionality for parsing MIME headers that can
 * contain parameters in the form "; name=value; name2=value2 ...".
 * This class is used exclusively by other parsers, i.e., it is not
 * used directly by clients.
 */
public class EntityParametersParser extends EntityHeaderParser {
  /**
   * A special constructor for EntityParserFactory.
   *
   * @param lexer the lexer to be used by this parser
   */
  public EntityParametersParser(Lexer lexer) {
    super(lexer);
  }

  /**
   * A special constructor for EntityParserFactory.
   * Used when creating parsers whose paser information
   * is hidden.
   *
   * @param header the header to be parsed
   */
  public EntityParametersParser(String header) {
    super(header);
  }

  /**
   * Parses name-value list of the format:
   *   ; name1=value1; name2=value2 ...
   *
   * @param eh the ParametersEntityHeader object containing
   *           the parameters
   * @throws ParseException if the input does not conform to the grammar
   */
  protected void parse(ParametersEntityHeader eh) throws ParseException {
    // Every parameter must begin with ';'. The loop stops at the first other character, so a
    // header with no parameters is accepted.
    m_lexer.SPorHT();
    while (m_lexer.lookAhead(0) == ';') {
      m_lexer.consume(1);
      m_lexer.SPorHT();
      nameValue('=', eh.getParameters());
      m_lexer.SPorHT();
    }
  }

  /**
   * Parses name-value list of the format:
   * name1=value1; name2=value2 ...
   * and deposits the result in eh.
   *
   * @param eh the ParametersEntityHeader object to which the
   *           parameters must be added.
   * @throws ParseException if the input does not conform to the grammar
   */
  protected void parseNameValueList(ParametersEntityHeader eh) throws ParseException {
    // Old parameters are cleared first, so only this list remains. At least one pair is always
    // read, e.g. "a=1; b" stores a as "1" and b as "".
    eh.removeParameters();
    while (true) {
      m_lexer.SPorHT();
      nameValue('=', eh.getParameters());
      m_lexer.SPorHT();
      if (m_lexer.lookAhead(0) != ';') {
        break;
      }
      m_lexer.consume(1);
    }
  }
}
