<?xml version="1.0" encoding="UTF-8"?>
<!-- Page stylesheet of the runtime layouts (page-types.xml): turns the page model (Page_Display_Properties,
     ComponentData and the layout's div/container tree) into HTML. Each container gets the $COMPONENT[id]
     token of its component, which the runtime then renders. The ls:begin[NAME]/ls:end[NAME] comments mark the
     sections (meta-description, meta-keywords, stylesheet, script, body) that the ls: tags of an embedding JSP print. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/Page">
    <html>
      <head>
        <title><xsl:value-of select="Page_Display_Properties/Title"/></title>
        <xsl:comment>ls:begin[meta-description]</xsl:comment><xsl:apply-templates select="Page_Display_Properties/Description[normalize-space()]"/><xsl:comment>ls:end[meta-description]</xsl:comment>
        <xsl:comment>ls:begin[meta-keywords]</xsl:comment><xsl:apply-templates select="Page_Display_Properties/Keywords[normalize-space()]"/><xsl:comment>ls:end[meta-keywords]</xsl:comment>
        <xsl:comment>ls:begin[stylesheet]</xsl:comment><xsl:apply-templates select="Page_Display_Properties/Resources/Resource[@Type = 0]"/><xsl:copy-of select=".//style"/><xsl:comment>ls:end[stylesheet]</xsl:comment>
        <xsl:comment>ls:begin[script]</xsl:comment><xsl:apply-templates select="Page_Display_Properties/Resources/Resource[@Type = 1]"/><xsl:comment>ls:end[script]</xsl:comment>
        <xsl:apply-templates select="Page_Display_Properties/Resources/Resource[@Type = 2]"/>
      </head>
      <body>
        <xsl:comment>ls:begin[body]</xsl:comment>
        <xsl:apply-templates select="*[not(self::Page_Display_Properties or self::ComponentData or self::Module or self::Forms)]"/>
        <xsl:comment>ls:end[body]</xsl:comment>
      </body>
    </html>
  </xsl:template>

  <!-- model.page.PageProperties: Description and Keywords; model.Resource: Type 0 stylesheet, 1 script, 2 icon,
       Path relative to the site's area ($URL_PREFIX token) -->
  <xsl:template match="Description|Keywords">
    <meta name="{translate(name(), 'DK', 'dk')}" content="{.}"/>
  </xsl:template>

  <xsl:template match="Resource[@Type = 0]">
    <link rel="stylesheet" type="text/css" href="$URL_PREFIX[{Path}]"/>
  </xsl:template>

  <xsl:template match="Resource[@Type = 1]">
    <script type="text/javascript" src="$URL_PREFIX[{Path}]"></script>
  </xsl:template>

  <xsl:template match="Resource[@Type = 2]">
    <link rel="icon" type="{@MimeType}" href="$URL_PREFIX[{Path}]"/>
  </xsl:template>

  <xsl:template match="table|tr|td">
    <xsl:element name="{name()}">
      <xsl:copy-of select="@id|@style|@class"/>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="div|canvas">
    <div>
      <xsl:copy-of select="@id|@style|@class"/>
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <xsl:template match="container">
    <div id="{@id}">
      <xsl:copy-of select="@style"/>
      <xsl:value-of select="/Page/ComponentData/Component[@ID = current()/*[@ComponentID]/@ComponentID]"/>
    </div>
  </xsl:template>

  <xsl:template match="style|text()"/>
</xsl:stylesheet>
