package com.m7.wide.docoutline;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/** OutlineModel for a structured document, produces a node for each tag.*/
public class XmlOutlineModel extends OutlineModel
{
  /**
   * Construct a XmlOutlineModel
   */
  public XmlOutlineModel(OutlineMetaData metadata, Document doc)
  {
    // A metadata object is required; on this no-null contract later calls rely without checks.
    super(doc);
    assert(metadata != null);
    mMetaData = metadata;
  }

  public OutlineMetaData getMetaData()
  {
    return mMetaData;
  }

  /**
   * Add all nodes in the supplied list.
   */
  private void addNodesList(java.util.List mdList, TagElem parentTag,
                            OutlineNode parentNode)
  {
    // Entries are expanded in list order, so sibling outline nodes follow the metadata order; an
    // empty list adds nothing.
    int count = mdList.size();
    for(int i=0; i < count; i++)
    {
      OutlineMetaData.NodeMetaData md =
                (OutlineMetaData.NodeMetaData)mdList.get(i);
      addNodes(md, parentTag, parentNode);
    }
  }

  /**
   * Add all nodes which correspond to this metadata node under a specific parent
   * TagElem and parent OutlineNode.
   */
  private void addNodes(OutlineMetaData.NodeMetaData md, TagElem parentTag,
                        OutlineNode parentNode)
  {
    //If there is no element corresponding to this node then use
    //the document's content root tag.
    if(parentTag == null)
    {
      // add the node corresponding to the document's content root tag
      TagElem tag = getDocument().getContentRootTag();
      // Without a content root tag, neither this node nor any of its metadata children is added.
      if(tag != null)
      {
        OutlineNode node = addNode(md, tag, parentNode);

        // add child nodes from meta data
        addNodesList(md.getChildNodes(), tag, node);
      }
    }
    else
    {
      //If there is a tag specified then add nodes for all children which
      // correspond to this tag.
      if(md.getTagName() != null)
      {
        java.util.List<TagElem> childTags = ElementIteratorUtil.getTags(
                                  md.getTagName(), parentTag, TagElem.class);
        int count = childTags.size();
        // With no matching tag, a placeholder node with a null element is added only when the
        // metadata asks for it, and its metadata children are not expanded.
        if(count == 0)
        {
          //If there are no matching elements
          if(md.isShowAlways() == true)
          {
            //Still add a node if specified i.e. no element for this node.
            addNode(md, null, parentNode);
          }
        }
        else
        {
          //If there are elements of the child node type then add a child
          // node for each.
          for(int i=0; i < count; i++)
          {
            //if there are nodes which correspond to this tag name then
            // those nodes use the tag corresponding to that tag name
            TagElem tag = childTags.get(i);
            // Each matching tag gets its own node, and that node's metadata children are searched
            // under that tag.
            OutlineNode node = addNode(md, tag, parentNode);

            // add child nodes from meta data
            addNodesList(md.getChildNodes(), tag, node);
          }
        }
      }
      else
      {
        //There is no tag specified for this node so create one with a null
        //element.
        OutlineNode node = addNode(md, null, parentNode);

        // add child nodes from meta data using the same parent tag for
        //each.
        addNodesList(md.getChildNodes(), parentTag, node);
      }
    }
  }

  /**
   * Add a single node for a document node and its meta data node.
   */
  private OutlineNode addNode(OutlineMetaData.NodeMetaData md, TagElem tag,
                              OutlineNode parentNode)
  {
    // A metadata entry without a label gets no node of its own; its children attach to parentNode,
    // flattening it out of the tree.
    if(md.getLabel() != null)
    {
      //Create a node that links the tag to its metadata.
      XmlOutlineNode node = new XmlOutlineNode(tag, md);
      parentNode.add(node);

      return node;
    }

    return parentNode;
  }

