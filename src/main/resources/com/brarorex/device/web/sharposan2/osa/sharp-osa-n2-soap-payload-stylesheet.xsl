<?xml version="1.0" encoding="UTF-8"?>
<!-- Formats the OSA messages for the log: the message as it is, less the licence key and credentials of the security header. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:osa="urn:schemas-sc-jp:mfp:osa-1-1">
  <xsl:output method="xml" indent="yes" omit-xml-declaration="yes"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="osa:security-header/*">
    <xsl:copy>***</xsl:copy>
  </xsl:template>
</xsl:stylesheet>
