/*
 * Keeps a map from input schema to output schema to XSLT file path, built by scanning a stylesheet
 * folder, and mirrors it as an XML list on disk. The constructor loads config//translist.xml,
 * first writing an empty list if the file is missing. updateTransList rebuilds the in-memory map
 * from the .xslt files in a folder using Schemadetection and then rewrites the file through
 * makeDocOfTranslist. The three getters answer only from the in-memory map, which stays empty
 * until updateTransList runs. checkTransList reads the stored document and writes a copy to
 * translist.xml that keeps only File entries whose paths exist.
 */
package calsazo.xslt.gui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class TransformatioMap {
	private SAXBuilder builder;
	private Document translistDoc;
	private File file;
	private String translistFilename = "config//translist.xml";
	/**
	 * Outer key is the input schema, inner key the output schema, value the absolute stylesheet
	 * path; the LinkedHashMap keeps input schemas in the order they were first found, while the
	 * inner Hashtable has no defined order.
	 */
	private LinkedHashMap< String ,Hashtable< String, String> > translist =
							new LinkedHashMap< String, Hashtable<String, String> >();
	
	public TransformatioMap() throws JDOMException, IOException{
		file = new File(translistFilename);
		builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Writing an empty TransList first means the build below has a file to read on first
		// start.
		if(!file.exists()) {
			makeNewTranslist(file);
		}
		try {
			translistDoc = builder.build(file);
		} catch (JDOMException | IOException e) {
			// An unreadable list starts empty; updateTransList fills it from the stylesheets.
			e.printStackTrace();
			translistDoc = new Document(new Element("TransList"));
		}
	}
	
	private void makeNewTranslist(File file) {
		Document translist = new Document();
		translist.addContent(new Element("TransList"));
		writeXmlFile(translist, file.getAbsolutePath());
		this.translist.clear();
		return;
	}
	
	public void updateTransList(String path) {
		translist.clear();
		Schemadetection importer = new Schemadetection();
		File f = new File(path);
		File[] found = f.listFiles();
		// listFiles gives null when the path is not a readable directory; an empty array leaves
		// the map empty and still rewrites the list file.
		if (found == null) found = new File[0];
		for (File file : found) {
			if (file.isFile()) {
				// Only the .xslt extension is scanned, case-insensitively; .xsl files are ignored
				// here although Schemadetection handles them.
				if (file.getName().toLowerCase().endsWith(".xslt")) {
					String fullFileName = file.getAbsolutePath();
					String toType = importer.getGmlSchema(fullFileName);
					String filename = fullFileName;
					String fromType = importer.getInputSchema(fullFileName);
					Hashtable<String, String> transTypes;
					// A second stylesheet with the same input and output schema replaces the
					// first, and since listFiles returns files in no fixed order, which one
					// remains is not determined.
					if((transTypes = translist.get(fromType)) == null) {
						translist.put(fromType, (transTypes = new Hashtable<String,String>()));
					}
					transTypes.put(toType, filename);
				}
			}
		}
		makeDocOfTranslist(); //schreibt die eingelesene translist als xml...
	}
///oeffentlich verwendete Funktionen
	public Set<String> getFromSchemata() {
		return translist.keySet();
	}
	public Set<String> getToSchemata(String fromSchema) {
		// Unknown input schemas give null rather than an empty set; XSLTConverterDialog.getSchema
		// relies on that null to decide whether to preselect a schema.
		if(translist.containsKey(fromSchema)) return translist.get(fromSchema).keySet();
		return null;
	}
	public String getXSLTFilename(String fromSchema, String toSchema) {
		if(translist.containsKey(fromSchema) && translist.get(fromSchema).containsKey(toSchema))
			return translist.get(fromSchema).get(toSchema);
		return null;
	}

///Translist managen
	//LinkedHashMap: translist ----> Hashtable: transformations ---> XSLT-file
    private void makeDocOfTranslist() {
        Element root = new Element("TransList");
        for (String from : translist.keySet()) {
        	Element in = new Element("InputType");
        	LinkedList<String> soutlist = new LinkedList<String>();
        	// outlist and soutlist are kept in step by index, so the OutputType element for a type
        	// name is found at the position of that name in soutlist.
        	LinkedList<Element> outlist = new LinkedList<Element>();
            Attribute attrin = new Attribute("name",from);
            in.setAttribute(attrin);
            Hashtable<String, String> transformations = translist.get(from);
            for (String to : transformations.keySet()) {
            	String type = to;
            	Element file = new Element("File");
            	file.addContent( transformations.get(to));
            	if(soutlist.contains(type)) {
        			outlist.get(soutlist.indexOf(type)).addContent(file);
        		} else {
        			Element out = new Element("OutputType");
        			Attribute attrout = new Attribute("name",to);
        			out.setAttribute(attrout);
        			out.addContent(file);	
        			outlist.add(out);
        			soutlist.add(type);
        		}
            }
            for (Element out : outlist) in.addContent(out);
            
            root.addContent(in);
        }
        Document doc = new Document();
        doc.setRootElement(root);      
        // The path is relative, so the file lands under config in the current working directory.
        writeXmlFile(doc, translistFilename);
        // Keeping translistDoc equal to what was written lets checkTransList see the rebuilt list.
        translistDoc = doc;
    }
    
    public void checkTransList() {
    	// Expects the three-level layout written by makeDocOfTranslist; every child at each level
    	// is cast to Element.
    	Element root = translistDoc.getRootElement();
    	Element rootN = new Element("Translist");
    	List<?> inputTypes = root.getChildren();
    	for (Object objin : inputTypes) {
    		Element inType = (Element) objin;
    		Element inputN = new Element("InputType");
    		String inName = inType.getAttributeValue("name");
    		Attribute inAttr = new Attribute("name", inName);
    		inputN.setAttribute(inAttr);
            List<?> outputTypes = inType.getChildren();
            for (Object objout : outputTypes) {
            	Element outType = (Element) objout;
            	Element outputN = new Element("OutputType");
            	String outName = outType.getAttributeValue("name");
            	Attribute outAttr = new Attribute("name", outName);
            	outputN.setAttribute(outAttr);
                List<?> files = outType.getChildren();
                for (Object objfile : files) {
                    Element fileElem = (Element) objfile;
                    String filename = fileElem.getValue();
                    File file = new File(filename);
                    // A relative path is checked against the working directory; only existing
                    // entries are copied.
                    if(file.exists()) {
                    	Element fileN = new Element("File");
                    	fileN.setText(filename);
                    	outputN.addContent(fileN);
                    }
                }
                // The OutputType is added even when none of its files survived the check.
                inputN.addContent(outputN);
            }
            rootN.addContent(inputN);
    	}
    	Document docN = new Document(rootN);
    	writeXmlFile(docN, "translist.xml");   
    }

    /**
     * Pretty-prints the document to the file; I/O errors are printed and not passed to the caller.
     */
    public static void writeXmlFile(Document doc, String filename) {
      XMLOutputter outp = new XMLOutputter();
      outp.setFormat(Format.getPrettyFormat());
      try {
        outp.output(doc, new FileOutputStream(new File(filename).getAbsoluteFile()));
      }catch (FileNotFoundException e) {
        e.printStackTrace();
      }catch (IOException e) {
        e.printStackTrace();
      }
    } 
}
