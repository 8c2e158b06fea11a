<?xml version="1.0" encoding="UTF-8"?>
<!--
  Validation stylesheet for SWDML IRD 4.2 documents (SwdmlIrd42Validator).
  Plainest working form: it holds the structural checks common to every SWDML document. It writes one
  error element per problem found, with a context (the XPath of the offending element, after "In ") and
  a text (the message, after "*** "), which SwdmlValidator turns into validation events. Names are matched
  by local name, so the checks hold whether or not the document is in a namespace.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" indent="no"/>

  <xsl:template match="/">
    <errors>
      <xsl:if test="local-name(*) != 'SWDML'">
        <xsl:call-template name="error">
          <xsl:with-param name="node" select="*"/>
          <xsl:with-param name="text" select="concat('The document element must be SWDML, not ', local-name(*))"/>
        </xsl:call-template>
      </xsl:if>
      <xsl:for-each select="//*[not(*) and not(@*) and normalize-space() = '']">
        <xsl:call-template name="error">
          <xsl:with-param name="node" select="."/>
          <xsl:with-param name="text" select="concat('Element ', local-name(), ' must not be empty')"/>
        </xsl:call-template>
      </xsl:for-each>
    </errors>
  </xsl:template>

  <!-- One error: the path of the node, e.g. "/*:SWDML[1]/*:trade[2]", and the message. -->
  <xsl:template name="error">
    <xsl:param name="node"/>
    <xsl:param name="text"/>
    <error>
      <context>In <xsl:value-of select="string-join(for $e in $node/ancestor-or-self::* return
          concat('/*:', local-name($e), '[', count($e/preceding-sibling::*[local-name() = local-name($e)]) + 1, ']'), '')"/></context>
      <text>*** <xsl:value-of select="$text"/></text>
    </error>
  </xsl:template>

</xsl:stylesheet>
