<?xml version="1.0" encoding="UTF-8"?>
<!-- Page editor view of a fixed-layout page (model.page.Page.transformFixedLayout): Page (ID, Name, VPath,
     Page_Display_Properties) with the canvas of layout.impl.FixedLayout (Layout: style, inline or linked through
     @link-src, then the div tree with one container per component and nbsp entities); and of an embedded grid
     layout (Page.transformEmbeddedLayout): Layout with the layout's Output HTML and its CssFile/JsFile. Each
     container becomes the div the editor places its component in. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="Page/Page_Display_Properties/Title"/></title>
        <xsl:apply-templates select="Page/Page_Display_Properties/Resources/Resource"/>
        <xsl:apply-templates select="//Layout/style | //Layout/CssFile | //Layout/JsFile"/>
      </head>
      <body>
        <xsl:apply-templates select="//Layout/div | //Layout/Output"/>
      </body>
    </html>
  </xsl:template>

  <!-- model.Resource: Type 0 stylesheet, 1 script, 2 icon -->
  <xsl:template match="Resource[@Type = 0]">
    <link rel="stylesheet" type="text/css" href="$URL_PREFIX[{Path}]"/>
  </xsl:template>

  <xsl:template match="Resource[@Type = 1]">
    <script type="text/javascript" src="$URL_PREFIX[{Path}]"></script>
  </xsl:template>

  <xsl:template match="Resource[@Type = 2]">
    <link rel="icon" type="{@MimeType}" href="$URL_PREFIX[{Path}]"/>
  </xsl:template>

  <xsl:template match="style[@link-src]">
    <link rel="stylesheet" type="text/css" href="{@link-src}"/>
  </xsl:template>

  <xsl:template match="style">
    <style type="text/css"><xsl:value-of select="." disable-output-escaping="yes"/></style>
  </xsl:template>

  <xsl:template match="CssFile">
    <link rel="stylesheet" type="text/css" href="{.}"/>
  </xsl:template>

  <xsl:template match="JsFile">
    <script type="text/javascript" src="{.}"></script>
  </xsl:template>

  <xsl:template match="div">
    <div>
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <xsl:template match="container">
    <div>
      <xsl:copy-of select="@id|@class"/>
    </div>
  </xsl:template>

  <xsl:template match="entity[@name = 'nbsp']">&#160;</xsl:template>

  <xsl:template match="Output">
    <xsl:value-of select="." disable-output-escaping="yes"/>
  </xsl:template>
</xsl:stylesheet>
