/*
 * Common contract for building an ogc.gml.Document from a source, with an optional origin and a
 * registry of Gml objects keyed by URI.
 */
package ogc.gml.util.sax.reader;

import igg.aristoteles.registry.Registry;

import java.awt.Component;
import java.io.IOException;
import java.net.URI;

import javax.vecmath.Point3d;

import ogc.gml.Document;
import ogc.gml.Gml;

import org.xml.sax.SAXException;

public interface Reader
{
	public Document parse(Point3d originDown, Registry<URI, Gml> registy, Component application) throws SAXException, IOException;
}
