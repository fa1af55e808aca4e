package com.m7.wide.jstudio.tags.treetagedit;

import com.m7.swing.GridPanel;
import com.m7.swing.resources.ResourceKeys;
import com.m7.util.SwingUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.TagEditUtil;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A panel that displays a navigation tree of tag elements with buttons
 * to add, remove, edit and reorder them.
 *
 */
public abstract class ElementTreePanel extends JPanel
{
	/**
	 * Constructs an ElementTreePanel that allows children to be added
	 * at every level.
	 */
	public ElementTreePanel(TagElem tagElem)
	{
		this(tagElem, true);
	}

	/**
	 * Constructs an ElementTreePanel.
	 * @param tagElem  the element to wrap
	 * @param allowMultipleLevels whether children can be added
	 * 		to nodes other than the root.
	 */
	public ElementTreePanel(TagElem tagElem, boolean allowMultipleLevels)
	{
		// Work on a clone of the tag
		TagElem clone = (TagElem)tagElem.clone();
		mAllowMultipleLevels = allowMultipleLevels;
		setLayout(new BorderLayout(5,5));
		mRoot = new NavigationNode(clone);
		addChildren(mRoot);
		// The tree is built from the full element hierarchy before the model is created, so no
		// insert events are needed for the initial nodes.
		mTree = new JTree(new DefaultTreeModel(mRoot));
		mTree.setCellRenderer(new NavigationRenderer());
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mTree.setShowsRootHandles(true);
		mTree.setScrollsOnExpand(true);
		mTree.setExpandsSelectedPaths(true);
		mTree.setRootVisible(true);
		SwingUtil.expandTreeNodes(mTree);
		// This selects the root before the selection listener is attached, so the listener does
		// not run for it.
		if (mTree.getRowCount() > 0)
			mTree.setSelectionRow(0);
		mTree.getSelectionModel().addTreeSelectionListener(
			new TreeSelectionListener()
			{
				public void valueChanged(TreeSelectionEvent e)
				{
					updateButtons();
				}
			});
		mTree.addMouseListener(
			new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					// Editing uses the current selection, which the press on the first click has
					// already set.
					if (e.getClickCount() == 2 && getSelectedNode() != null)
						editElem(getSelectedNode());
				}
			});
		JScrollPane scroller = new JScrollPane(mTree)
			{
				public Dimension getPreferredSize()
				{
					// Fixed size regardless of how many nodes the tree holds.
					return new Dimension(250, 280);
				}
			}; 
		GridPanel buttonPanel = new GridPanel();
		mAddButton = 
			new JButton(NitroxResourceUtil.getInstance()
						.getMessage(ResourceKeys.baseName(), "editable.list.add"));
		buttonPanel.add(mAddButton);
		mRemoveButton = 
			new JButton(NitroxResourceUtil.getInstance()
						.getMessage(ResourceKeys.baseName(), "editable.list.remove"));
		buttonPanel.add(mRemoveButton);
		mEditButton = 
			new JButton(NitroxResourceUtil.getInstance()
						.getMessage(ResourceKeys.baseName(),"editable.list.edit"));
		buttonPanel.add(mEditButton);
		mUpButton = 
			new JButton(NitroxResourceUtil.getInstance()
						.getMessage(ResourceKeys.baseName(), "editable.list.up"));
		buttonPanel.add(mUpButton);
		mDownButton = 
			new JButton(NitroxResourceUtil.getInstance()
						.getMessage(ResourceKeys.baseName(), "editable.list.down"));
		buttonPanel.add(mDownButton);
		buttonPanel.addFiller();

		mAddButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					addElem(getSelectedNode());
				}
			});
		mRemoveButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					removeElem(getSelectedNode());
				}
			});
		mEditButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					editElem(getSelectedNode());
				}
			});

		mUpButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					moveUp(getSelectedNode());
				}
			});
		mDownButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					moveDown(getSelectedNode());
				}
			});
		// Sets the initial button state, because the row 0 selection above was made before the
		// listener existed.
		updateButtons();
		add(scroller, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.EAST);
	}

	/**
	 * Gets a list of child elements of the given tag element.
	 * These are the tags which will be added as children on the
	 * navigation tree.
	 */
	protected abstract List getChildren(TagElem parentElem);

	/**
	 * Create a new child of the given parent tag element.  The new element
	 * is shown in a tag editor before it is appended to the parent.
	 */
	protected abstract TagElem createTagElem(TagElem parent);

	/**
	 * Gets the group name used to filter the attribute panels.  The name is
	 * passed to tag editors implementing {@link FilterGroup}, which then
	 * filter out the attribute panel with the corresponding group name.
	 *
	 * <p>Return null to not set a group name.
	 */
	protected abstract String getFilterGroupName();

	//=-=-=-=-=-=-=-=-=-=--=-=-=-=-=-=-=-=-=-=-=-=-
	private void addChildren(NavigationNode parent)
	{
		// Each child node gets its own subtree before it is attached to its parent; tree order
		// follows the order of the getChildren list.
		TagElem tag = parent.getTagElem();
		List tags = getChildren(tag);
		Iterator iter = tags.iterator();
		while(iter.hasNext())
		{
			TagElem child = (TagElem)iter.next();
			NavigationNode childNode = new NavigationNode(child);
			// Recursively add children
			addChildren(childNode);
			parent.add(childNode);
		}
	}

	private NavigationNode getSelectedNode()
	{
		// With single selection mode there is at most one selected path; null means nothing is
		// selected.
		TreePath path = mTree.getSelectionPath();
		if(path != null)
			return (NavigationNode)path.getLastPathComponent();
		return null;
	}

	private void editElem(NavigationNode node)
	{
		// The root element is never edited here.
		if(node.getParent() == null)
			return;
		TagElem elem = node.getTagElem();
		TagEditor tagEditor = TagEditorFactory.createTagEditor(elem);
		if(tagEditor instanceof FilterGroup)
			if(getFilterGroupName() != null)
				((FilterGroup)tagEditor).setGroupName(getFilterGroupName());
		// A cancelled dialog leaves the tree untouched; otherwise the node is redrawn so a changed
		// label or image shows.
		if(!tagEditor.showTagDialog(false))
			return;
		((DefaultTreeModel)mTree.getModel()).nodeChanged(node);
	}

	private void addElem(NavigationNode node)
	{
		TagElem parent = node.getTagElem();
		TagElem elem = createTagElem(parent);

		// Show tag editor for element
		TagEditor tagEditor = TagEditorFactory.createTagEditor(elem);
		if(tagEditor instanceof FilterGroup)
			if(getFilterGroupName() != null)
				((FilterGroup)tagEditor).setGroupName(getFilterGroupName());
		// If the dialog is cancelled, the parent is not modified and no tree node is added.
		if(!tagEditor.showTagDialog(true))
			return;

		parent.appendChild(elem);

		// Ensure an end tag if the new element is not empty
		if(elem.getChildrenCount() > 0)
			ElementUtil.ensureEndTag(parent, elem);

		DocumentElement endTag = ElementUtil.getEndTag(parent);

		// If this parent tag is a child of another tag and does not have an end tag,
		// ensure the end tag within its own parent.
		if(endTag == null && parent.getParent() != null && node != mRoot)
			ElementUtil.ensureEndTag((TagElem)parent.getParent(), parent);

		// Place the element after the last one.  This assumes the getChildren()
		// method returns a list which is properly ordered.
		int index=node.getChildCount();
		// Index equals the current child count, so the new node goes to the end, matching
		// appendChild above.
		NavigationNode child=new NavigationNode(elem);
		((DefaultTreeModel)mTree.getModel()).insertNodeInto(child, node, index);
		TreePath path = new TreePath(child.getPath());
		mTree.setSelectionPath(path);
		mTree.scrollPathToVisible(path);
	}

	private void removeElem(NavigationNode node)
	{
		TagElem elem = node.getTagElem();
		NavigationNode parentNode = (NavigationNode)node.getParent();
		((DefaultTreeModel)mTree.getModel()).removeNodeFromParent(node);

		// Get the parent so we can test that it contains whitespace only
		DocumentElement parent = elem.getParent();
		DocModifierUtil.deleteEntireTag(elem);

		// If the parent now only contains white space, replace it with
		// an empty clone of itself.
		if(containWhitesOnly(parent) && parentNode != mRoot)
		{
			TagElem clone = reinsertElem((TagElem)parent);
			parentNode.setTagElem(clone);
		}
	}

	/**
	 * An element with no children counts as whitespace-only and returns true.
	 */
	private boolean containWhitesOnly(DocumentElement elem)
	{
		int n = elem.getChildrenCount();
		for(int i=0 ; i<n ; i++)
		{
			DocumentElement child = elem.getChild(i);
			int childType = child.getType();
			if(childType != DocumentElement.WHITE_ELEMENT)
				return false;
		}
		return true;
	}

	private TagElem reinsertElem(TagElem elem)
	{
		// Insert the clone BEFORE the element so that the clone
		// will be used in the navigation tree.
		TagElem clone = (TagElem)elem.clone(false);
		// The clone keeps the tag but has its text cleared.
		clone.setText(null);
		DocumentElement parent = elem.getParent();
		parent.insertChildBefore(clone, elem);
		DocModifierUtil.deleteEntireTag(elem);
		// The caller points the tree node at this clone, because the old element is deleted from
		// the document.
		return clone;
	}

	private void moveUp(NavigationNode node)
	{
		TagElem elem = node.getTagElem();
		TagElem prevElem = ElementUtil.getSamePrevSibling(elem);
		if(prevElem == null)
			return;

		DocumentElement parent = elem.getParent();
		// The previous sibling is re-inserted as a clone after this element; the element itself
		// stays where it is.
		DocumentElement clone = (DocumentElement)prevElem.clone();
		DocModifierUtil.deleteEntireTag(prevElem);
		
		// Make the clone a child of a DocFragmentElem
		DocFragmentElem fragment = new DocFragmentElem(clone);
		TagElem refElem = ElementUtil.getSameNextSibling(elem);
		if(refElem == null)
			refElem = ElementUtil.getNextSiblingTag(elem);
		parent.insertChildBefore(fragment, refElem);
		NavigationNode prevNode = (NavigationNode)node.getPreviousSibling();
		NavigationNode parentNode = (NavigationNode)node.getParent();
		// Index of node is taken before prevNode is removed. Example: prevNode at 2, node at 3
		// gives index 3; after removal node is at 2 and prevNode goes in at 3, right after it.
		int index = ((DefaultTreeModel)mTree.getModel()).getIndexOfChild(prevNode.getParent(), node);
		((DefaultTreeModel)mTree.getModel()).removeNodeFromParent(prevNode);
		((DefaultTreeModel)mTree.getModel()).insertNodeInto(prevNode, parentNode, index);
		// The node must refer to the inserted clone, since prevElem was deleted from the document.
		prevNode.setTagElem((TagElem)clone);
		rebindChildren(prevNode);
		updateButtons();
	}

	private void moveDown(NavigationNode node)
	{
		TagElem elem = node.getTagElem();
		TagElem nextElem = ElementUtil.getSameNextSibling(elem);
		if(nextElem == null)
			return;

		DocumentElement parent = elem.getParent();
		// The next sibling is moved in front of this element as a clone; the element itself is not
		// moved.
		DocumentElement clone = (DocumentElement)nextElem.clone();
		DocModifierUtil.deleteEntireTag(nextElem);
		// Make the clone a child of a DocFragmentElem
		DocFragmentElem fragment = new DocFragmentElem(clone);
		parent.insertChildBefore(fragment, elem);

		NavigationNode nextNode = (NavigationNode)node.getNextSibling();
		NavigationNode parentNode = (NavigationNode)node.getParent();
		// Example: node at 3, nextNode at 4 gives index 3; after removal nextNode goes in at 3,
		// pushing node to 4.
		int index = ((DefaultTreeModel)mTree.getModel()).getIndexOfChild(nextNode.getParent(), node);
		((DefaultTreeModel)mTree.getModel()).removeNodeFromParent(nextNode);
		((DefaultTreeModel)mTree.getModel()).insertNodeInto(nextNode, parentNode, index);
		// The node must refer to the inserted clone, since nextElem was deleted from the document.
		nextNode.setTagElem((TagElem)clone);
		rebindChildren(nextNode);
		updateButtons();
	}

	private void rebindChildren(NavigationNode node)
	{
		// Point the child nodes at the elements of the node's current tag element.
		List tags = getChildren(node.getTagElem());
		int n = node.getChildCount();
		for(int i=0 ; i<n ; i++)
		{
			NavigationNode childNode = (NavigationNode)node.getChildAt(i);
			childNode.setTagElem((TagElem)tags.get(i));
			rebindChildren(childNode);
		}
	}

	private void updateButtons()
	{
		NavigationNode node = getSelectedNode();		
		boolean valid = (node != null);
		// Despite its name, isRoot is true only for a node that has a parent, that is, any node
		// except the root.
		boolean isRoot = node != null && node.getParent() != null;
		boolean canAdd = true;
		// When only one level is allowed, children can be added only to the root.
		if(isRoot && !mAllowMultipleLevels)
			canAdd = false;

		mAddButton.setEnabled(valid && canAdd);
		mRemoveButton.setEnabled(valid && isRoot);
		mEditButton.setEnabled(valid && isRoot);
		
		boolean upEnabled = false;
		boolean downEnabled = false;
		// Up and Down are enabled only when a sibling of the same kind exists in that direction.
		if(node != null && isRoot)
		{
			TagElem element = node.getTagElem();
			upEnabled = ElementUtil.getSamePrevSibling(element) != null;
			downEnabled = ElementUtil.getSameNextSibling(element) != null;
		}

		if(mUpButton != null && mDownButton != null)
		{
			mUpButton.setEnabled(upEnabled);
			mDownButton.setEnabled(downEnabled);      
		}
	}

	/**
	 * Gets the modified root tag element from the panel.
	 */
	public TagElem getModifiedTag()
	{
		return mRoot.getTagElem();
	}
	
	//=-=-=-=-=-=-=-=-=-=-=-=-=-=--==--=-=-=-=-=-=-=-=-=-=-
	private NavigationNode mRoot;

	private JTree mTree;
	private JButton mAddButton;
	private JButton mRemoveButton;
	private JButton mEditButton;
	private JButton mUpButton;
	private JButton mDownButton;
	private boolean mAllowMultipleLevels;
	
	private static class NavigationNode extends DefaultMutableTreeNode
	{
		public NavigationNode(TagElem tagElem)
		{
			super(tagElem);
		}

		public TagElem getTagElem()
		{
			return (TagElem)getUserObject();
		}

		public void setTagElem(TagElem tagElem)
		{
			setUserObject(tagElem);
		}
		
		/**
		 * JTree uses this string as the node label; a LabelElem label takes precedence over the
		 * tag's display name.
		 */
		public String toString()
		{
			TagElem elem = getTagElem();
			if(elem instanceof LabelElem)
				return ((LabelElem)elem).getLabel();
			else
				return elem.getTagDefinition().getDisplayName();
		}
	}
	
	/**
	 * Tree cell renderer used to display the images for the navigation
	 * tree.
	 */
	private static class NavigationRenderer extends DefaultTreeCellRenderer
	{
		/**
		 * @return the Component to be used for rendering the selected tree value.
		 */
		public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus)
		{
			Component result =
				super.getTreeCellRendererComponent(
					tree, value, sel, expanded, leaf, row, hasFocus);
			NavigationNode node = (NavigationNode)value;
			Image image = TagEditUtil.getElemImage(node.getTagElem());
			if(image != null)
			{
				Icon icon = new ImageIcon(image);
				// The same icon is used when the tree is disabled, so disabling does not change
				// it.
				setIcon(icon);
				setDisabledIcon(icon);
			}
			else
			{
				// Clears the default leaf or folder icon set by the superclass, so elements
				// without an image show no icon.
				setIcon(null);
				setDisabledIcon(null);
			}
			return result;
		}
	} // end of NavigationRenderer class
}
