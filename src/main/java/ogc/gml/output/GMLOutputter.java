/*
 * Serialises a GML document tree to XML through a StAX XMLStreamWriter, with optional line breaks
 * and tab indentation. Each public output call wraps the target stream in a writer using the
 * chosen encoding and creates the XMLStreamWriter. It then walks the tree from the root through
 * outputDocument and the recursive outputNodeElement, and finally closes and drops the writer. The
 * overloads taking an AppearanceCatalogue also build a CityGMLAppearanceOutputter, which is given
 * this instance and appends appearance XML to features. The writer, the current depth and the
 * appearance outputter are held in fields for the length of one call, so one instance must not
 * write two documents at the same time.
 */
package ogc.gml.output;

import solbelor.gui.tracking.Counter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.Iterator;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ogc.gml.AnnotationElement;
import ogc.gml.Attribute;
import ogc.gml.Compilable;
import ogc.gml.Document;
import ogc.gml.GmlFeature;
import ogc.gml.Location;
import ogc.gml.Namespace;
import ogc.gml.NodeElement;
import ogc.gml.PortrayalElement;
import ogc.gml.TextElement;
import ogc.gml.citygml.AppearanceCatalogue;

public class GMLOutputter {

	/**
	 * Writer for the document being written; set at the start of each output call and reset to
	 * null at its end.
	 */
	private XMLStreamWriter out;
	
	/**
	 * Appearance writer for the current call. It is null unless the AppearanceCatalogue overload
	 * is used, and outputNodeElement checks it before appending appearances.
	 */
	private CityGMLAppearanceOutputter citygmlAppearanceOutputter;

	private boolean lineBreak;
	
	private boolean indent;
	
	private String encoding = null;
	
	private String version = null;
	
	/**
	 * Base URI of the folder holding the output file; only the File overloads and setTarget set
	 * it.
	 */
	private URI target;
	
	/**
	 * Nesting depth used for indentation. It is raised after a start tag and lowered before the
	 * matching end tag, so children of the root get one tab.
	 */
	private int currentDOMLevel;



	/**
	 * Returns the writer in use, which is null outside an output call.
	 */
	public XMLStreamWriter getOut() {
		return out;
	}

	
	
	/**
	 * The defaults give UTF-8 and XML 1.0, with no line breaks or indentation.
	 */
	public GMLOutputter() {
		super();
		lineBreak = false;
		indent = false;
		encoding = "UTF-8";
		version = "1.0";
		out = null;
	}
	
	
		
