package com.m7.wide.jstudio.diagram;

import com.m7.util.SwingUtil;
import com.m7.wide.jstudio.appexplorer.ZoomInAction;
import com.m7.wide.jstudio.appexplorer.ZoomNormalAction;
import com.m7.wide.jstudio.appexplorer.ZoomOutAction;
import com.m7.wide.navigation.editor.NavigationUtil;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoObjectCollection;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoSubGraph;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewEvent;
import com.nwoods.jgo.JGoViewListener;
import com.nwoods.jgo.layout.JGoLayeredDigraphAutoLayout;
import com.nwoods.jgo.layout.JGoNetwork;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * DiagramView is the abstract superclass of all JGo diagrams. It provides a JGo document and
 * view that is populated by nodes that are rooted by a set of objects supplied to it.
 * The view's document is populated with nodes referencing these objects and can be directed 
 * to add nodes for referenced objects and referrers. 
 */
public abstract class DiagramView extends JPanel
{
	protected static final String DEFAULT_CONTEXT_MENU = "m7.diagram";

	public static final JGoPen HIGHLIGHT_PEN = new JGoPen(65535, 2, new Color(0, 75, 150));
	public static final JGoPen LINK_PEN = new JGoPen(65535, 1, new Color(48, 99, 147));

	// view options
	private boolean mAllowDuplicates = true;
	private boolean mAllowMultipleExpansions = false;

	// default node configuration
	private int mDefaultReferrerDepth = 1;
	private int mDefaultReferToDepth = 1;
	private int mDefaultChildReferrerDepth = 1;
	private int mDefaultChildReferToDepth = 1;
	private boolean mDefaultExpandChildren = false;
	private boolean mDefaultExpandReferrerChildren = false;
	private boolean mDefaultExpandReferenceChildren = false;

	private JGoView mView;
	/**
	 * Holds only nodes of type 0. Each is also a value in mAllNodes.
	 */
	private Collection mRootNodes = new ArrayList();
	/**
	 * Keyed by getKey(object), one node per key, so keys need consistent equals and hashCode.
	 */
	private HashMap mAllNodes = new HashMap();
	private DiagramNode mHighlightedNode;
	private int mHorizSeparation = 28;
	private int mVertSeparation = 6;

	/*
	 * Constructs a diagram view
	 */
	public DiagramView()
	{
		createComponents();
	}
	
	/**
	 * Called from the constructor, before a subclass's field initializers have run, so an override
	 * must not rely on its own fields.
	 */
	protected JGoView createJGoView()
	{
		return new DiagramJGoView(this);
	}
	
	/**
	 * Stored only; the next layoutNodes call uses it.
	 */
	public void setLayerSpacing(int layerSpacing)
	{
		this.mHorizSeparation = layerSpacing;
	}
	
	public void setColumnSpacing(int columnSpacing)
	{
		this.mVertSeparation = columnSpacing;
	}

	/*
	 * Creates and adds diagram components to the view
	 */
	public void createComponents()
	{
		// Clears the panel first, so calling this again replaces the view with one built by
		// createJGoView.
		removeAll();
		
		mView = createJGoView();
		mView.addViewListener(new JGoViewListener()
		{
			public void viewChanged(JGoViewEvent e)
			{
				switch (e.getHint())
				{
				case 22:
				{
					JGoObject obj = e.getJGoObject();
					if (NavigationUtil.isRightClick(e))
					{
						if (obj instanceof DiagramItem)
						{
							DiagramNode node = ((DiagramItem)obj).getNode();
							showNodeContextMenu(e,node);
						}
					}
					else
					{
						if (obj instanceof DiagramItem)
						{
							DiagramNode node = ((DiagramItem)obj).getNode();
							// Selects the owning node, not the clicked item, so the selection
							// holds DiagramNodes as getSelectedObjects expects.
							mView.getSelection().selectObject(node);
						}
					}
					break;
				}
				case 23:
				{
					JGoObject obj = e.getJGoObject();
					// Empty if body: this case does nothing.
					if (obj instanceof DiagramItem || !(obj.getParent() instanceof DiagramNode)) {}
					break;
				}
				case 24:
					// A click on empty space clears the selection before any menu is shown.
					mView.getSelection().clearSelection();
					if (NavigationUtil.isRightClick(e)) showViewContextMenu(e);
					break;
				}
			}
		});
		
		setLayout(new BorderLayout());
		add(mView, BorderLayout.CENTER);
	}

