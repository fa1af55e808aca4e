// Stand-in for the maker's Swing tree adapter (com.bea.workshop.common.ui.palette): shows a javax.swing.tree.TreeModel in a palette tree.
package com.bea.workshop.common.ui.palette.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SwingTreeModelAdapter
{
	protected TreeModel treeModel;
	protected LabelProvider labelProvider;

	public SwingTreeModelAdapter(TreeModel treeModel, LabelProvider labelProvider)
	{
		this.treeModel = treeModel;
		this.labelProvider = labelProvider;
	}

	/**
	 * The PaletteTreeItems below model: the children of the tree model's root for the PaletteTree itself,
	 * else the children of the item's model node.
	 */
	protected List getChildren(Object model)
	{
		Object parent = model instanceof PaletteTreeItem ? ((PaletteTreeItem)model).getModel() : treeModel.getRoot();
		List<PaletteTreeItem> items = new ArrayList<PaletteTreeItem>();
		int count = treeModel.getChildCount(parent);
		for (int i = 0; i < count; i++)
			items.add(new PaletteTreeItem(treeModel.getChild(parent, i)));
		return items;
	}

	protected boolean hasChildren(Object model)
	{
		return !(model instanceof PaletteTreeItem) || !treeModel.isLeaf(((PaletteTreeItem)model).getModel());
	}

	/** A node that nothing can be dropped from is shown greyed. */
	protected boolean isReadonly(Object model)
	{
		return model instanceof PaletteTreeItem && ((PaletteTreeItem)model).getDragCommandID() == null;
	}

	protected String getText(Object model)
	{
		return labelProvider.getText(((PaletteTreeItem)model).getModel());
	}

	protected Image getImage(Object model)
	{
		return labelProvider.getImage(((PaletteTreeItem)model).getModel());
	}
}