  /**
   * Find the outline node that is most closely matched by the tagElem
   * (as defined by parentTags), if this tagElem is contained within
   * another.
   */
  private XmlOutlineNode findNearset(TagElem tag, OutlineNode parentNode, List parentTags, TagElem contentRootTag)
  {
    // Returns the first node whose element is tag; otherwise the deepest node whose element is an
    // ancestor of tag; null if nothing under parentNode relates to tag. parentNode itself is never
    // returned.
    Enumeration enumeration = parentNode.children();
    while (enumeration.hasMoreElements())
    {
      XmlOutlineNode node = (XmlOutlineNode)enumeration.nextElement();

      DocumentElement nodeElem = node.getElement();

      // need to descend into nodes that do not directly relate to elements
      // (e.g. the document root tag that is represented as a document node)
      if(nodeElem == null || (nodeElem == contentRootTag))
      {
        XmlOutlineNode result = findNearset( tag, node, parentTags, contentRootTag );

        if( result != null )
          return result;        // found the query
      }

      else
      {

        if (nodeElem == tag)
        {
          // don't descend into children (since we currently have where
          // we need to go)
          return node;
        }
        else if (parentTags.contains(nodeElem))
        {
          // An ancestor of tag is a candidate; a deeper match beneath it wins, otherwise this
          // ancestor is the nearest node.
          XmlOutlineNode closerParent = findNearset(tag, node, parentTags, contentRootTag);
          if (closerParent != null)
            return closerParent;
          else
            return node;
        }
      }
    }
    return null;
  }

  /**
   * Return a list of parent elements (top to bottom).
   */
  private static List getParents(TagElem tag)
  {
    // Climbs while the parent is a TagElem; inserting at index 0 keeps the list outermost first. A
    // tag without a TagElem parent gives an empty list.
    List parents = new ArrayList(4);
    while (true)
    {
      DocumentElement parent = tag.getParent();
      if (parent instanceof TagElem)
      {
        parents.add(0, parent);
        tag = (TagElem)parent;
      }
      else
      {
        return parents;
      }
    }
  }

  /**
   * Return the level that the tree should be expanded to on creation.  Zero
   * means default initial expansion.
   */
  public int getDefaultExpandLevel()
  {
    // Integer.MAX_VALUE means expand every level; 0 leaves the default expansion.
    return mMetaData.isExpandAll() ? Integer.MAX_VALUE : 0;
  }

  /**
   * The tree that we are going to display.
   */
  public OutlineNode createRoot()
  {
    DocumentElement rootElem = getDocument().getRootElement();

    // create the root, add all its children recursively
    // (do not create a node corresponding to rootElem!)
    XmlOutlineNode rootNode = new XmlOutlineNode(rootElem, null);
    // A null parent tag makes each root metadata entry attach to the document's content root tag.
    addNodesList(mMetaData.getRootNodes(), null, rootNode);

    return rootNode;
  }

  /**
   * Deal with a change event, add nodes to the tree as necessary.
   */
  public boolean tagChanged(TagElem tag, int changeKind)
  {
    // Returns false only when an added tag cannot be placed: the content root itself, or no
    // related node found. Other changes return true.
    TagElem contentRootTag = getDocument().getContentRootTag();

    // if tag is the content root, we'll let it go by default
    if( tag == contentRootTag )
    {
      // change kind 1: the content root itself was added
      if( changeKind == 1 )
      {
        return false;
      }
      else
        return true;
    }

    // not content root
    else
    {
      // remove all existing nodes and add the new ones
      XmlOutlineNode node = findNearset(tag, (OutlineNode)getRoot(),
                                      getParents(tag), contentRootTag);
      if (node != null)
      {
        // The nearest node's subtree is rebuilt from its metadata rather than patched, so any
        // change below it is picked up.
        node.removeAllChildren();
        // The found node is never the root, so its metadata is set, and its element is tag or one
        // of its ancestors, so the cast to TagElem holds.
        addNodesList(node.getMetaData().getChildNodes(),
                     (TagElem)node.getElement(), node);

        // Listeners must learn the subtree was replaced, or the view keeps the old children.
        nodeStructureChanged(node);
      }
      else if( changeKind == 1 )
        return false;       // we added, but couldn't find a parent
    }

    return true;
  }

  /**
   * Given an element, locate the node to select in the tree.  Return null if
   * we can't locate one.
   */
  public DefaultMutableTreeNode getNodeToSelect(DocumentElement elem)
  {
    TagElem tag = ElementUtil.getElemTag(elem, (Collection)null);
    if (tag == null) return null;
    // Selects the node for the tag itself, or failing that its nearest ancestor present in the
    // outline.
    return (DefaultMutableTreeNode)findNearset(tag, (OutlineNode)getRoot(),
                      getParents(tag), getDocument().getContentRootTag());
  }

  //Attributes
  private OutlineMetaData mMetaData;
}
