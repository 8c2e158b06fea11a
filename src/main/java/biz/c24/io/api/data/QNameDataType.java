/*
 * Parses a namespace-qualified name by running the shared name type's parser, then allowing at
 * most one colon and none in first place.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

public class QNameDataType extends StringDataType
{
  private static QNameDataType instance;

  public QNameDataType()
  {
    this(false);
  }

  QNameDataType(boolean singleton)
  {
    super(singleton);
  }

  public static DataType getInstance()
  {
    if (instance == null)
    {
      instance = new QNameDataType(true);
    }

    return instance;
  }

  Object parseObjectOverride(String text) throws ParserException
  {
    text = (String)((NameDataType)NameDataType.getInstance()).parseObjectOverride(text);

    if ((text.length() > 0) && (text.charAt(0) == ':'))
    {
      throw new ParserException("Unparseable namespace-qualified name '" + text + "' - value must not start with a ':'", getName());
    }

    // For "a:b:c" the first colon is at 1 and the last at 3, so it fails; "xs:int" and a trailing
    // colon pass.
    if ((text.indexOf(':') != -1) && (text.indexOf(':') != text.lastIndexOf(':')))
    {
      throw new ParserException("Unparseable namespace-qualified name '" + text + "' - value must not contain more than one ':'", getName());
    }

    return text;
  }
}
