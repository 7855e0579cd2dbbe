<?xml version="1.0" encoding="UTF-8"?>
<!-- The list of trace files (FileViewerServlet's <files> document) as an HTML table. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="TRACE_FILES"/>
  <xsl:param name="FILE_NAME"/>
  <xsl:param name="FILE_SIZE"/>
  <xsl:param name="FILE_MODIFIED"/>
  <xsl:param name="HOST"/>
  <xsl:template match="/files">
    <html>
      <head><title><xsl:value-of select="$TRACE_FILES"/></title></head>
      <body>
        <h2><xsl:value-of select="$TRACE_FILES"/></h2>
        <p><xsl:value-of select="$HOST"/>: <xsl:value-of select="summary/hostname"/> (<xsl:value-of select="summary/productname"/>)</p>
        <table>
          <tr><th><xsl:value-of select="$FILE_NAME"/></th><th><xsl:value-of select="$FILE_SIZE"/></th><th><xsl:value-of select="$FILE_MODIFIED"/></th></tr>
          <xsl:for-each select="file">
            <tr>
              <td><a href="{name}?type=trace"><xsl:value-of select="name"/></a></td>
              <td><xsl:value-of select="length"/></td>
              <td><xsl:value-of select="timestamp"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
