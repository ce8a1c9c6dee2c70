package com.normetro.mimemessage.entityheadersparser;

import com.normetro.http.parser.Lexer;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.util.HashMap;

/**
 * Creates parsers for various Entity headers. This class
 * maintains a map of all parsers. The map is indexed by the
 * name of the header. The header is parsed with the appropriate
 * parser. If a parser is not found, the generic parser is used.
 * A parser is located using Java's reflection mechanism.
 */
public class EntityParserFactory {
  /**
   * The constructor arguments for reflection methods.
   */
  private static Class<?>[] m_constructorArgs;

  /**
   * The parser table.
   */
  private static HashMap<String, Class<?>> m_parserTable;

  static {
    // initialize the look up table
    m_constructorArgs = new Class[1];
    // Every parser class in the table needs a public constructor taking one String; getConstructor
    // finds it by this signature.
    m_constructorArgs[0] = java.lang.String.class;
    m_parserTable = new HashMap<String, Class<?>>();

    // Stick in all the parsers
    m_parserTable.put("Content-Type".toLowerCase(), ContentTypeEntityHeaderParser.class);
    m_parserTable.put("Content-Description".toLowerCase(), ContentDescriptionEntityHeaderParser.class);
    m_parserTable.put("Content-ID".toLowerCase(), ContentIDEntityHeaderParser.class);
    m_parserTable.put("Content-Transfer-Encoding".toLowerCase(), ContentTransferEncodingEntityHeaderParser.class);
    m_parserTable.put("Content-Disposition".toLowerCase(), ContentDispositionEntityHeaderParser.class);
    m_parserTable.put("Content-Language".toLowerCase(), ContentLanguageEntityHeaderParser.class);
    m_parserTable.put("Content-Length".toLowerCase(), ContentLengthEntityHeaderParser.class);
  }

  /**
   * Creates a parser class for a given header text.
   *
   * @param headerText is the text of the header to create a
   *                   parser for.
   * @return an EntityHeaderParser class capable of parsing the
   *         text
   * @throws ParseException if the input does not conform to the grammar
   */
  public static EntityHeaderParser createParser(String headerText) throws ParseException {
    String name = Lexer.getHeaderName(headerText);
    String body = Lexer.getHeaderValue(headerText);
    Class<?> parserClass;
    EntityHeaderParser parser;

    /*
     * If the name/body is null, throw an exception
     */
    if ((name == null) || (body == null)) {
      // A header missing its name or its value is rejected before any lookup.
      throw new ParseException("EntityParserFactory::createParser: The header name or value is null", 0);
    }

    // Names are lower-cased when stored and when looked up, so "CONTENT-TYPE" and "content-type"
    // find the same parser.
    parserClass = m_parserTable.get(name.toLowerCase());
    if (parserClass != null) {
      try {
        Constructor<?> constructorObject = parserClass.getConstructor(m_constructorArgs);
        parser = (EntityHeaderParser)constructorObject.newInstance(headerText);
      } catch (Exception e) {
        // Reflection failures, including an exception thrown by the parser constructor, come out
        // as Error, not ParseException, so callers catching ParseException do not see them.
        throw new Error("EntityParserFactory::createParser: " + e);
      }
    } else {
      // Headers missing from the table fall back to the generic parser, which keeps the name and
      // the raw value.
      parser = new EntityHeaderParser(headerText);
    }
    return parser;
  }
}
