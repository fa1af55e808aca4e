// Stand-in for the maker's palette page (com.bea.workshop.common.ui.palette): the registered contributors' categories and items of one editor, as a tree.
package com.bea.workshop.common.ui.palette.design;

import com.bea.workshop.common.ui.palette.IPalette;
import com.bea.workshop.common.ui.palette.core.PalettePlugin;
import com.bea.workshop.common.ui.palette.dnd.DelegatingCommandDropAction;
import com.bea.workshop.common.ui.palette.model.PaletteCategory;
import com.bea.workshop.common.ui.palette.model.PaletteContributor;
import com.bea.workshop.common.ui.palette.model.PaletteItem;
import com.bea.workshop.common.ui.palette.model.PaletteTree;
import com.bea.workshop.common.ui.palette.model.PaletteTreeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.texteditor.ITextEditor;

public class CorePaletteViewerPage extends Page implements IPalette
{
	/** The extension point where contributors are registered: contributor elements with id and class. */
	public static final String CONTRIBUTORS_POINT = "com.bea.workshop.common.ui.palette.contributors";

	private final PaletteView mView;
	private final IWorkbenchPart mEditor;
	private final List<PaletteContributor> mContributors = new ArrayList<PaletteContributor>();
	private List<PaletteCategory> mCategories = new ArrayList<PaletteCategory>();
	/** The category of each item and tree shown. */
	private final Map<Object, PaletteCategory> mCategoryOf = new IdentityHashMap<Object, PaletteCategory>();
	private TreeViewer mViewer;
	private DelegatingCommandDropAction mDropAction;

	public CorePaletteViewerPage(PaletteView view, IWorkbenchPart editor)
	{
		mView = view;
		mEditor = editor;
	}

	public PaletteView getPaletteView()
	{
		return mView;
	}

	public IWorkbenchPart getActiveEditor()
	{
		return mEditor;
	}

