<?xml version="1.0" encoding="UTF-8"?>
<!-- CityGML 1.0 to a plain GML 3.1.1 feature collection: the city model's envelope and each city
     object as a feature member; appearances are left out. inputSchema names the schema it reads
     (in a namespace of its own, as XSLT allows no other attribute on its root). -->
<xsl:stylesheet version="1.0" calsazo:inputSchema="cityGMLBase"
	xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:calsazo="urn:calsazo:xslt"
	xmlns:core="http://www.opengis.net/citygml/1.0"
	xmlns:gml="http://www.opengis.net/gml"
	xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
	exclude-result-prefixes="core calsazo">
	<xsl:template match="/core:CityModel">
		<gml:FeatureCollection xsi:schemaLocation="http://www.opengis.net/gml http://schemas.opengis.net/gml/3.1.1/base/feature.xsd">
			<xsl:copy-of select="gml:boundedBy"/>
			<xsl:for-each select="core:cityObjectMember/*">
				<gml:featureMember>
					<xsl:copy-of select="."/>
				</gml:featureMember>
			</xsl:for-each>
		</gml:FeatureCollection>
	</xsl:template>
</xsl:stylesheet>