	public void output(Document document, File file)
	throws Exception {
		// The parent directory is recorded before writing, so code reading getTarget can resolve
		// paths relative to the output file.
		target = file.getParentFile().toURI();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			output(document, fos);
		} finally {
			fos.close();
		}
	}



	public void output(Document document, OutputStream stream)
	throws Exception {
		OutputStreamWriter osw;
		
		// The constructor sets UTF-8, so the document's own encoding is used only after
		// setEncoding(null). Once the field is filled here or from the platform default, it keeps
		// that value for later calls on this instance.
		if (this.encoding==null)
			this.encoding = document.getEncoding();

		if (this.encoding == null) {
			osw = new OutputStreamWriter(stream);
			this.encoding = osw.getEncoding();
		} else {
			osw = new OutputStreamWriter(stream, this.encoding);
		}

		this.out = XMLOutputFactory
			.newInstance()
			.createXMLStreamWriter(osw);
		
		// Cleared so that an appearance outputter left over from an earlier catalogue call is not
		// reused for a plain write.
		this.citygmlAppearanceOutputter = null;

		outputDocument(document);
		// Closing the XML writer does not close the underlying stream, so the caller's stream
		// stays open; the file overload closes its own FileOutputStream.
		this.out.close();
		this.out=null;
	}



	public void output(
		Document document, AppearanceCatalogue appearanceCatalogue, File file)
	throws Exception {
		target = file.getParentFile().toURI();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			output( document, appearanceCatalogue, fos);
		} finally {
			fos.close();
		}
	}



	public void output(Document document, AppearanceCatalogue appearanceCatalogue, OutputStream stream)
	throws FactoryConfigurationError, Exception {
		OutputStreamWriter osw;
		
		// Encoding is resolved exactly as in the overload without a catalogue.
		if (this.encoding==null)
			this.encoding = document.getEncoding();

		if (this.encoding == null) {
			osw = new OutputStreamWriter(stream);
			this.encoding = osw.getEncoding();
		} else {
			osw = new OutputStreamWriter(stream, this.encoding);
		}

		this.out = XMLOutputFactory
			.newInstance()
			.createXMLStreamWriter(osw);
		
		// Appearance output needs the GML, CityGML (0.4 namespace, else the 1.0 appearance one)
		// and XLink namespaces as declared in the document.
		this.citygmlAppearanceOutputter = new CityGMLAppearanceOutputter(
				this,
				appearanceCatalogue,
				document.getGmlNamespace(),
				document.getNamespaceByURI("http://www.citygml.org/citygml/1/0/0") != null
					? document.getNamespaceByURI("http://www.citygml.org/citygml/1/0/0")
					: document.getNamespaceByURI("http://www.opengis.net/citygml/appearance/1.0"),
				document.getNamespaceByURI("http://www.w3.org/1999/xlink"));

		outputDocument(document);
		this.out.close();
		this.out=null;
	}



	private void outputDocument(Document document)
	throws Exception {
		NodeElement document_node;
		
		this.currentDOMLevel = 0;

		// Resets the shared Counter fields before the walk; outputNodeElement then updates
		// Counter.message at each node.
		Counter.current = -1L;
		Counter.description = "export scene as GML";

		// Picks the fullest writeStartDocument overload that the set fields allow, so a null
		// encoding or version falls back to the writer's defaults.
		if ((this.encoding != null) && (this.version != null))
			this.out.writeStartDocument(this.encoding, this.version);
		else if (this.version != null)
			this.out.writeStartDocument(this.version);
		else
			this.out.writeStartDocument();
		
		if (this.lineBreak)
			this.out.writeCharacters("\n");

		document_node = (NodeElement)document.getRoot();
		
		// Namespace declarations are passed only with the root, so all of them are declared once
		// on the root element and inherited below it.
		this.outputNodeElement(document_node, document.getNamespaces());

		/*
		 * Finish the outputter
		 */
		this.out.writeEndDocument();
	}



	/**
	 * Writes one element and, recursively, its subtree. An element with children gets a start tag,
	 * namespace declarations when given, attributes, each child by kind, any CityGML appearance,
	 * and an end tag. An element without children becomes an empty element with attributes.
	 */
	private void outputNodeElement(NodeElement node, Iterator namespaces)
	throws Exception {
		Namespace namespace;
		Iterator children;
		Iterator xmlns_iter;
		Object child;
		Namespace xmlns;

		boolean decompiled;

		Counter.message = new StringBuilder("current depth(").append(this.currentDOMLevel).append(") :: ").append(node.getLocalName()).toString();

		namespace = node.getNamespace();

		// A Compilable node that reports itself compiled is taken out of that state so its
		// children can be read. The flag ensures that only nodes changed here are compiled again
		// at the end.
		decompiled=false;
		if ((node instanceof Compilable) && ((Compilable)node).isCompiled()) {
			((Compilable)node).decompile();
			decompiled=true;
		}

		if (node.hasChildren()) {
			// A prefixed, namespaced start tag is used only when prefix and URI are both set;
			// otherwise only the local name is written.
			if ((namespace != null) && (namespace.getPrefix() != null) && (namespace.getUri() != null))
				this.out.writeStartElement(namespace.getPrefix(), node.getLocalName(), namespace.getUri());
			else
				this.out.writeStartElement(node.getLocalName());

			/*
			 * write namespaces
			 */
			if (namespaces != null) {
				// StAX accepts namespace declarations and attributes only right after the start
				// tag, so they are written before any child content.
				xmlns_iter = namespaces;
				while (xmlns_iter.hasNext()) {
					xmlns = (Namespace)xmlns_iter.next();
					this.out.writeNamespace(xmlns.getPrefix(), xmlns.getUri());
				}
			}
				
			// Raised after the start tag, so children are indented one level deeper than this
			// element.
			this.currentDOMLevel++;

			/*
			 * write attributes
			 */
			this.outputAttributes(node);

			children = node.getChildren();
			while (children.hasNext()) {
				child = children.next();

				if (child instanceof NodeElement) {
					this.format();
					outputNodeElement((NodeElement)child, null);
					// After the last child, a line break with one tab fewer puts this element's
					// end tag on its own level. For example, with indentation on, each root child
					// gets a newline and one tab; after the last one formatFinal writes a newline
					// with no tab, so the root end tag starts the line.
					if (!children.hasNext())
						this.formatFinal();
				} else if (child instanceof TextElement) {
					// Text gets no format calls, so no whitespace is added to its content.
					this.out.writeCharacters(((TextElement)child).getContent());
				} else if (child instanceof Location) {
					this.format();
					outputLocation((Location)child);
					if (!children.hasNext())
						this.formatFinal();
				} else if (child instanceof AnnotationElement) {
					this.format();
					this.out.writeComment(((AnnotationElement)child).getAnnotation());
					if (!children.hasNext())
						this.formatFinal();
				} else if (child instanceof PortrayalElement) {
					PortrayalElement portrayalaElement = (PortrayalElement)child;
					// A portrayal child is rebuilt into an element by its definition from its
					// stored content, then written like any node element.
					child = portrayalaElement.getDefinition().recreate( portrayalaElement.getContent());
					this.format();
					outputNodeElement((NodeElement)child, null);
					if (!children.hasNext())
						this.formatFinal();
				} else {
					// Any other kind of child is reported on standard output and skipped, and the
					// rest of the document is still written.
					System.out.println(new StringBuilder("unable to output the following document element :: ").append(child.getClass().getCanonicalName()).toString());;
				}
			}
			
			/*
			 * append appearance definition an available
			 */
			if (node instanceof GmlFeature) {
				// Appearance XML is appended only during a catalogue call, and only for a feature
				// the appearance outputter reports as having one. It is written after all ordinary
				// children and before the end tag.
				if (this.citygmlAppearanceOutputter != null) {
					if (this.citygmlAppearanceOutputter.isXMLAppearanceAvailable((GmlFeature)node)) {
						this.out.writeCharacters("\t");
						this.citygmlAppearanceOutputter.attachXMLAppearance((GmlFeature)node);
						this.formatFinal();							
					}
				}
			}

			this.currentDOMLevel--;

			this.out.writeEndElement();
		} else {
			// A childless element gets its own line break and indentation. Depth is not changed,
			// because nothing nests inside it.
			this.format();

			if ((namespace != null) && (namespace.getPrefix() != null) && (namespace.getUri() != null))
				this.out.writeEmptyElement(namespace.getPrefix(), node.getLocalName(), namespace.getUri());
			else
				this.out.writeEmptyElement(node.getLocalName());
				
			/*
			 * write attributes
			 */
			this.outputAttributes(node);
		}
		
		Counter.message = new StringBuilder("current depth(").append(this.currentDOMLevel).append(") :: ").append(node.getLocalName()).toString();

		// Restores the compiled state only if this call changed it.
		if ((node instanceof Compilable) && decompiled) {
			((Compilable)node).compile();
		}
	}

	
	
	/**
	 * Writes each attribute by index, from 0 up to countAttributes minus one. An attribute is
	 * qualified only when its namespace has both prefix and URI and the prefix is not blank;
	 * otherwise it is written unqualified.
	 */
	private void outputAttributes(NodeElement node) throws XMLStreamException {
		Attribute attribute;
		Namespace namespace;
		
		for (int i = 0; i < node.countAttributes(); i++) {
			attribute = node.getAttribute(i);
			
			namespace = attribute.getNamespace();
			if ((namespace != null) && (namespace.getPrefix() != null) && (namespace.getUri() != null)) {
				if (namespace.getPrefix().trim().length()>0)
					this.out.writeAttribute(
							namespace.getPrefix(),
							namespace.getUri(),
							attribute.getLocalName(),
							attribute.getValue());
				else
					this.out.writeAttribute(
							attribute.getLocalName(),
							attribute.getValue());
			} else
				this.out.writeAttribute(attribute.getLocalName(), attribute.getValue());
		}
	}


	
	/**
	 * Writes a coordinate list as gml:posList when it holds more than one point, and as gml:pos
	 * otherwise, with srsDimension and, when present, srsName. The point count uses integer
	 * division: 6 values at dimension 3 give 2 and a posList, while 3 values give 1 and a pos.
	 * Null data counts as length 0 and yields an empty pos. A dimension of 0 throws
	 * ArithmeticException.
	 */
	private void outputLocation(Location location)
	throws XMLStreamException {
		
		double value[] = location.getData();
		int length = value == null ? 0 : value.length;
		int i;
		
		if (length /  location.getDimension() > 1) {
			// The GML prefix comes from the writer's namespace context, which holds the
			// declarations written on the root.
			this.out.writeStartElement(this.out.getPrefix("http://www.opengis.net/gml"), "posList", "http://www.opengis.net/gml");
			this.out.writeAttribute("srsDimension", String.valueOf(location.getDimension()));
			if (location.getSrsName() != null)
				this.out.writeAttribute("srsName", location.getSrsName());
	
			// Values are joined by single spaces with none after the last, e.g. 1.0 2.0 3.0.
			for (i=0; i<length; i++) {
				this.out.writeCharacters(String.valueOf(value[i]));
				if (i < length - 1)
					this.out.writeCharacters(" ");
			}
		} else {
			this.out.writeStartElement(this.out.getPrefix("http://www.opengis.net/gml"), "pos", "http://www.opengis.net/gml");
			this.out.writeAttribute("srsDimension", String.valueOf(location.getDimension()));
			if (location.getSrsName() != null)
				this.out.writeAttribute("srsName", location.getSrsName());
	
			for (i=0; i<length; i++) {
				this.out.writeCharacters(String.valueOf(value[i]));
				if (i < length - 1)
					this.out.writeCharacters(" ");
			}
		}
		this.out.writeEndElement();
	}

	

	/**
	 * When lineBreak is on, starts a new line; when indent is also on, adds one tab per level of
	 * current depth.
	 */
	protected void format()
	throws XMLStreamException {
		if (this.lineBreak) {
			this.out.writeCharacters("\n");
			if (this.indent)
				for (int i = 0; i < this.currentDOMLevel; i++)
					this.out.writeCharacters("\t");
		}
	}

	
	
	/**
	 * Like format but one tab shallower, so the parent's end tag lines up with its start tag.
	 */
	protected void formatFinal()
	throws XMLStreamException {
		if (this.lineBreak) {
			this.out.writeCharacters("\n");
			if (this.indent)
				for (int i = 0; i < this.currentDOMLevel-1; i++)
					this.out.writeCharacters("\t");
		}
	}

	
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}



	/**
	 * @return Returns the indent.
	 */
	public boolean isIndent() {
		return indent;
	}



	/**
	 * @param indent The indent to set.
	 */
	public void setIndent(boolean indent) {
		this.indent = indent;
	}



	/**
	 * @return Returns the lineBreak.
	 */
	public boolean isLineBreak() {
		return lineBreak;
	}



	/**
	 * @param lineBreak The lineBreak to set.
	 */
	public void setLineBreak(boolean lineBreak) {
		this.lineBreak = lineBreak;
	}



	/**
	 * @return Returns the version.
	 */
	public String getVersion() {
		return version;
	}



	/**
	 * @param version The version to set.
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	
	
	/**
	 * This method and decreaseDomLevel let code writing into this outputter's stream keep the
	 * depth used by format and formatFinal in step with its own nesting.
	 */
	protected void increaseDomLevel() { 
		this.currentDOMLevel++;
	}
	
	
	
	protected void decreaseDomLevel() { 
		this.currentDOMLevel--;
	}


	public URI getTarget() {
		return target;
	}

	public void setTarget(URI target) {
		this.target = target;
	}

}
