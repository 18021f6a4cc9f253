<?xml version="1.0" encoding="UTF-8"?>
<!-- Page stylesheet of the embedded grid layout (page-types.xml, runtime.page.PageTokenVariableComponent.ESTUDIOXSL):
     turns the page model (Page_Display_Properties and the Layout of layout.impl.GridLayoutRenderer: Output, the
     page's layout HTML holding the $COMPONENT[id] tokens, then CssFile/JsFile) into HTML. The runtime wraps each
     component of such a page in ls:begin[component-ID]/ls:end[component-ID] comments; the sections are marked as in
     layout.page.xsl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/Page">
    <html>
      <head>
        <title><xsl:value-of select="Page_Display_Properties/Title"/></title>
        <xsl:comment>ls:begin[meta-description]</xsl:comment><xsl:apply-templates select="Page_Display_Properties/Description[normalize-space()]"/><xsl:comment>ls:end[meta-description]</xsl:comment>
        <xsl:comment>ls:begin[meta-keywords]</xsl:comment><xsl:apply-templates select="Page_Display_Properties/Keywords[normalize-space()]"/><xsl:comment>ls:end[meta-keywords]</xsl:comment>
        <xsl:comment>ls:begin[stylesheet]</xsl:comment><xsl:apply-templates select="Layout/CssFile | Page_Display_Properties/Resources/Resource[@Type = 0]"/><xsl:comment>ls:end[stylesheet]</xsl:comment>
        <xsl:comment>ls:begin[script]</xsl:comment><xsl:apply-templates select="Layout/JsFile | Page_Display_Properties/Resources/Resource[@Type = 1]"/><xsl:comment>ls:end[script]</xsl:comment>
        <xsl:apply-templates select="Page_Display_Properties/Resources/Resource[@Type = 2]"/>
      </head>
      <body>
        <xsl:comment>ls:begin[body]</xsl:comment>
        <xsl:value-of select="Layout/Output" disable-output-escaping="yes"/>
        <xsl:comment>ls:end[body]</xsl:comment>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="Description|Keywords">
    <meta name="{translate(name(), 'DK', 'dk')}" content="{.}"/>
  </xsl:template>

  <xsl:template match="Resource[@Type = 0]">
    <link rel="stylesheet" type="text/css" href="$URL_PREFIX[{Path}]"/>
  </xsl:template>

  <xsl:template match="Resource[@Type = 1]">
    <script type="text/javascript" src="$URL_PREFIX[{Path}]"></script>
  </xsl:template>

  <!-- CssFile, JsFile: files of the grid configuration and its framework, relative to the site's area -->
  <xsl:template match="CssFile">
    <link rel="stylesheet" type="text/css" href="$URL_PREFIX[{.}]"/>
  </xsl:template>

  <xsl:template match="JsFile">
    <script type="text/javascript" src="$URL_PREFIX[{.}]"></script>
  </xsl:template>

  <xsl:template match="Resource[@Type = 2]">
    <link rel="icon" type="{@MimeType}" href="$URL_PREFIX[{Path}]"/>
  </xsl:template>
</xsl:stylesheet>
