/*
 * Parses a URL from the lexer's input. When the next token is an http or https scheme followed by
 * ':', it builds an HttpURLImpl from the scheme, the host and port, and the slash-separated path
 * segments. For any other input it collects the run of URI characters and hands that text to
 * URIImpl. Both constructors put the lexer in "http_urlLexer" mode. A Lexer passed in is shared,
 * so parsing also moves the caller's position.
 */
package com.normetro.http.parser;

import com.normetro.http.address.HttpURLImpl;
import com.normetro.http.address.URIImpl;

import java.text.ParseException;
import java.util.ArrayList;

public class URLParser extends Parser {
  public static final String SCHEME_HTTP = "http";

  public static final String SCHEME_HTTPS = "https";

  public URLParser(Lexer lexer) {
    m_lexer = lexer;
    // Switches the mode of the caller's own lexer, so the lexer stays in this mode after
    // construction.
    m_lexer.selectLexer("http_urlLexer");
  }

  public URLParser(String prepareLine) {
    m_lexer = new Lexer("http_urlLexer", prepareLine);
  }

  private boolean isEscaped() {
    // Peeks at three characters without consuming any of them; any exception from lookAhead counts
    // as not escaped.
    boolean retval = true;
    try {
      char p, d1, d2;
      p = m_lexer.lookAhead(0);
      d1 = m_lexer.lookAhead(1);
      d2 = m_lexer.lookAhead(2);
      if (!(p == '%' && Lexer.isHexDigit(d1) && Lexer.isHexDigit(d2))) {
        retval = false;
      }
    } catch (Exception e) {
      return false;
    }
    return retval;
  }

  private static boolean isMark(char next_char) {
    return next_char == '-' || // dash
        next_char == '_' || // underscore
        next_char == '.' || // dot
        next_char == '!' || next_char == '~' || next_char == '*'
        || next_char == '\'' || next_char == '(' || next_char == ')';
  }

  private static boolean isReserved(char next_char) {
    return next_char == ';' || next_char == '/' || next_char == '?'
        || next_char == ':' || next_char == '=' || next_char == '@'
        || next_char == '&' || next_char == '+' || next_char == '$'
        || next_char == ',';
  }

  private static boolean isUnreserved(char next_char) {
    return Lexer.isAlpha(next_char) || Lexer.isDigit(next_char)
        || isMark(next_char);
  }

  /**
   * Consumes one unreserved or reserved character, or a three-character escape such as '%' plus
   * two hex digits, and returns it. When the next character is none of these it returns null
   * without consuming, which ends uricString.
   */
  private String uric() {
    String retval = null;
    try {
      char next_char = m_lexer.lookAhead(0);
      if (isUnreserved(next_char)) {
        m_lexer.consume(1);
        retval = Lexer.charAsString(next_char);
      } else if (isReserved(next_char)) {
        m_lexer.consume(1);
        retval = Lexer.charAsString(next_char);
      } else if (isEscaped()) {
        retval = m_lexer.charAsString(3);
        m_lexer.consume(3);
      }
    } catch (Exception e) {
      retval = null;
    }
    return retval;
  }

  /**
   * Appends uric results until one is null, so input that starts with no URI character gives ""
   * rather than an error.
   */
  private String uricString() {
    StringBuilder retval = new StringBuilder();
    for (;;) {
      String u = uric();
      if (u == null)
        break;
      else
        retval.append(u);
    }
    return retval.toString();
  }

  /**
   * Unlike isEscaped, this requires an escape: it throws ParseException unless the next three
   * characters are '%' and two hex digits.
   */
  protected String escaped() throws ParseException {
    StringBuilder retval = new StringBuilder();
    char p, d1, d2;
    p = m_lexer.lookAhead(0);
    d1 = m_lexer.lookAhead(1);
    d2 = m_lexer.lookAhead(2);
    if (p == '%' && Lexer.isHexDigit(d1) && Lexer.isHexDigit(d2)) {
      m_lexer.consume(3);
      retval.append(p).append(d1).append(d2);
    } else
      throw createParseException("URLParser::escaped: ");
    return retval.toString();
  }

  /**
   * schemeTokenType is the scheme token type that parse has already peeked, and it becomes the scheme.
   * Expects scheme, ':', '//', then host and port.
   */
  public HttpURLImpl httpURL(int schemeTokenType) throws ParseException {
    HttpURLImpl url = new HttpURLImpl();
    // The lexer must be at the scheme token, followed by ':' and then two '/' characters; the
    // scheme's value is stored after the ':' is matched.
    Token tok = m_lexer.match(schemeTokenType);
    m_lexer.match(':');
    url.setScheme(tok.m_tokenValue);
    m_lexer.match('/');
    m_lexer.match('/');
    // HostNameParser works on the same lexer, so the path loop below starts right after the port.
    HostNameParser hnp = new HostNameParser(m_lexer);
    url.setHostPort(hnp.parseHostPort());
    String path = "";
    // Each '/' followed by an ID token adds one segment, so "/a/b" gives the path "/a/b". The loop
    // stops at the first character that is not '/', and a URL with no path keeps "".
    for (;;) {
      char x = m_lexer.lookAhead(0);
      if (x != '/')
        break;
      m_lexer.consume(1);
      String nextLevel = m_lexer.match(Lexer.ID).getTokenValue();
      path += "/" + nextLevel;
    }
    url.setPath(path);
    return url;

  }

  public URIImpl parse() throws ParseException {
    URIImpl retval;
    // Peeks at two tokens without consuming them, so httpURL can still match the scheme and the
    // ':' itself.
    ArrayList<Token> nextTokens = m_lexer.peekNextToken(2);
    Token url_type = nextTokens.get(0);
    Token next_token = nextTokens.get(1);
    int ttype = url_type.getTokenType();
    // http or https scheme token
    if (ttype == 2051 || ttype == 2052) {
      if (next_token.getTokenType() != ':')
        throw createParseException("URLParser::parse: Expecting ':'");
      retval = httpURL(ttype);
    } else {
      // Other schemes take the generic route, which reads URI characters from the lexer's current
      // position.
      String uriText = uricString();
      try {
        retval = new URIImpl(uriText);
      } catch (ParseException ex) {
        // Wraps the URIImpl failure in this parser's exception and keeps its message.
        throw createParseException("URLParser::parse: " + ex.getMessage());
      }
    }
    return retval;
  }

}
