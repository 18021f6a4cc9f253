<?xml version="1.0" encoding="UTF-8"?>
<!-- Taxonomy conversion (model.taxonomy.TaxonomyConverter, the taxonomy transformation tasks): a branch.taxonomies
     file (area/taxonomy/node..., as model.taxonomy.TaxonomyXml writes it) becomes a taxonomies document holding
     each taxonomy with its categories, nested as the nodes are; disabled nodes (expiration-date 0) and their
     subtrees are left out. The converter then sets the root's Branch attribute. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/area">
    <taxonomies>
      <xsl:apply-templates select="taxonomy"/>
    </taxonomies>
  </xsl:template>

  <xsl:template match="taxonomy">
    <taxonomy id="{@id}">
      <xsl:copy-of select="label|description"/>
      <xsl:apply-templates select="node[not(@expiration-date = '0')]"/>
    </taxonomy>
  </xsl:template>

  <xsl:template match="node">
    <category id="{@id}">
      <xsl:copy-of select="label|description"/>
      <xsl:apply-templates select="node[not(@expiration-date = '0')]"/>
    </category>
  </xsl:template>
</xsl:stylesheet>
