<?xml version="1.0" encoding="UTF-8"?>
<!-- Preview shell of an Optimost experiment's page (business.BusinessOptimost.generatePreviewShells): turns the shell
     document of generatePreviewShellXml (Root with the Site, Pages/Page, Resources/Resource and Modules/Module) into
     an HTML page with the page's enabled resources in its head and, in its body, one placeholder per module, named by
     the module, where Optimost shows that module's creative (optimost.displayModule, as the runtime's components do). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>

  <xsl:template match="/Root">
    <html>
      <head>
        <title><xsl:value-of select="Pages/Page/Page_Display_Properties/Title"/></title>
        <xsl:apply-templates select="Resources/Resource[@Enabled = 'true']"/>
      </head>
      <body>
        <xsl:apply-templates select="Modules/Module"/>
      </body>
    </html>
  </xsl:template>

  <!-- model.Resource: Type 0 stylesheet, 1 script, 2 icon -->
  <xsl:template match="Resource[@Type = 0]">
    <link rel="stylesheet" type="text/css" href="{Path}"/>
  </xsl:template>

  <xsl:template match="Resource[@Type = 1]">
    <script type="text/javascript" src="{Path}"></script>
  </xsl:template>

  <xsl:template match="Resource[@Type = 2]">
    <link rel="icon" type="{@MimeType}" href="{Path}"/>
  </xsl:template>

  <xsl:template match="Module">
    <div class="opModule" id="{@Name}">
      <script type="text/javascript">optimost.displayModule('<xsl:value-of select="@Name"/>');</script>
    </div>
  </xsl:template>
</xsl:stylesheet>
