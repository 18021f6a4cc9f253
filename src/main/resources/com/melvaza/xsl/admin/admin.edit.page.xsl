<?xml version="1.0" encoding="UTF-8"?>
<!-- Page editor view of a freestyle page (model.page.Page.transformFreestyleLayout): Page (ShowGrid, GridSize,
     ShowResolutionGuide) with its Page_Display_Properties. The head carries the page's title and its enabled,
     encoded site and page resources ($URL_PREFIX tokens, rendered by PageTokenFactory); the body is where the
     editor places the components, with the #no_component_message# its controllers fill in. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/Page">
    <html>
      <head>
        <title><xsl:value-of select="Page_Display_Properties/Title"/></title>
        <xsl:apply-templates select="Page_Display_Properties/Resources/Resource"/>
      </head>
      <body>
        <div id="ls-no-components">#no_component_message#</div>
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
</xsl:stylesheet>