	public void createControl(Composite parent)
	{
		mViewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		mViewer.setContentProvider(new ContentProvider());
		mViewer.setLabelProvider(new PaletteLabelProvider());
		mViewer.addSelectionChangedListener(event -> {
			Object selected = ((IStructuredSelection)event.getSelection()).getFirstElement();
			for (PaletteContributor contributor : mContributors)
				contributor.selectionChanged(selected);
		});
		// a double click runs the item's command on the editor, without a drop event
		mViewer.addDoubleClickListener(event -> {
			Object selected = ((IStructuredSelection)event.getSelection()).getFirstElement();
			if (selected instanceof PaletteItem && ((PaletteItem)selected).getCommandId() != null)
				DelegatingCommandDropAction.execute((PaletteItem)selected, mEditor, null);
		});
		mViewer.addDragSupport(DND.DROP_COPY, new Transfer[] { LocalSelectionTransfer.getTransfer(), TextTransfer.getInstance() },
			new DragSourceAdapter()
			{
				public void dragStart(DragSourceEvent event)
				{
					IStructuredSelection selection = mViewer.getStructuredSelection();
					Object selected = selection.getFirstElement();
					PaletteItem item = selected instanceof PaletteItem ? (PaletteItem)selected : null;
					event.doit = item != null && (item.getCommandId() != null || item.hasSwingTransferableData());
					if (event.doit)
					{
						PalettePlugin.getDefault().setActivePaletteItem(item);
						LocalSelectionTransfer.getTransfer().setSelection(selection);
					}
				}

				public void dragSetData(DragSourceEvent event)
				{
					if (TextTransfer.getInstance().isSupportedType(event.dataType))
						event.data = ((PaletteItem)mViewer.getStructuredSelection().getFirstElement()).getLabel();
					else
						event.data = LocalSelectionTransfer.getTransfer().getSelection();
				}

				public void dragFinished(DragSourceEvent event)
				{
					PalettePlugin.getDefault().setActivePaletteItem(null);
					LocalSelectionTransfer.getTransfer().setSelection(null);
				}
			});
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(manager -> {
			Object selected = mViewer.getStructuredSelection().getFirstElement();
			Object model = selected instanceof PaletteTreeItem ? ((PaletteTreeItem)selected).getModel() : selected;
			for (PaletteContributor contributor : mContributors)
				contributor.fillContextMenu(manager, model);
		});
		mViewer.getControl().setMenu(menu.createContextMenu(mViewer.getControl()));

		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(CONTRIBUTORS_POINT))
		{
			try
			{
				Class<?> cls = Platform.getBundle(element.getContributor().getName()).loadClass(element.getAttribute("class"));
				mContributors.add((PaletteContributor)cls.getConstructor(String.class, IPalette.class).newInstance(element.getAttribute("id"), this));
			}
			catch (Exception e)
			{
				PalettePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, PalettePlugin.getDefault().getBundle().getSymbolicName(),
					"Cannot create palette contributor " + element.getAttribute("class"), e));
			}
		}
		IMenuManager pullDown = getSite().getActionBars().getMenuManager();
		for (PaletteContributor contributor : mContributors)
			contributor.fillPullDownMenu(pullDown);
		getSite().getActionBars().updateActionBars();
		refresh();
	}

	/** Asks the contributors again for their categories and shows them, groups by rank. */
	public void refresh()
	{
		if (mViewer == null || mViewer.getControl().isDisposed())
			return;
		Set<String> expanded = mCategories.isEmpty() ? null : getExpandedCategoryIDs();
		List<PaletteCategory> categories = new ArrayList<PaletteCategory>();
		for (PaletteContributor contributor : mContributors)
			categories.addAll(contributor.getContributions());
		Collections.sort(categories, (a, b) -> Integer.compare(rank(a), rank(b)));
		mCategories = categories;
		mCategoryOf.clear();
		for (PaletteCategory category : categories)
			for (PaletteItem item : category.getPaletteItems())
				mCategoryOf.put(item, category);
		mViewer.setInput(categories);
		for (PaletteCategory category : categories)
		{
			if (expanded != null ? expanded.contains(category.getID()) : category.isInitiallyOpen())
				mViewer.setExpandedState(category, true);
			for (PaletteItem item : category.getPaletteItems())
				if (item instanceof PaletteTree && ((PaletteTree)item).isInitialExpanded())
					expandNode(item, false);
		}
		installDropAction();
	}

	private static int rank(PaletteCategory category)
	{
		return category.getGroup() != null ? category.getGroup().getRank() : Integer.MAX_VALUE;
	}

	/** Lets palette items be dropped on the text editor of the page's editor (its source page for a multi-page editor). */
	private void installDropAction()
	{
		if (mDropAction != null)
			return;
		ITextEditor textEditor = mEditor instanceof ITextEditor ? (ITextEditor)mEditor : mEditor.getAdapter(ITextEditor.class);
		if (textEditor != null)
			mDropAction = DelegatingCommandDropAction.install(textEditor);
	}

	/** The categories shown, in their order. */
	public List<PaletteCategory> getCategories()
	{
		return mCategories;
	}

	public Set<String> getExpandedCategoryIDs()
	{
		return categoryIDs(true);
	}

	public Set<String> getCollapsedCategoryIDs()
	{
		return categoryIDs(false);
	}

	private Set<String> categoryIDs(boolean expanded)
	{
		Set<String> ids = new HashSet<String>();
		for (PaletteCategory category : mCategories)
			if (mViewer.getExpandedState(category) == expanded)
				ids.add(category.getID());
		return ids;
	}

	/** The element of the viewer for a category, item, tree item, or a node of a palette tree's model. */
	private Object element(Object node)
	{
		if (node == null || node instanceof PaletteCategory || node instanceof PaletteItem)
			return node;
		for (Object item : mCategoryOf.keySet())
		{
			PaletteTreeItem treeItem = item instanceof PaletteTree ? ((PaletteTree)item).getItem(node) : null;
			if (treeItem != null)
				return treeItem;
		}
		return null;
	}

	/** Opens a node; with deep, its children too. A hidden tree root opens its category. */
	public void expandNode(Object node, boolean deep)
	{
		Object element = element(node);
		if (element instanceof PaletteTree && ((PaletteTree)element).isHideRootNode())
			element = mCategoryOf.get(element);
		if (element != null)
			mViewer.expandToLevel(element, deep ? 2 : 1);
	}

	/** Shows the node's children again from its model. */
	public void refreshNode(Object node)
	{
		Object element = element(node);
		if (element instanceof PaletteTree && ((PaletteTree)element).isHideRootNode())
			element = mCategoryOf.get(element);
		if (element != null)
			mViewer.refresh(element);
	}

	/** The items below a palette tree. */
	public List getModelChildren(PaletteTree tree)
	{
		return tree.getChildren(tree);
	}

	/** Selects the item of a node of a palette tree's model, or nothing for null. */
	public void selectNode(DefaultMutableTreeNode node)
	{
		Object element = element(node);
		mViewer.setSelection(element != null ? new StructuredSelection(element) : StructuredSelection.EMPTY, true);
	}

	public Control getControl()
	{
		return mViewer != null ? mViewer.getControl() : null;
	}

	public void setFocus()
	{
		mViewer.getControl().setFocus();
	}

	public void dispose()
	{
		for (PaletteContributor contributor : mContributors)
			contributor.dispose();
		if (mDropAction != null)
			mDropAction.uninstall();
		super.dispose();
	}

	private class ContentProvider implements ITreeContentProvider
	{
		public Object[] getElements(Object input)
		{
			return mCategories.toArray();
		}

		public Object[] getChildren(Object parent)
		{
			if (parent instanceof PaletteCategory)
			{
				List<Object> children = new ArrayList<Object>();
				for (PaletteItem item : ((PaletteCategory)parent).getPaletteItems())
				{
					if (item instanceof PaletteTree && ((PaletteTree)item).isHideRootNode())
						children.addAll(((PaletteTree)item).getChildren(item));
					else
						children.add(item);
				}
				return children.toArray();
			}
			if (parent instanceof PaletteTree)
				return ((PaletteTree)parent).getChildren(parent).toArray();
			if (parent instanceof PaletteTreeItem)
				return ((PaletteTreeItem)parent).getTree().getChildren(parent).toArray();
			return new Object[0];
		}

		public Object getParent(Object element)
		{
			if (element instanceof PaletteTreeItem)
			{
				PaletteTree tree = ((PaletteTreeItem)element).getTree();
				Object parent = tree.getParent((PaletteTreeItem)element);
				return parent == tree && tree.isHideRootNode() ? mCategoryOf.get(tree) : parent;
			}
			return mCategoryOf.get(element);
		}

		public boolean hasChildren(Object element)
		{
			if (element instanceof PaletteCategory)
				return !((PaletteCategory)element).getPaletteItems().isEmpty();
			if (element instanceof PaletteTreeItem)
				return ((PaletteTreeItem)element).getTree().hasChildren(element);
			return element instanceof PaletteTree;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		public void dispose()
		{
		}
	}

	private static class PaletteLabelProvider extends LabelProvider implements IColorProvider
	{
		public String getText(Object element)
		{
			if (element instanceof PaletteCategory)
				return ((PaletteCategory)element).getLabel();
			if (element instanceof PaletteTreeItem)
				return ((PaletteTreeItem)element).getTree().getText(element);
			return ((PaletteItem)element).getLabel();
		}

		public Image getImage(Object element)
		{
			if (element instanceof PaletteCategory)
				return ImageCache.getImageCache().getImage(((PaletteCategory)element).getSmallIcon());
			if (element instanceof PaletteTreeItem)
				return ((PaletteTreeItem)element).getTree().getImage(element);
			return ImageCache.getImageCache().getImage(((PaletteItem)element).getSmallIcon());
		}

		public Color getForeground(Object element)
		{
			boolean readonly = element instanceof PaletteTreeItem && ((PaletteTreeItem)element).getTree().isReadonly(element);
			return readonly ? org.eclipse.swt.widgets.Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY) : null;
		}

		public Color getBackground(Object element)
		{
			return null;
		}
	}
}
