package solbelor.gui.help;

import java.io.File;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdom.Element;

/**
 * <code>TopicNode</code> is one topic of the help index: its label is the topic's
 * <code>title</code> attribute, its children are the <code>topic</code> elements nested in it.
 */
public class TopicNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 3207581316520446170L;

	/**
	 * The page of this topic, relative to the folder of the help index, or null.
	 */
	private File detailFile;

	/**
	 * Builds the node and, recursively, the nodes of the nested topics. The node does not add
	 * itself to parent: the caller does that.
	 * 
	 * @param parent the node this one will be added to
	 * @param topic the <code>topic</code> element with the attributes <code>title</code> and,
	 *            optionally, <code>file</code>
	 */
	public TopicNode(DefaultMutableTreeNode parent, Element topic) {
		// A topic without a title attribute gets a null user object.
		super(topic.getAttributeValue("title"));
		String file = topic.getAttributeValue("file");
		if (file != null) {
			// The path is kept as written and not checked for existence; resolving it against the
			// index folder is left to the caller.
			detailFile = new File(file);
		}
		// Only direct children named topic become nodes, and other elements are ignored. Deeper
		// topics are reached through the recursion.
		for (Iterator<?> iterator = topic.getChildren("topic").iterator(); iterator.hasNext();) {
			add(new TopicNode(this, (Element) iterator.next()));
		}
	}

	/**
	 * @return the topic's page relative to the folder of the help index (e.g. eng/start.html), or
	 *         null for a topic that only groups others
	 */
	public File getDetailFile() {
		return detailFile;
	}
}
