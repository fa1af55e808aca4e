package com.m7.wide.docoutline;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.tagedit.internal.TagLabel;

import java.awt.Image;
import java.net.URL;

import javax.swing.tree.DefaultMutableTreeNode;

/** A single node of the document outline, associated with a single
 * tag element of the hierarchical structured document.
 */
public class XmlOutlineNode extends OutlineNode
{
  /**
   * Build a node associated with the given element and metadata.
   */
  public XmlOutlineNode(DocumentElement elem, OutlineMetaData.NodeMetaData md)
  {
    super(elem);
    mNodeMetaData = md;
  }

  public OutlineMetaData.NodeMetaData getMetaData()
  {
    return mNodeMetaData;
  }

  /**
   * Return the text that is associated with the node.
   */
  public String toString()
  {
    // The outline's root is built with null metadata and shows an empty label.
    if(mNodeMetaData == null)
    {
      return "";
    }

    //Create a simple tag label to get the label text.
    TagLabel label = new TagLabel(getElement(), mNodeMetaData.getLabel());
    // Truncation is turned off so the full label text is returned.
    label.setTruncate(false);
    return label.getLabelText();
  }

  /**
   * Return the image associated with a node.
   */
  protected Image getImage()
  {
    // A node without a parent gets no image; this also keeps the root, whose metadata is null,
    // away from the lookup below.
    if((DefaultMutableTreeNode)getParent() == null)
    {
      return null;
    }
    // if icon URL supplied then use it to get the icon
    URL iconUrl = mNodeMetaData.getIconUrl();
    if(iconUrl != null)
    {
      // Icons for a node with an element are cached per document; nodes without an element share
      // the global owner.
      Object owner = (getElement() != null) ?
                         getElement().getDocument() : ImageCache.GLOBAL_OWNER;
      return ImageCache.getImage(owner, iconUrl, true);
    }
    else
    {
      //otherwise use default icon
      return super.getImage();
    }
  }

  public boolean isSyncSelection()
  {
    //get the default from the meta data if known else base class default
    if(mNodeMetaData != null)
    {
      return mNodeMetaData.isSyncSelection();
    }
    else
    {
      return super.isSyncSelection();
    }
  }

  //Attributes
  private OutlineMetaData.NodeMetaData mNodeMetaData;
}
