package com.m7.wide.docoutline;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

// ***************************************************************
//  OutlineModel
// ---------------------------------------------------------------
/**
 * This is the TreeModel for the outline view.
 *
 */
public class OutlineModel extends DefaultTreeModel
{
    private Document mDocument;

    public static final int TAG_STRUCT_CHANGED = 1;
    public static final int TAG_ATTR_CHANGED   = 2;
    public static final int TAG_TEXT_CHANGED   = 3;


    /**
     * The root starts null. createRoot() builds a tree but does not install it.
     */
    public OutlineModel (Document doc)
    {
        super (null);
        mDocument = doc;
    }


    public Document getDocument()
    {
        return mDocument;
    }


    public OutlineNode createRoot()
    {
        DocumentElement rootElem = mDocument.getRootElement();
        OutlineNode rootNode = new OutlineNode (rootElem);
        addChildrenNodes (rootElem, rootNode);

        return rootNode;
    }


    public int getDefaultExpandLevel()
    {
        // 2 means that the root node and its immediate children will be expanded.
        return 2;
    }


    /**
     * Always returns true. Text changes, and attribute changes on non-directive tags, leave the
     * tree as it is.
     */
    public boolean tagChanged (TagElem tag, int changeKind)
    {
        if (changeKind == TAG_STRUCT_CHANGED)
        {
            rebuildElemNode (tag);
        }
        else if (changeKind == TAG_ATTR_CHANGED)
        {
            // We really only care about changed attributes for directive
            // tags (because their names are based on their attribute values).
            if (tag.getTagDefinition().isDirective())
            {
                rebuildElemNode (tag);
            }
        }

        return true;
    }


    // Adds the given element's children nodes to the given OutlineNode
    private void addChildrenNodes (DocumentElement elem, OutlineNode treeNode)
    {
        int childrenCount = elem.getChildrenCount();

        for (int i = 0; i < childrenCount; i++)
        {
            DocumentElement childElem = elem.getChild (i);

            if (!filterOutElement (childElem))
            {
                OutlineNode childTreeNode = new OutlineNode (childElem);
                treeNode.add (childTreeNode);
                addChildrenNodes (childElem, childTreeNode);
            }
            else
            {
                // This element was skipped.  Add any of its children that show.
                addChildrenNodes (childElem, treeNode);
            }
        }
    }


    // Rebuilds the given element's children nodes and fires a
    // StructureChanged event from its tree node.
    private void rebuildElemNode (DocumentElement elem)
    {
        // An implied element has no node of its own, because its children hang on an ancestor's
        // node, so that ancestor is rebuilt instead. A non-implied element without a node is
        // ignored.
        DefaultMutableTreeNode node = getNode (elem);

        if (node == null)
        {
            // Could be an implied element
            if (elem.isImplied())
            {
                DocumentElement parent = elem.getParent();

                if (parent != null)
                {
                    rebuildElemNode (parent);
                }
            }

            return;
        }

        node.removeAllChildren();
        addChildrenNodes (elem, (OutlineNode)node);
        // Fired after the children are replaced, so views reload this subtree.
        nodeStructureChanged (node);
    }


    public DocumentElement getElementToSelect (Object node)
    {
        if (node instanceof OutlineNode)
        {
            OutlineNode olNode = (OutlineNode)node;
            // Null for nodes that opt out of selection sync, and for non-outline nodes.
            return olNode.isSyncSelection() ? olNode.getElement() : null;
        }
        else
        {
            return null;
        }
    }


    public DefaultMutableTreeNode getNodeToSelect (DocumentElement elem)
    {
        return getNode (elem);
    }


    private DefaultMutableTreeNode getNode (DocumentElement elem)
    {
        OutlineNode rootNode = (OutlineNode)getRoot();

        if (rootNode == null)
        {
            return null;
        }

        return getNode (elem, rootNode);
    }


    /**
     * Depth-first search by identity (==), not equals(). The first match wins, and the cost grows
     * with the tree size.
     */
    private OutlineNode getNode (DocumentElement elem, OutlineNode node)
    {
        if (node.getElement() == elem)
        {
            return node;
        }

        // Recurse
        int childCount = node.getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            OutlineNode childNode = (OutlineNode)node.getChildAt (i);
            OutlineNode result = getNode (elem, childNode);

            if (result != null)
            {
                return result;
            }
        }

        return null;
    }


    private boolean filterOutElement (DocumentElement elem)
    {
        // Only element types 3, 4, 7, 9 and 10 are shown, and never implied or external ones.
        int elemType = elem.getType();

        // Implied (parser-added) and external elements are filtered out,
        // as are all elements whose type is not one of the shown types.
        if (elem.isImplied() || elem.isExternal() ||
              ((elemType != DocumentElement.TAG_ELEMENT) &&
               (elemType != DocumentElement.END_TAG_ELEMENT) &&
               (elemType != DocumentElement.COMMENT_ELEMENT) &&
               (elemType != DocumentElement.SERVER_SCRIPT_ELEMENT) &&
               (elemType != DocumentElement.EXPRESSION_ELEMENT)))
        {
            return true;
        }

        // Hide text elements inside script and style tags.
        if (elemType == DocumentElement.COMMENT_ELEMENT)
        {
            TagDefinition td = elem.getParent().getTagDefinition();

            // Type 7 text is hidden only when the parent has a tag definition. The name check
            // ignores case.
            if (td != null)
            {
                String parentTagName = td.getName();

                if (parentTagName.equalsIgnoreCase ("script") ||
                    parentTagName.equalsIgnoreCase ("style"))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
