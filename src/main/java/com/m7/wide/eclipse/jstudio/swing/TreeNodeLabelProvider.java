package com.m7.wide.eclipse.jstudio.swing;

import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.TreeNode;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * Label provider for subclasses of javax.swing.tree.TreeNode
 * which labels each node with the node's toString().
 *
 * No image (null) is returned for any element.
 */
public class TreeNodeLabelProvider extends LabelProvider {
	
	/**
	 * Cache of created images.
	 * May be <code>null</code> if no images have been requested.
	 */
	private Map imageTable;
	
	/**
	 * Returns a decorating label provider which wraps a tree node label provider
	 * with the workbench label decorator.
	 * 
	 * @return a decorating label provider
	 * @see DecoratingLabelProvider
	 */
	public static ILabelProvider getDecoratingWorkbenchLabelProvider() {
		// Each call builds a new, undecorated provider and wraps it with the workbench's label
		// decorator.
		return new DecoratingLabelProvider(
				new TreeNodeLabelProvider(),
				WorkbenchPlugin.getDefault().getWorkbench().getDecoratorManager()
						.getLabelDecorator());
	}
	
	/**
	 * Creates a new label provider for tree nodes.
	 */
	public TreeNodeLabelProvider() {
	}

	//----------------------------------------------------------------------------------------------------
	
	/**
	 * Returns the given image descriptor unchanged.
	 * Subclasses may overwrite this to decorate the given image.
	 * 
	 * @param input the image to decorate
	 * @param element the element that provides the decoration context
	 * @return the decorated image
	 */
	protected ImageDescriptor decorateImage(ImageDescriptor input, Object element) {
		return input;
	}
	
	/**
	 * Returns the given text unchanged.
	 * Subclasses may overwrite this to decorate the given text.
	 * 
	 * @param input the label provider string to decorate
	 * @param element the element that provides the decoration context
	 * @return the decorated label text
	 */
	protected String decorateText(String input, Object element) {
		return input;
	}
	
	/**
	 * Disposes this label provider.
	 * Disposes any SWT images the provider created.
	 */
	public final void dispose() {
		// Null means there is nothing to free. Resetting it to null makes a second dispose() a
		// no-op.
		if (imageTable != null) {
			for (Iterator i = imageTable.values().iterator(); i.hasNext();) {
				((Image) i.next()).dispose();
			}
			imageTable = null;
		}
	}
	
	
	/**
	 * Returns the tree node for the given element or <code>null</code>.
	 */
	private TreeNode getTreeNode(Object element) {
		// Any other element, including null, maps to null, so callers treat it as "not a tree
		// node".
		if (element instanceof TreeNode)
			return (TreeNode) element;
		else
			return null;
	}
	
	/**
	 * No icons are provided for tree nodes; always returns <code>null</code>.
	 */
	@Override
	public final Image getImage(Object element) {
		TreeNode resource = getTreeNode(element);
		if (resource == null) {
			return null;
		}
		return null;
	}	
	
	/**
	 * Returns text for the given element: the node's toString(),
	 * or an empty string if the element is not a javax.swing.tree.TreeNode.
	 */
	public final String getText(Object element) {
		// Elements that are not tree nodes get an empty string rather than null, so the viewer
		// always has text to show.
		TreeNode resource = getTreeNode(element);
		if (resource != null) {
			return resource.toString();
		}
		return "";
	}
}
