package com.m7.wide.jstudio.bind;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for Resource Tree Model.
 */
class ResourceTreeNode extends DefaultMutableTreeNode implements Comparable
{
   private String mRsrcKey;

   /**
    * @param displayName text to show in the node in the tree.
    * @param rsrcKey full resource key.
    */
   public ResourceTreeNode(String displayName, String rsrcKey)
   {
      super(displayName);
      mRsrcKey = rsrcKey;
   }

   String getRsrcKey()
   {
      return mRsrcKey;
   }

   /**
    * Compares two nodes based on the string representations
    */
   public int compareTo(Object other)
   {
      // Case-insensitive order of display text, used by Collections.sort. Comparing with a
      // non-node throws ClassCastException.
      return toString().compareToIgnoreCase(((ResourceTreeNode) other).toString());
   }
}
