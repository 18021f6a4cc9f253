<?xml version="1.0" encoding="UTF-8"?>
<!-- Read by common.spring.XMLMessageResources: turns a message file
     (<messages><entry key="...">text</entry>...</messages>) into key=text entries, each ended by __END_MESSAGE__. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:for-each select="/*/entry">
      <xsl:value-of select="@key"/>
      <xsl:text>=</xsl:text>
      <xsl:value-of select="."/>
      <xsl:text>__END_MESSAGE__</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
