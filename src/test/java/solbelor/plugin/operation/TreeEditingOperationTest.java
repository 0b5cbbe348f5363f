/*
 * Drives tools > treeediting on imported copies of the city. openTree imports a copy, runs the
 * first registered operator, polls for the editor dialog, selects the scene by file name, and
 * stores the dialog and tree in fields for the test. path and row map a document element to its
 * tree path and then to a screen point. drag uses Robot to move the real mouse between rows, so
 * these tests need a visible display and an unobstructed window. Each test then inspects the
 * document's elements after a mouse drag or a removal through the tree model.
 */
package solbelor.plugin.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JComboBox;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import ogc.gml.Document;
import ogc.gml.NodeElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import igg.aristoteles.extension.gml.GmlMultiSceneImporter;
import solbelor.Program;
import solbelor.Solbelor;
import solbelor.plugin.AbstractSceneOperator;
import solbelor.plugin.operation.treeEditing.TreeEditorDialog;
import solbelor.plugin.operation.treeEditing.TreeNode;
import solbelor.portrayal.GmlScene3d;

/**
 * tools > treeediting: choose the scene, drag a node onto another one.
 */
public class TreeEditingOperationTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();


	/**
	 * This is a depth-first, preorder search that compares node content by identity. It returns
	 * the first matching path, or null when the element has no node below the given path.
	 */
	private static TreePath path(TreePath path, NodeElement element)
	{
		TreeNode node = (TreeNode) path.getLastPathComponent();
		if (node.getContent() == element) return path;
		for (int i = 0; i < node.getChildCount(); i++) {
			TreePath found = path(path.pathByAddingChild(node.getChildAt(i)), element);
			if (found != null) return found;
		}
		return null;
	}

	private static Point row(JTree tree, NodeElement element) throws Exception
	{
		Point[] point = new Point[1];
		SwingUtilities.invokeAndWait(() -> {
			TreePath path = path(new TreePath(tree.getModel().getRoot()), element);
			// makeVisible expands every ancestor so that getPathBounds returns the row's
			// rectangle. A null path here would fail at bounds.x.
			tree.makeVisible(path);
			Rectangle bounds = tree.getPathBounds(path);
			// The point is 10 pixels right of the row's left edge and at its vertical middle,
			// converted to screen coordinates because Robot moves the real pointer.
			point[0] = new Point(bounds.x + 10, bounds.y + bounds.height / 2);
			SwingUtilities.convertPointToScreen(point[0], tree);
		});
		return point[0];
	}

	private TreeEditorDialog dialog;
	private JTree tree;

	/** Opens tools > treeediting on a copy of the city, named name, and chooses its scene. @return its document */
	private Document openTree(String name) throws Exception
	{
		Solbelor app = Program.start();
		File file = this.folder.newFile(name);
		Files.copy(new File("src/test/resources/city.gml").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		((GmlMultiSceneImporter) app.getViewer().getImporterByClassPath(GmlMultiSceneImporter.class.getCanonicalName()))
				.executeImport(new File[] { file }, false, true, true, false);
		// The first operator the loader returns is assumed to be the tree-editing one.
		AbstractSceneOperator operation = app.getPluginLoader().getOperator().iterator().next();
		operation.getAction().actionPerformed(null);
		dialog = null;
		// This polls every 100 ms, with no time limit, until a showing TreeEditorDialog appears.
		while (dialog == null) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window instanceof TreeEditorDialog && window.isShowing()) dialog = (TreeEditorDialog) window;
		}
		JComboBox<?> scenes = Program.components(dialog.getContentPane(), JComboBox.class).get(0);
		GmlScene3d scene = null;
		for (int i = 0; i < scenes.getItemCount(); i++)
			if (name.equals(((GmlScene3d) scenes.getItemAt(i)).getGml().getFilename())) scene = (GmlScene3d) scenes.getItemAt(i);
		final Object chosen = scene;
		SwingUtilities.invokeAndWait(() -> scenes.setSelectedItem(chosen));
		tree = Program.components(dialog.getContentPane(), JTree.class).get(0);
		final Window shown = dialog;
		SwingUtilities.invokeAndWait(() -> {
			// A fixed size at the screen origin, brought to the front, keeps the rows Robot aims
			// at inside this window.
			shown.setBounds(0, 0, 600, 700);
			shown.toFront();
		});
		// The tree's root must hold the document root of the chosen scene, which shows the tree
		// was built for that scene.
		assertSame(scene.getGml().getRoot(), ((TreeNode) tree.getModel().getRoot()).getContent());
		return scene.getGml();
	}

	/** Drags the row of one element onto the row of the other with the mouse. */
	private void drag(NodeElement element, NodeElement onto) throws Exception
	{
		Robot robot = new Robot();
		// The first call's point is discarded; the point for element is taken again on the next
		// line.
		row(tree, element);
		Point from = row(tree, element), to = row(tree, onto);
		robot.mouseMove(from.x, from.y);
		robot.delay(200);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			// The drag moves in 20 equal integer steps with 30 ms pauses. For example, from y 100
			// to y 300, step 5 gives 100 + 200·5/20 = 150.
			robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);
			robot.delay(30);
		}
		robot.delay(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// After the release, the delay, waitForIdle and an empty invokeAndWait let the drop and
		// its queued events finish before the assertions read the document.
		robot.delay(1000);
		robot.waitForIdle();
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void dragsNodeOntoAnotherNode() throws Exception
	{
		Document doc = openTree("tree.gml");
		NodeElement b1 = (NodeElement) doc.getRegistratedElement("#B1");
		NodeElement b2 = (NodeElement) doc.getRegistratedElement("#B2");
		NodeElement lod1 = (NodeElement) b1.getFirstChild("lod1MultiSurface");
		drag(lod1, b2);

		// moved under the second building as its last child
		assertNull(b1.getFirstChild("lod1MultiSurface"));
		Object[] children = b2.getChildArray();
		// After the move, the last child must report the second building as its parent element.
		assertSame(b2, ((NodeElement) children[children.length - 1]).getParentElement());
		assertEquals("lod1MultiSurface", ((NodeElement) children[children.length - 1]).getLocalName());
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	public void nodeRemovedThroughTheTreeModelLeavesTheDocument() throws Exception
	{
		Document doc = openTree("removed.gml");
		NodeElement b1 = (NodeElement) doc.getRegistratedElement("#B1");
		TreePath lod1 = path(new TreePath(tree.getModel().getRoot()), (NodeElement) b1.getFirstChild("lod1MultiSurface"));
		// The node is removed through the Swing tree model on the event thread, and the assertion
		// checks that the removal reaches the document.
		SwingUtilities.invokeAndWait(() -> ((DefaultTreeModel) tree.getModel()).removeNodeFromParent((TreeNode) lod1.getLastPathComponent()));
		assertNull(b1.getFirstChild("lod1MultiSurface"));
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	public void dragsObjectOntoPropertyButNotOntoObject() throws Exception
	{
		Document doc = openTree("members.gml");
		NodeElement b1 = (NodeElement) doc.getRegistratedElement("#B1");
		NodeElement b2 = (NodeElement) doc.getRegistratedElement("#B2");
		NodeElement member1 = (NodeElement) b1.getParentElement(), member2 = (NodeElement) b2.getParentElement();
		TreePath root = new TreePath(tree.getModel().getRoot());
		// A building node does not accept another building node as a child, so the drag targets
		// the member that holds the second building.
		assertFalse(((TreeNode) path(root, b2).getLastPathComponent()).allowsAsChild((TreeNode) path(root, b1).getLastPathComponent()));
		drag(b1, member2);

		// the first building is now the last object of the second member
		assertEquals(0, member1.getChildArray().length);
		Object[] children = member2.getChildArray();
		// The second member now holds two children: its own building first, then the moved one.
		assertEquals(2, children.length);
		assertSame(member2, ((NodeElement) children[1]).getParentElement());
		assertEquals("Building", ((NodeElement) children[1]).getLocalName());
		SwingUtilities.invokeAndWait(dialog::dispose);
	}
}