	public void init()
	{
		
	}

	public void dispose()
	{
	}

	@Override
	public void removeNotify()
	{
		// Runs each time the panel is removed from a displayable hierarchy, so dispose must
		// tolerate repeated calls.
		dispose();
		super.removeNotify();
	}
		
	/*
	 * Removes the specified node from the view
	 * @param root the model object that was used to create the rootNode
	 */
	public void removeRoot(Object root)
	{
		DiagramNode node = findNode(root);
		// Nodes that are not roots are left in place.
		if (node != null && isRootNode(node)) removeNode(node);
	}

	/*
	 * Removes the specified node and links from the view
	 */
	public void removeNode(DiagramNode node)
	{
		// Keeps mRootNodes and mAllNodes in step with the document. The map entry for the key is
		// dropped, so findNode no longer returns any node for that key.
		if (isRootNode(node)) mRootNodes.remove(node);
		mAllNodes.remove(getKey(node.getObject()));
		mView.getDocument().removeObject(node);
	}

	/*
	 * Removes the specified link
	 */
	public void removeLink(DiagramLink link)
	{
		// remove link
		JGoObject label = link.getToLabel();
		if (label != null)
		{
			link.setToLabel(null); // must do this first before deleting the label from document
			mView.getDocument().removeObject(label);
		}
		mView.getDocument().removeObject(link);
	}

	/*
	 * Removes all nodes from view, leaving an empty view.
	 */
	public void removeAllNodes()
	{
		mView.getDocument().deleteContents();
		mRootNodes.clear();
		mAllNodes.clear();
	}

	/*
	 * Invoked when the cursor moves past the document point dc at the cursor location. 
	 */
	protected void handleMouseMove(int modifiers, Point dc, Point vc)
	{
		DiagramNode node = null;
		JGoObject obj = mView.pickDocObject(dc, true);
		if (obj != null)
		{
			if (obj instanceof DiagramItem)
				node = ((DiagramItem)obj).getNode();
			else if (obj.getParent() instanceof DiagramNode)
				node = (DiagramNode)obj.getParent();
		}
		showLinksHighlighted(node);
	}
	
	protected void showLinksHighlighted(DiagramNode node)
	{
		// Same node as before: skip re-toggling its links.
		if (node == mHighlightedNode) return;
		if (node != null)
		{
			if (mHighlightedNode != null)
				mHighlightedNode.showLinksHighlighted(false);
			
			mHighlightedNode = node;
			mHighlightedNode.showLinksHighlighted(true);
		}
		else
		{
			if (mHighlightedNode != null)
			{
				mHighlightedNode.showLinksHighlighted(false);
				mHighlightedNode = null;
			}
		}
	}

	protected void showNodeContextMenu(JGoViewEvent e, DiagramNode node)
	{
		JPopupMenu menu = node.getMenu();
		showContextMenu(e,menu);
	}

	protected void showViewContextMenu(JGoViewEvent e)
	{
		JPopupMenu menu = getViewMenu();
		showContextMenu(e,menu);
	}

	/*
	 * Common method to show a popup menu at the location of the supplied view event.
	 */	
	public void showContextMenu(JGoViewEvent event, JPopupMenu menu)
	{
		// Empty or missing menus are not shown.
		if (menu == null || menu.getComponentCount() == 0) return;
		Point point = event.getPointViewCoords();
		// Adds the view's offset within this panel to the event's view coordinates.
		SwingUtil.showPopupMenu(menu, mView, (int) (point.getX() + mView.getLocation().getX()),
				(int) (point.getY() + mView.getLocation().getY()));
	}
	
