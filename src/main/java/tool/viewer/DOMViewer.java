package tool.viewer;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>DOMViewer</code> shows a DOM document as a tree: one node per element, labelled with
 * its name, holding its attributes ("@name = value"), its text and its child elements in
 * document order.
 */
public class DOMViewer extends JScrollPane {
	private static final long serialVersionUID = -2617358461927744105L;

	/**
	 * Builds the tree of the document's root element; the root and its children are shown
	 * expanded.
	 */
	public DOMViewer(Document document) {
		JTree tree = new JTree(createNode(document.getDocumentElement()));
		// Row 0 is the root; expanding it shows its direct children only.
		tree.expandRow(0);
		setViewportView(tree);
	}

	/**
	 * Texts made only of white space (the indentation between elements) get no node.
	 */
	private DefaultMutableTreeNode createNode(Node element) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(element.getNodeName());
		// Only elements reach here, so attributes is never null. Attributes come before child
		// nodes, in the map's order, which need not be document order.
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			node.add(new DefaultMutableTreeNode("@" + attribute.getNodeName() + " = " + attribute.getNodeValue()));
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				node.add(createNode(child));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				// A text split by a CDATA section shows as several nodes.
				String text = child.getNodeValue().trim();
				if (text.length() > 0) {
					node.add(new DefaultMutableTreeNode(text));
				}
			}
		}
		return node;
	}
}
