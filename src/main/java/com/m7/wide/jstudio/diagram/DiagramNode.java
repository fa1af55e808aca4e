/*
 * Base node of the expandable diagram. A node wraps one domain object and embeds an ExpandableItem
 * that owns its ports. Children, referrers and references come from overridable getters, which
 * return empty lists here. The add methods walk those collections, skip what the view filters,
 * resolve each entry, have the view create nodes and links, and record the new nodes in the
 * context. The remove methods walk the item's embedded nodes or port links and tear down the
 * connected subtrees through the view. Referrer links sit on the left port and reference links on
 * the right, which is how neighbours are found.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.util.DebugUtil;
import com.m7.util.StringUtil;
import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoPort;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JPopupMenu;

public abstract class DiagramNode extends JGoArea implements DiagramItem
{
    /**
     * Node roles, copied from the context at construction; getPainter picks its stock painter by
     * role.
     */
    public static final int ROOT_NODE = 0;
    public static final int CHILD_NODE = 1;
    public static final int REFERRER_NODE = 2;
    public static final int REFERENCE_NODE = 3;    
    private Object myObject = null;
    /**
     * Free-form type string that is only set through setType.
     */
    private String mType;
    private int mNodeType; // can be ROOT_NODE, CHILD_NODE, REFERRER_NODE or REFERENCE_NODE
    protected DiagramView mDiagramView;
    protected ExpandableItem mDiagramItem;

    /**
     * The subclass hook init runs before the ExpandableItem exists, so an override must not use
     * mDiagramItem or the port getters. The node is fixed in place and cannot be selected, and the
     * item is added at the tail after anything init adds.
     */
    public DiagramNode(DiagramView view, DiagramNodeContext context, Object obj)
    {
        myObject = obj;
        mNodeType = context.mNodeType;

        mDiagramView = view;
        this.init(view, context);
        mDiagramItem = new ExpandableItem(view, this, context);
        super.setDraggable(false);
        super.setResizable(false);
        super.setSelectable(false);
        super.setGrabChildSelection(false);
        super.addObjectAtTail(mDiagramItem);
    }

    public void init(DiagramView view, DiagramNodeContext context)
    {
    }

    public DiagramView getDiagramView()
    {
        return mDiagramView;
    }
    
    /**
     * Builds a 3x3 port anchored at the given spot for both link directions. It is neither a valid
     * source nor a valid destination.
     */
    protected JGoPort createPort(int spot)
    {
        JGoPort port = new JGoPort();
        port.setStyle(0);
        port.setSize(3, 3);
        port.setFromSpot(spot);
        port.setToSpot(spot);
        port.setAutoRescale(false);
        port.setSelectable(false);
        port.setValidSource(false);
        port.setValidDestination(false);
        return port;
    }

    protected Collection getChildren()
    {
        return Collections.EMPTY_LIST;
    }

    protected Collection getReferrers()
    {
        return Collections.EMPTY_LIST;
    }

    protected Collection getReferences()
    {
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Returns true as soon as one unfiltered child is found; a null or fully filtered collection
     * gives false. Example: with children [a, b], where a is filtered and b is not, the result is
     * true at b. hasReferrers and hasReferences use the same scan.
     */
    protected boolean hasChildren()
    {
        Collection children = getChildren();
        if(children == null)
            return false;
        Iterator iter = children.iterator();
        while(iter.hasNext())
        {
            Object obj = iter.next();
            if(!mDiagramView.isFiltered(obj))
                return true;
        }
        return false;
    } 

    protected boolean hasReferrers()
    {
        Collection referrers = getReferrers();
        if(referrers == null)
            return false;
        Iterator iter = referrers.iterator();
        while(iter.hasNext())
        {
            Object obj = iter.next();
            if(!mDiagramView.isFiltered(obj))
                return true;
        }
        return false;
    }

    protected boolean hasReferences()
    {
        Collection references = getReferences();
        if(references == null)
            return false;
        Iterator iter = references.iterator();
        while(iter.hasNext())
        {
            Object obj = iter.next();
            if(!mDiagramView.isFiltered(obj))
                return true;
        }
        return false;
    }

    protected Image getImage()
    {
        return null;
    }

    protected boolean hasError()
    {
        return false;
    }
    
    public void errorStateChanged()
    {
        mDiagramItem.errorStateChanged();
    }

    protected String getDisplayName()
    {
        return "";
    }

    protected String getDescription()
    {
        return "";
    }
    
    /**
     * Creates a child context through the view and returns it only if at least one child node was
     * added; otherwise returns null.
     */
    protected DiagramNodeContext addChildren() 
    { 
        DiagramNodeContext context = mDiagramView.createChildContext(this, 0, 0);
        if(addChildren(context))
            return context;
        return null;
    }

    /**
     * Root nodes get stock painter 5, child nodes get 0, and any other role (referrer or
     * reference) gets 4.
     */
    protected DiagramRectPainter getPainter()
    {
        if(getNodeType() == ROOT_NODE)
            return DiagramRectPainter.getStockPainter(5);         
        else if(getNodeType() != CHILD_NODE)
            return DiagramRectPainter.getStockPainter(4);
        else
            return DiagramRectPainter.getStockPainter(0);
    }

    protected boolean canDrag()
    {
        return false;
    }
    
    /**
     * Each child is checked by isFiltered before the null check, so isFiltered must accept null.
     * Each remaining child is resolved, added as a child node, embedded in this node's item and
     * given its relationships. The result says whether any node was added.
     */
    protected boolean addChildren(DiagramNodeContext context)
    {
        Collection collection = getChildren();
        if(collection == null)
            return false;
        boolean added = false;
        Iterator iter = collection.iterator();
        while(iter.hasNext())
        {
            Object child = iter.next();
            if(mDiagramView.isFiltered(child) || child == null)
                continue;
            child = mDiagramView.resolve(child);
            DiagramNode childNode = mDiagramView.addChildNode(child, context);
            if(childNode != null)
            {
                mDiagramItem.addEmbeddedNode(childNode);
                mDiagramView.addNodeRelationships(childNode, context);
                added = true;
            }
        }
        return added;
    }

    //Any nodes with relationships to these children will be removed 
    protected boolean removeChildren() 
    { 
        // Tears down each embedded node depth-first: first its children and references, then the
        // node itself. The node skips itself if it appears among its own embedded nodes. The
        // collection is cleared only after the loop, so the iteration is not disturbed.
        boolean changed = false;
        if(mDiagramItem.hasEmbeddedNodes())
        {
            Collection children = mDiagramItem.getEmbeddedNodes();
            Iterator iter = children.iterator();
            while(iter.hasNext())
            {
                DiagramNode node = (DiagramNode)iter.next();
                if(node == this)
                    continue;
                node.removeChildren();
                node.removeReferences();
                mDiagramView.removeNode(node);
            }
            children.clear();
            changed = true;
        }
        return changed;
    }

    /**
     * Same pattern as addChildren(): a referrer context is returned only if something was added.
     */
    protected DiagramNodeContext addReferrers()
    {
        DiagramNodeContext context = mDiagramView.createReferrerContext(this, 0);
        if(addReferrers(context))
            return context;
        return null;
    }

    //Add to diagram any items which reference this item
    protected boolean addReferrers(DiagramNodeContext context)
    { 
        // Each unfiltered referrer becomes a node, is linked to this node through the view's
        // createLinkTo, and is recorded in the context's transition-to list.
        Collection collection = getReferrers();
        if(collection == null)
            return false;
        boolean added = false;
        Iterator iter = collection.iterator();
        while(iter.hasNext())
        {
            Object referrer = iter.next();
            if(getDiagramView().isFiltered(referrer) || referrer == null)
                continue;
            referrer = mDiagramView.resolve(referrer);
            DiagramNode referrerNode = mDiagramView.addNode(referrer, context);
            if(referrerNode != null)
            {
                added = true;
                mDiagramView.createLinkTo(referrerNode, this, context);
                context.mTransitionToNodes.add(referrerNode);
            }
        }
        return added;
    } 

    /**
     * Follows each left-port link to the referrer node. That node's own referrers are cleared
     * first, recursively leftward, and then the node and the link are removed.
     */
    protected boolean removeReferrers()
    {
        boolean changed = false;
        JGoPort leftPort = mDiagramItem.getLeftPort();
        if(mDiagramItem.getLeftPort() != null && mDiagramItem.getLeftPort().getNumLinks() > 0)
        {
            JGoListPosition linkPos = leftPort.getFirstLinkPos();
            while(linkPos != null)
            {
                changed = true;
                DiagramLink link = (DiagramLink)leftPort.getLinkAtPos(linkPos);
                JGoPort other = link.getOtherPort(leftPort);
                DiagramNode node = (DiagramNode)other.getParentNode();
                node.removeReferrers();

                // The next position is read before the link is removed, so the walk does not
                // depend on a position whose link has left the port.
                linkPos = leftPort.getNextLinkPos(linkPos);
                mDiagramView.removeNode(node);
                mDiagramView.removeLink(link);
            }
        }
        return changed;
    }

    protected DiagramNodeContext addReferences()
    {
        DiagramNodeContext context = mDiagramView.createReferenceContext(this, 0);
        if(addReferences(context))
            return context;
        return null;
    }

    //Add to diagram any items which this item references
    protected boolean addReferences(DiagramNodeContext context)
    { 
        // Counterpart of addReferrers: each unfiltered reference becomes a node, is added to the
        // transition-from list, and is then linked from this node with createLinkFrom.
        Collection collection = getReferences();
        if(collection == null)
            return false;
        boolean added = false;
        Iterator iter = collection.iterator();
        while(iter.hasNext())
        {
            Object reference = iter.next();
            if(getDiagramView().isFiltered(reference) || reference == null)
                continue;
            reference = mDiagramView.resolve(reference);
            DiagramNode referenceNode = getDiagramView().addNode(reference, context);
            if(referenceNode != null)
            {
                added = true;
                context.mTransitionFromNodes.add(referenceNode);
                mDiagramView.createLinkFrom(this, referenceNode, context);
            }
        }
        return added;
    } 

    /**
     * Follows each right-port link to the reference node. That node's children and references are
     * cleared recursively, and then the node and the link are removed. The next link position is
     * read before any removal.
     */
    protected boolean removeReferences() 
    {
        boolean changed = false;
        JGoPort rightPort = mDiagramItem.getRightPort();
        if(rightPort != null && rightPort.getNumLinks() > 0)
        {
            JGoListPosition linkPos = rightPort.getFirstLinkPos();
            while(linkPos != null)
            {
                changed = true;
                DiagramLink link = (DiagramLink)rightPort.getLinkAtPos(linkPos);
                JGoPort other = link.getOtherPort(rightPort);
                DiagramNode node = (DiagramNode)other.getParentNode();
                linkPos = rightPort.getNextLinkPos(linkPos);

                node.removeChildren();
                node.removeReferences();
                mDiagramView.removeNode(node);
                mDiagramView.removeLink(link);
            }
        }
        return changed;
    }

    public void showLinksHighlighted(boolean highlight)
    {
        mDiagramItem.showLinksHighlighted(highlight);
    }
    
    public void open() 
    {
    	return;
    }

    public Object getObject() 
    {
        return myObject;
    }

    public DiagramNode getNode() 
    { 
        return this;
    }

    public String getType()
    {
        return mType;
    }

    public int getNodeType() 
    {
    	return mNodeType;
    }

    public void setType(String type) 
    {
        mType = type;
    }
    
    public JGoPort getRightPort() { return mDiagramItem.getRightPort(); }
    public JGoPort getLeftPort() { return mDiagramItem.getLeftPort(); }
    public JGoPort getTopPort() { return mDiagramItem.getTopPort(); }
    public JGoPort getBottomPort() { return mDiagramItem.getBottomPort(); }
    
    /**
     * Wraps the description in html tags, or returns null when it is null or empty. In debug
     * builds with caps lock on, the object's toString is split on colons and newlines into a
     * two-column table. Example: "name: foo\ntype: bar" gives the rows name/foo and type/bar, with
     * the values keeping their leading spaces.
     */
    public String getToolTipText() 
    {
    	 String desc = getDescription();
    	 if(DebugUtil.isDebugBuild())
    	 {
    		 // With caps lock on, debug builds append the object's fields as a table
    		 if(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK))
    		 {
    			 String result = "";
    			 String str = myObject.toString();
    			 // Turning ":\n" into ": \n" gives an empty value a one-space token; the tokenizer
    			 // drops empty tokens, and names and values would otherwise fall out of step.
    			 str = StringUtil.strReplaceAll(str, ":\n", ": \n");
    			 str = StringUtil.strReplaceAll(str, "name:", "name: ");
    			 // Removing the colon from ":/" keeps text such as "file:/x" in one value token
    			 // instead of splitting it.
    			 str = StringUtil.strReplaceAll(str, ":/", "/");
    			 result += "<hr><table>";
    			 StringTokenizer tz = new StringTokenizer(str, ":\n", false);
    			 int i = 0;
    			 while(tz.hasMoreTokens())
    			 {
    				 // Even-indexed tokens are names and open a row; odd-indexed tokens are values
    				 // and close it.
    				 boolean isName = i % 2 == 0;
    				 if(isName)
    					 result += "<tr>"; 
    				 String prefix = isName ? "<b><font color='#00008B'>" : "";
    				 String suffix = isName ? "</b></font>" : "";
    				 result += "<td>" + prefix + tz.nextToken() + suffix + "</td>"; 
    				 if(!isName)
    					 result += "</tr>";
    				 ++i;
    			 }
    			 result += "</table>";
    			 if(desc == null)
    				 desc = result;
    			 else
    				 desc += result;
    		 }
    	 }
            
         return (desc == null || desc.length() == 0) ? null : "<html>" + desc + "</html>";
    }
    
    public JPopupMenu getMenu() { return null; }
    
	/**
	 * Collects the node at the far end of each right-port link without changing anything; the list
	 * is empty when the port has no links.
	 */
	public Collection getReferenceNodes()
	{
		Collection results = new ArrayList();
		JGoPort rightPort = mDiagramItem.getRightPort();
		if(rightPort != null && rightPort.getNumLinks() > 0)
		{
			for(JGoListPosition linkPos = rightPort.getFirstLinkPos(); linkPos != null; linkPos = rightPort.getNextLinkPos(linkPos))
			{
				DiagramLink link = (DiagramLink)rightPort.getLinkAtPos(linkPos);
				JGoPort other = link.getOtherPort(rightPort);
				DiagramNode node = (DiagramNode)other.getParentNode();
				results.add(node);
			}
		}
		return results;
	}

	/**
	 * Same as getReferenceNodes, but for the left-port links that lead to referrers.
	 */
	public Collection getReferrerNodes()
	{
		Collection results = new ArrayList();
		JGoPort leftPort = mDiagramItem.getLeftPort();
		if(leftPort != null && leftPort.getNumLinks() > 0)
		{
			for(JGoListPosition linkPos = leftPort.getFirstLinkPos(); linkPos != null; linkPos = leftPort.getNextLinkPos(linkPos))
			{
				DiagramLink link = (DiagramLink)leftPort.getLinkAtPos(linkPos);
				JGoPort other = link.getOtherPort(leftPort);
				DiagramNode node = (DiagramNode)other.getParentNode();
				results.add(node);
			}
		}
		return results;
	}
}