	protected JPopupMenu getViewMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		menu.add(new ZoomInAction(mView));
		menu.add(new ZoomOutAction(mView));
		menu.add(new ZoomNormalAction(mView));
		return menu;
	}

	/*
	 * @return the first selected diagram item of a diagram. The returned object will be a JGoObject
	 * or null if nothing is selected
	 */
	public JGoObject getPrimarySelection()
	{
		if (getJGoView().getSelection().getNumObjects() > 0)
			return getJGoView().getSelection().getPrimarySelection();
		return null;
	}

	/*
	 * @return the first selected node in the diagram or null if no node is selected
	 */
	public DiagramNode getSelectedNode()
	{
		JGoObject primarySelection = getPrimarySelection();
		// A selected item stands for the node that owns it.
		if (primarySelection instanceof DiagramItem) primarySelection = ((DiagramItem)primarySelection).getNode();
		if (primarySelection instanceof DiagramNode)
		{
			final DiagramNode diagramNode = (DiagramNode)primarySelection;
			return diagramNode;
		}
		return null;
	}

	/*
	 * Sets the selection in the view to the node and scrolls to its bounding rectangle
	 * @param node node to be selected and scrolled to, or null to clear the selection
	 */
	public void setSelectedNode(DiagramNode node)
	{
		if (node == null)
		{
			mView.getSelection().clearSelection();
			return;
		}
		mView.selectObject(node);
		final Rectangle rect = node.getBoundingRect();
		if (!mView.getViewRect().isEmpty()) 
			mView.scrollRectToVisible(rect);
		else
		{
			// the view has no size yet, so scroll once it has been laid out
			ActionListener task = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					((Timer)e.getSource()).stop();
					mView.scrollRectToVisible(rect);
				}
			};
			// Fires once, since the listener stops its own timer. The rectangle is the one taken
			// when the node was selected.
			new Timer(500, task).start();
		}
	}

	/*
	 * @return the model objects of the selected nodes, or null if nothing is selected
	 */
	protected Object[] getSelectedObjects()
	{
		JGoSelection selection = mView.getSelection();
		int numSelected = selection.getNumObjects();
		// Returns null rather than an empty array when nothing is selected. If only non-node
		// objects are selected the array is empty.
		if (numSelected == 0) return null;
		
		JGoListPosition pos = selection.getFirstObjectPos();
		Collection results = new ArrayList();
		while (true)
		{
			Object obj = selection.getObjectAtPos(pos);
			// A null object marks the end of the selection list.
			if (obj == null) break;
			if (obj instanceof DiagramNode)
				results.add(((DiagramNode)obj).getObject());
			pos = selection.getNextObjectPos(pos);
		}
		return results.toArray();
	}

	/*
	 * Sets the model objects that should be selected in the diagram
	 */
	protected void setSelectedObjects(Object[] objectsToSelect)
	{
		JGoSelection selection = mView.getSelection();
		selection.clearSelection();
		if (objectsToSelect == null) return;
		for (int i = 0; i < objectsToSelect.length; i++)
		{
			DiagramNode nodeToSelect = null;
			if (objectsToSelect[i] != null)
				nodeToSelect = findNode(objectsToSelect[i]);

			if (nodeToSelect != null)
				selection.extendSelection(nodeToSelect);
		}
	}

	/*
	 * Rebuilds the diagram, re-adding the previous root objects that are no longer shown
	 */
	protected void restoreView(Object[] objectsToSelect, boolean removeAll)
	{		
		// Copied before anything is cleared, because removeAllNodes empties mRootNodes and
		// addRootNode appends to it while this loop runs; iterating the live list would fail on
		// either change.
		Collection oldRootNodes = new ArrayList(getRootNodes());
		if (removeAll) removeAllNodes();
		
		init();
		for (Iterator iter = oldRootNodes.iterator(); iter.hasNext(); )
		{
			DiagramNode node = (DiagramNode) iter.next();
			// With removeAll false, objects still shown (including any that init() added) are
			// skipped, so no second node is built for them.
			if (findNode(node.getObject()) == null) 
				addRootNode(node.getObject());
		}
		if (objectsToSelect != null) setSelectedObjects(objectsToSelect);
	}

	/*
	 * initializeView schedules a rebuild of the view's document from its current root nodes.
	 */
	public final void initializeView(boolean removeAll)
	{
		initializeView(getSelectedObjects(), removeAll);
	}

	public final void initializeView(final Object[] initialObjects, final boolean removeAll)
	{
		// Runs later on the event thread. initializeView(boolean) reads the selection now, not
		// when the rebuild runs.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() { restoreView(initialObjects, removeAll); }	
		});
	}
	
	private void layoutNodes(JGoDocument document, JGoSubGraph subGraph)
	{
		DiagramLayout layout = null;
		if (subGraph != null)
		{
			layout = new DiagramLayout(mView.getDocument(), new JGoNetwork(subGraph));
		}
		else
		{
			layout = new DiagramLayout(mView.getDocument());
		}
		layout.setLayerSpacing(mHorizSeparation);
		layout.setColumnSpacing(mVertSeparation);
		layout.setDirectionOption(3);
		layout.setCycleRemoveOption(0);
		layout.setLayeringOption(2);
		layout.setInitializeOption(1);
		layout.setIterations(4);
		layout.setAggressiveOption(1);
		layout.performLayout();
	}
	
	/**
	 * Lays out the whole document with the current spacings. The spacing setters only take effect
	 * here.
	 */
	public JGoNetwork layoutNodes()
	{
		JGoDocument doc = mView.getDocument();
		JGoNetwork network = new JGoNetwork(doc);
		JGoLayeredDigraphAutoLayout layout = new JGoLayeredDigraphAutoLayout(doc, network);
		layout.setLayerSpacing(mHorizSeparation);
		layout.setColumnSpacing(mVertSeparation);
		layout.setDirectionOption(3);
		layout.setCycleRemoveOption(0);
		layout.setLayeringOption(2);
		layout.setInitializeOption(1);
		layout.setIterations(4);
		layout.setAggressiveOption(1);
		layout.performLayout();
		return network;
	}
	
	protected void updateLinkLabels()
	{
		JGoDocument doc = mView.getDocument();
		JGoListPosition pos = doc.getFirstObjectPos();
		while (pos != null)
		{
			JGoObject object = doc.getObjectAtPos(pos);
			if (object instanceof JGoLabeledLink) ((JGoLabeledLink)object).positionLabels();
			pos = doc.getNextObjectPos(pos);			
		}
	}

	public JComponent getRootComponent()
	{
		return mView;
	}

	public void revealRect(Rectangle contentRect)
	{
		Rectangle viewRect = mView.getViewRect();
		if (containsRect(viewRect, contentRect)) return;
		Dimension size = mView.getExtentSize();
		int newx;
		// Narrower content is revealed by aligning its right edge with the view's right edge. For
		// a view at x 0, width 400 and content at x 500, width 100, newx is 0 + (600 - 0 - 400) =
		// 200, so the view spans 200 to 600. Wider content puts its left edge at the view's edge
		// instead.
		if (contentRect.width < size.width)
			newx = viewRect.x + (contentRect.x + contentRect.width - viewRect.x - viewRect.width);
		else
			newx = contentRect.x;
		
		int newy;
		// Same rule vertically, aligning bottom edges.
		if (contentRect.height < size.height)
			newy = viewRect.y + (contentRect.y + contentRect.height - viewRect.y - viewRect.height);
		else
			newy = contentRect.y;
    
		mView.setViewPosition(newx, newy);		
	}

	private boolean containsRect(Rectangle rect, Rectangle obj)
	{
		int width = rect.width;
		int height = rect.height;
		int W = obj.width;
		int H = obj.height;
		// An empty view or a negative content size never counts as containing. Edges are
		// inclusive, so content exactly filling the view is contained.
		if (width <= 0 || height <= 0 || W < 0 || H < 0) return false;
		int x = rect.x;
		int y = rect.y;
		int X = obj.x;
		int Y = obj.y;
		return (X >= x && Y >= y && X+W <= x+width && Y+H <= y+height);
	}
	
	/*
	 * Creates a diagram node context used to indicate the desired behavior of a child node.
	 * Override to create contexts in child-specific ways.
	 */
	protected DiagramNodeContext createChildContext(DiagramNode node)
	{
		int parentNodeType = node.getNodeType();
		// ROOT_NODE is the value addRootNode passes, REFERRER_NODE the one createReferrerContext passes and REFERENCE_NODE the
		// one createReferenceContext passes. Children of a root get both expanders, children of a
		// referrer a left one, children of a reference a right one.
		boolean addLeftExpander = (parentNodeType == DiagramNode.ROOT_NODE || parentNodeType == DiagramNode.REFERRER_NODE);
		boolean addRightExpander = (parentNodeType == DiagramNode.ROOT_NODE || parentNodeType == DiagramNode.REFERENCE_NODE);
		// Child contexts use CHILD_NODE and never expand their own children, so child expansion stops
		// after one level.
		DiagramNodeContext context =  new DiagramNodeContext(
				DiagramNode.CHILD_NODE, mDefaultReferrerDepth, mDefaultReferToDepth,
				false, false, addLeftExpander, addRightExpander, false);
		context.mSourceNode = node;
		context.mContainer = JGoSubGraph.findParentSubGraph(node);
		return context;
	}
	
	protected DiagramNodeContext createChildContext(DiagramNode node, int referrerDepth, int referToDepth)
	{
		int parentNodeType = node.getNodeType();
		boolean addLeftExpander = (parentNodeType == DiagramNode.ROOT_NODE || parentNodeType == DiagramNode.REFERRER_NODE);
		boolean addRightExpander = (parentNodeType == DiagramNode.ROOT_NODE || parentNodeType == DiagramNode.REFERENCE_NODE);
		DiagramNodeContext context =  new DiagramNodeContext(
				DiagramNode.CHILD_NODE, referrerDepth, referToDepth,
				false, false, addLeftExpander, addRightExpander, false);
		context.mSourceNode = node;
		context.mContainer = JGoSubGraph.findParentSubGraph(node);
		return context;
	}
	
	protected DiagramNodeContext createReferrerContext(DiagramNode target, int levelLeft)
	{
		DiagramNodeContext context = new DiagramNodeContext(
				DiagramNode.REFERRER_NODE, levelLeft, 0,
				mDefaultExpandReferrerChildren, true, true, false, false);
		context.mSourceNode = target;
		context.mContainer = JGoSubGraph.findParentSubGraph(target);
		return context;
	}
	
	protected DiagramNodeContext createReferenceContext(DiagramNode source, int levelLeft)
	{
		DiagramNodeContext context = new DiagramNodeContext(
				DiagramNode.REFERENCE_NODE, 0, levelLeft,
				mDefaultExpandReferenceChildren, true, false, true, false);
		context.mSourceNode = source;
		context.mContainer = JGoSubGraph.findParentSubGraph(source);
		return context;
	}

	public Collection getRootNodes()
	{
		// Live list, not a copy.
		return mRootNodes;
	}

	public Collection getNodes()
	{
		// Backed by the map, so it changes as nodes are added or removed.
		return mAllNodes.values();
	}

	public Object[] getRootObjects()
	{
		Collection results = new ArrayList();
		for (Iterator iter = mRootNodes.iterator(); iter.hasNext(); )
		{
			DiagramNode node = (DiagramNode)iter.next();
			results.add(node.getObject());
		}
		return results.toArray();
	}

	/*
	 * Adds a model object as a new root node to the view and lays out the document.
	 * @param obj The model object
	 * @return The node created (also obtainable using findNode(obj))
	 */
	public DiagramNode addRootNode(Object obj)
	{
		if (obj == null) return null;
		if (isFiltered(obj)) return null;

		Cursor oldcursor = getCursor();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Suspended while nodes are added and laid out, then resumed before the cursor is
		// restored.
		getJGoView().getDocument().setSuspendUpdates(true);
		
		DiagramNodeContext nodeContext = new DiagramNodeContext(
				DiagramNode.ROOT_NODE,
				mDefaultReferrerDepth, mDefaultReferToDepth,
				mDefaultExpandChildren,
				true, true, true, true);
		// May be an existing node when duplicates are not allowed.
		DiagramNode rootNode = addNode(obj, nodeContext);
		layoutNodes();
		
		getJGoView().getDocument().setSuspendUpdates(false);
		setCursor(oldcursor);

		if (rootNode != null)
		{
			// Scrolling is skipped while the view has no size. Unlike setSelectedNode, it is not
			// retried later.
			if (!getJGoView().getViewRect().isEmpty()) 
				getJGoView().scrollRectToVisible(rootNode.getBoundingRect());
			getJGoView().getSelection().selectObject(rootNode);
		}
		
		return rootNode;
	}

	public boolean canBeRoot(Object object) { return true; }
	
	public boolean isRoot(Object object)
	{
		DiagramNode node = findNode(object);
		if (node != null) return isRootNode(node);
		return false;
	}
	
	public boolean isRootNode(DiagramNode node)
	{
		return mRootNodes.contains(node);
	}

	public boolean shouldAllowDuplicates()
	{
		return mAllowDuplicates;
	}
	
	public void setAllowMultipleExpansions(boolean allowMultipleExpansions)
	{
		mAllowMultipleExpansions = allowMultipleExpansions;
	}
	
	public boolean shouldAllowMultipleExpansions()
	{
		return mAllowMultipleExpansions;
	}
	
	public void setAllowDuplicates(boolean allowDuplicates)
	{
		mAllowDuplicates = allowDuplicates;
	}

	public int getDefaultReferrerDepth()
	{
		return mDefaultReferrerDepth;
	}

	public void setDefaultReferrerDepth(int defaultReferrerDepth)
	{
		this.mDefaultReferrerDepth = defaultReferrerDepth;
	}

	public int getDefaultReferToDepth()
	{
		return mDefaultReferToDepth;
	}

	public void setDefaultReferToDepth(int defaultReferToDepth)
	{
		this.mDefaultReferToDepth = defaultReferToDepth;
	}

	public int getDefaultChildReferrerDepth()
	{
		return mDefaultChildReferrerDepth;
	}

	public void setDefaultChildReferrerDepth(int defaultChildReferrerDepth)
	{
		this.mDefaultChildReferrerDepth = defaultChildReferrerDepth;
	}

	public int getDefaultChildReferToDepth()
	{
		return mDefaultChildReferToDepth;
	}

	public void setDefaultChildReferToDepth(int defaultChildReferToDepth)
	{
		this.mDefaultChildReferToDepth = defaultChildReferToDepth;
	}

	public boolean isDefaultExpandChildren()
	{
		return mDefaultExpandChildren;
	}

	public void setDefaultExpandChildren(boolean expandChildren)
	{
		this.mDefaultExpandChildren = expandChildren;
	}

	/*
	 * Returns a reference to the node based on the model object that was used to 
	 * create the node using createNode
	 */
	public DiagramNode findNode(Object object)
	{
		Object key = getKey(object);
		// Objects whose key is null can never be found.
		if (key == null) return null;
		return (DiagramNode)mAllNodes.get(key);
	}

	/*
	 * Creates and adds a node for the model object if duplicates are permitted or no node exists yet,
	 * otherwise returns the existing node.
	 */
	public DiagramNode getNode(Object object, DiagramNodeContext context)
	{
		DiagramNode node = findNode(object);
		// With duplicates allowed a new node is always built and replaces the map entry, so
		// findNode returns the most recent node for a key. Otherwise an existing node is returned
		// as is. A null from createNode adds nothing and returns null.
		if (mAllowDuplicates || node == null)
		{
			node = createNode(object, context);
			if (node != null)
			{
				getContainer(context).addObjectAtTail(node);
				mAllNodes.put(getKey(object), node);
				if (node.getNodeType() == DiagramNode.ROOT_NODE) mRootNodes.add(node);
			}
		}
		return node;
	}

	/*
	 * Find the node from the port object
	 */
	public DiagramNode getNodeByPort(JGoPort port)
	{
		for (Iterator iter = getNodes().iterator(); iter.hasNext(); )
		{
			DiagramNode node = (DiagramNode)iter.next();
			if (port == node.getTopPort() ||
					port == node.getRightPort() ||
					port == node.getBottomPort() ||
					port == node.getLeftPort())
				return node;
		}
		return null;
	}

	/*
	 * Allows manual adding of a child node without subjecting it to duplicate checks or relationship expansion.
	 * Used to create and add child nodes to a parent node.
	 */
	public final DiagramNode addChildNode(Object object, DiagramNodeContext context)
	{
		// The node goes into mAllNodes only. It is neither placed in a container nor added to the
		// roots, so the caller must add it to its parent.
		DiagramNode childNode = createNode(object,context);
		if (childNode != null)
			mAllNodes.put(getKey(object), childNode);
		return childNode;
	}

	/*
	 * Adds a node using the context. This method adds the node and any associated related nodes.
	 * Modifying context.mContainer will change the container in which the node is displayed.
	 * @param object model object to be added as a node
	 * @return DiagramNode that was added or the existing node if duplicates are not permitted (null if none)
	 */	
	public final DiagramNode addNode(Object object, DiagramNodeContext context)
	{
		if (object == null) return null;
		DiagramNode cnode = getNode(object, context);
		if (cnode == null) return cnode;
		addNodeRelationships(cnode, context);
		return cnode;
	}

	/*
	 * Adds the referrer, reference and child nodes that should be expanded based on the supplied context.
	 * Can be overridden to allow sub-classes to customize the paths that children may take.
	 */
	public void addNodeRelationships(DiagramNode cnode, DiagramNodeContext context)
	{
		// Depth counts down one per hop. With mLevelReferrer 2, referrers get a context of 1,
		// their referrers 0, and expansion stops there.
		if (context.mLevelReferrer > 0)
			cnode.addReferrers(createReferrerContext(cnode, context.mLevelReferrer-1));
		if (context.mLevelReferTo > 0)
			cnode.addReferences(createReferenceContext(cnode, context.mLevelReferTo-1));
		// Children get the parent's depths undecremented, so a child can reach as far as its
		// parent.
		if (context.mExpandChildren)
			cnode.addChildren(createChildContext(cnode, context.mLevelReferrer, context.mLevelReferTo));
	}

	/**
	 * Returns the JGo view of this diagram. 
	 * @return the JGo view of this diagram
	 */
	public JGoView getJGoView()
	{
		return mView;
	}

	public JGoObjectCollection getContainer(DiagramNodeContext context)
	{
		// A null container means the document's top level.
		return (context.mContainer == null ? (JGoObjectCollection) mView.getDocument() : context.mContainer);
	}

	/**
	 * Creates a link from the referring node to the target node. Override to change
	 * appearance of referring links.
	 * @param referrerNode the node that is referring the target node
	 * @param targetNode the target node that the referrer node is referring
	 * @param context the context in which the node is added; determines the link's container
	 */
	public DiagramLink createLinkTo(DiagramNode referrerNode, DiagramNode targetNode, DiagramNodeContext context)
	{
		// Both link kinds run from the first node's right port to the second's left port, so
		// arrows point from referrer to target.
		DiagramLink link = new DiagramLink(referrerNode.getRightPort(), targetNode.getLeftPort());
		link.setArrowLength(5);
		link.setArrowWidth(4);
		link.setArrowShaftLength(3);
		link.setOrthogonal(true);
		// Links cannot be selected, so the selection keeps only nodes and items.
		link.setSelectable(false);
		link.setResizable(false);
		link.setRelinkable(false);
		link.setPen(LINK_PEN);
		// Added at the head, ahead of the nodes that getNode appends at the tail.
		getContainer(context).addObjectAtHead(link);
		return link;
	}

	public DiagramLink createLinkFrom(DiagramNode sourceNode, DiagramNode referenceNode, DiagramNodeContext context)
	{
		DiagramLink link = new DiagramLink(sourceNode.getRightPort(), referenceNode.getLeftPort());
		link.setArrowLength(5);
		link.setArrowWidth(4);
		link.setArrowShaftLength(3);
		link.setOrthogonal(true);
		link.setRelinkable(false);
		link.setSelectable(false);
		link.setResizable(false);
		link.setPen(LINK_PEN);
		getContainer(context).addObjectAtHead(link);
		return link;
	}
	
	public Object resolve(Object original)
	{
		return original;
	}
	
	public boolean isFiltered(Object obj) { return false; }

	public void updateView()
	{
		if (mView != null) mView.updateView();
	}
	
	/**
	 * May return null to skip an object. getNode and addChildNode then add nothing.
	 */
	public abstract DiagramNode createNode(Object object, DiagramNodeContext context);

	/**
	 * A null key makes the object unfindable by findNode.
	 */
	public abstract Object getKey(Object obj);
}
