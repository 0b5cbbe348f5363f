<?xml version="1.0" encoding="UTF-8"?>
<core:CityModel xmlns:core="http://www.opengis.net/citygml/1.0" xmlns:bldg="http://www.opengis.net/citygml/building/1.0" xmlns:app="http://www.opengis.net/citygml/appearance/1.0" xmlns:gml="http://www.opengis.net/gml" xmlns:xlink="http://www.w3.org/1999/xlink">
  <gml:boundedBy>
    <gml:Envelope srsName="urn:ogc:def:crs,crs:EPSG::31467,crs:EPSG::5783">
      <gml:lowerCorner>3501000 5401000 100</gml:lowerCorner>
      <gml:upperCorner>3501030 5401010 110</gml:upperCorner>
    </gml:Envelope>
  </gml:boundedBy>
  <core:cityObjectMember>
    <bldg:Building gml:id="B1">
      <gml:name>house B1</gml:name>
      <bldg:measuredHeight uom="m">10</bldg:measuredHeight>
      <bldg:lod2MultiSurface>
        <gml:MultiSurface srsName="urn:ogc:def:crs,crs:EPSG::31467,crs:EPSG::5783" srsDimension="3">
          <gml:surfaceMember>
            <gml:Polygon gml:id="B1P1">
              <gml:exterior>
                <gml:LinearRing>
                  <gml:posList>3501000 5401000 100 3501010 5401000 100 3501010 5401010 100 3501000 5401010 100 3501000 5401000 100</gml:posList>
                </gml:LinearRing>
              </gml:exterior>
            </gml:Polygon>
          </gml:surfaceMember>
          <gml:surfaceMember>
            <gml:Polygon gml:id="B1P2">
              <gml:exterior>
                <gml:LinearRing>
                  <gml:posList>3501000 5401000 100 3501010 5401000 100 3501010 5401000 110 3501000 5401000 110 3501000 5401000 100</gml:posList>
                </gml:LinearRing>
              </gml:exterior>
            </gml:Polygon>
          </gml:surfaceMember>
          <gml:surfaceMember xlink:href="#B1P1"/>
        </gml:MultiSurface>
      </bldg:lod2MultiSurface>
    </bldg:Building>
  </core:cityObjectMember>
  <core:cityObjectMember>
    <bldg:Building gml:id="B2">
      <gml:name>house B2</gml:name>
      <bldg:measuredHeight uom="m">10</bldg:measuredHeight>
      <bldg:lod2MultiSurface>
        <gml:MultiSurface srsName="urn:ogc:def:crs,crs:EPSG::31467,crs:EPSG::5783" srsDimension="3">
          <gml:surfaceMember>
            <gml:Surface gml:id="B2P1"><gml:patches><gml:PolygonPatch><gml:exterior>
                <gml:LinearRing>
                  <gml:posList>3501020 5401000 100 3501030 5401000 100 3501030 5401010 100 3501020 5401010 100 3501020 5401000 100</gml:posList>
                </gml:LinearRing>
              </gml:exterior></gml:PolygonPatch></gml:patches></gml:Surface>
          </gml:surfaceMember>
          <gml:surfaceMember>
            <gml:Polygon gml:id="B2P2">
              <gml:exterior>
                <gml:LinearRing>
                  <gml:posList>3501020 5401000 100 3501030 5401000 100 3501030 5401000 110 3501020 5401000 110 3501020 5401000 100</gml:posList>
                </gml:LinearRing>
              </gml:exterior>
            </gml:Polygon>
          </gml:surfaceMember>
          <gml:surfaceMember xlink:href="#B2P1"/>
        </gml:MultiSurface>
      </bldg:lod2MultiSurface>
    </bldg:Building>
  </core:cityObjectMember>
  <app:appearanceMember>
    <app:Appearance>
      <app:theme>colours</app:theme>
      <app:surfaceDataMember>
        <app:X3DMaterial>
          <app:diffuseColor>0.8 0.1 0.1</app:diffuseColor>
          <app:target>#B1P2</app:target>
        </app:X3DMaterial>
      </app:surfaceDataMember>
    </app:Appearance>
  </app:appearanceMember>
</core:CityModel>
