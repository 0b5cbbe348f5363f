/*
 * Stand-in for cv97.j3d.loader.X3DLoader of the CyberVRML97 Java 3D loaders, which no package
 * registry serves: reads the plain geometry of an X3D (XML encoded) file.
 */
package cv97.j3d.loader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.BranchGroup;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.sun.j3d.loaders.IncorrectFormatException;

/**
 * Reads an X3D file with the JDK's DOM parser: its elements become the same nodes as a VRML97
 * file's (attributes are fields, child elements go to their containerField) and are built the
 * same way.
 */
public class X3DLoader extends VRML97Loader {

	/** Fields that child elements go to when they name no containerField. */
	private static final Map<String, String> CONTAINER = Map.of("Appearance", "appearance", "Material", "material", "Coordinate", "coord");

	@Override
	protected BranchGroup parse(Reader reader) throws IOException {
		Element root;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// the DTD named in the DOCTYPE is not fetched
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			root = builder.parse(new InputSource(reader)).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IncorrectFormatException(e.getMessage());
		}
		if (!root.getTagName().equals("X3D")) throw new IncorrectFormatException("not an X3D file");
		NodeList scene = root.getElementsByTagName("Scene");
		if (scene.getLength() == 0) return new BranchGroup();
		return build(node((Element) scene.item(0), new HashMap<>()).fields.get("children"));
	}

	/** @return the node an element stands for */
	private VrmlNode node(Element e, Map<String, VrmlNode> defs) throws IOException {
		if (e.hasAttribute("USE")) return defs.get(e.getAttribute("USE"));
		VrmlNode n = new VrmlNode(e.getTagName());
		if (e.hasAttribute("DEF")) defs.put(e.getAttribute("DEF"), n);
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr a = (Attr) attributes.item(i);
			List<Object> words = new ArrayList<>();
			Tokens t = new Tokens(new StringReader(a.getValue()));
			while (t.peek() != null) words.add(t.next());
			n.fields.put(a.getName(), words);
		}
		for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element)) continue;
			Element child = (Element) c;
			String field = child.getAttribute("containerField");
			if (field.isEmpty()) field = CONTAINER.getOrDefault(child.getTagName(), n.type.equals("Shape") ? "geometry" : "children");
			n.fields.computeIfAbsent(field, k -> new ArrayList<>()).add(node(child, defs));
		}
		return n;
	}
}
