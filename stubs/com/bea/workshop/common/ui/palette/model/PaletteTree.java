// Stand-in for the maker's palette tree (com.bea.workshop.common.ui.palette): a palette item that shows a tree through its adapter.
package com.bea.workshop.common.ui.palette.model;

import java.util.List;

import javax.swing.tree.TreeNode;

import org.eclipse.swt.graphics.Image;

public class PaletteTree extends PaletteItem
{
	private final SwingTreeModelAdapter mAdapter;
	private boolean mInitialExpanded;
	private boolean mHideRootNode;

	public PaletteTree(String label, SwingTreeModelAdapter adapter)
	{
		super(null, label, null, null, null);
		mAdapter = adapter;
	}

	public void setInitialExpanded(boolean expanded)
	{
		mInitialExpanded = expanded;
	}

	public boolean isInitialExpanded()
	{
		return mInitialExpanded;
	}

	/** When set, the children of the tree stand directly in its category. */
	public void setHideRootNode(boolean hide)
	{
		mHideRootNode = hide;
	}

	public boolean isHideRootNode()
	{
		return mHideRootNode;
	}

	/** The PaletteTreeItems below this tree or below one of its items. */
	public List getChildren(Object parent)
	{
		List children = mAdapter.getChildren(parent);
		for (Object child : children)
			((PaletteTreeItem)child).mTree = this;
		return children;
	}

	public boolean hasChildren(Object node)
	{
		return mAdapter.hasChildren(node);
	}

	public boolean isReadonly(Object node)
	{
		return mAdapter.isReadonly(node);
	}

	public String getText(Object node)
	{
		return node == this ? getLabel() : mAdapter.getText(node);
	}

	public Image getImage(Object node)
	{
		return node == this ? null : mAdapter.getImage(node);
	}

	/** The item of a node of the tree model, placed in this tree; null when the node is not under its root. */
	public PaletteTreeItem getItem(Object modelNode)
	{
		Object top = modelNode;
		while (top instanceof TreeNode && ((TreeNode)top).getParent() != null)
			top = ((TreeNode)top).getParent();
		if (modelNode == mAdapter.treeModel.getRoot() || top != mAdapter.treeModel.getRoot())
			return null;
		PaletteTreeItem item = new PaletteTreeItem(modelNode);
		item.mTree = this;
		return item;
	}

	/** The parent item of an item of this tree: this tree for the children of the model's root. */
	public Object getParent(PaletteTreeItem item)
	{
		Object parent = item.getModel() instanceof TreeNode ? ((TreeNode)item.getModel()).getParent() : null;
		PaletteTreeItem parentItem = parent != null ? getItem(parent) : null;
		return parentItem != null ? parentItem : this;
	}
}
