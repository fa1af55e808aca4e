package com.m7.wide.jstudio.bind;

import com.m7.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree modal for the Resource tree. There is one node for each key.
 * In the keys tree view, keys are split at "." into a sub tree
 * (e.g. foo and foo.bar -> foo : { bar }).
 */
class ResourceTreeModel extends DefaultTreeModel
{
   private static final String SEPARATOR = ".";

   private ResourceBundle mResourceBundle;
   private int mViewType;

   public ResourceTreeModel()
   {
      // The root stays null until addNodes runs; getNode returns null in that case.
      super(null);
   }

   /**
    * Returns the value of the resource of key "key".
    */
   public String getRsrcValue(String key)
   {
      // ResourceBundle.getString throws MissingResourceException when the key is absent; the
      // tooltip code catches it.
      return mResourceBundle.getString(key);
   }

   /**
    * Set the resource bundle and then add the nodes, unless the bundle is unchanged.
    */
   public void initialize(ResourceBundle rb, final int viewType)
   {
      // Identity check: passing the same bundle instance again does nothing, including ignoring a
      // different viewType.
      if (mResourceBundle == rb)
         return;
      mResourceBundle = rb;
      addNodes(viewType);
   }

   /**
    * Add nodes according to the view type
    */
   public void addNodes(int viewType)
   {
      // Checked only when assertions are enabled; otherwise any other value is stored and built as
      // a flat keys view.
      assert (viewType == ResourceKeyTree.RESOURCE_KEYS_VIEW ||
              viewType == ResourceKeyTree.RESOURCE_VALUES_VIEW ||
              viewType == ResourceKeyTree.RESOURCE_KEYS_TREE_VIEW);

      mViewType = viewType;
      // A new root each time, so setRoot replaces the whole tree rather than merging into it.
      ResourceTreeNode root = new ResourceTreeNode("", "");
      // A null bundle gives an empty tree.
      if (mResourceBundle != null)
      {
         if (mViewType == ResourceKeyTree.RESOURCE_KEYS_TREE_VIEW)
         {
            // For each key add tree of nodes
            Enumeration enumeration = mResourceBundle.getKeys();
            while (enumeration.hasMoreElements())
            {
               String key = (String) enumeration.nextElement();
               insertKey(key, root);
            }
         }
         else
         {
            // For each key add just the node
            addFlat(root);
         }
      }
      setRoot(root);
   }
   
   public int getViewType()
   {
      return mViewType; 
   }

   /** 
    * For each resource key in the bundle add a tree node for the key.
    */
   private void addFlat(ResourceTreeNode root)
   {
      List nodes = new ArrayList();
      Enumeration enumeration = mResourceBundle.getKeys();
      while (enumeration.hasMoreElements())
      {
         String key = (String) enumeration.nextElement();
         String displayStr;
         if (mViewType == ResourceKeyTree.RESOURCE_VALUES_VIEW)
            displayStr = StringUtil.truncate(getRsrcValue(key), 128);
         else
            displayStr = key;
         nodes.add(new ResourceTreeNode(displayStr, key));
      }

      // alpha sort
      Collections.sort(nodes);
      int count = nodes.size();
      for (int i = 0; i < count; i++)
         root.add((ResourceTreeNode) nodes.get(i));
   }

   /**
    * Add nodes to the parent for all the tokens in the key.
    */
   private void insertKey(String key, ResourceTreeNode parent)
   {
      // Empty tokens are dropped. "foo.bar.baz" gives nodes foo ("foo"), bar ("foo.bar") and baz
      // ("foo.bar.baz"); "a..b" becomes a and b with full name "a.b".
      StringTokenizer tokenizer = new StringTokenizer(key, SEPARATOR, false);
      StringBuffer buf = new StringBuffer();

      while (tokenizer.hasMoreTokens())
      {
         String tok = tokenizer.nextToken();
         if (buf.length() != 0)
            buf.append(SEPARATOR);
         buf.append(tok);
         parent = insertNode(parent, tok, buf.toString());
      }
   }


   /**
    * Returns the child of the parent with the given name, inserting it
    * so that the parent children stay an alphabetically sorted list
    * if it is not there yet.
    */
   private ResourceTreeNode insertNode(ResourceTreeNode parent, String name, String fullName)
   {
      int index = -1;
      int n = parent.getChildCount();
      for (int i = 0; i < n; i++)
      {
         ResourceTreeNode node = (ResourceTreeNode) parent.getChildAt(i);
         // If we see a duplicate just return it
         int result = name.compareTo(node.toString());
         if (result == 0)
         {
            return node;
         }
         else if (result < 0)
         {
            index = i;
            break;
         }
      }
      ResourceTreeNode child = new ResourceTreeNode(name, fullName);
      insertNodeInto(child, parent, (index == -1) ? getChildCount(parent) : index);
      return child;
   }

   /**
    * Return the tree node associated with the resource key. Null if none.
    */
   public DefaultMutableTreeNode getNode(String key)
   {
      DefaultMutableTreeNode parent = (DefaultMutableTreeNode) getRoot();
      if (parent == null)
         return null;

      if (mViewType == ResourceKeyTree.RESOURCE_KEYS_TREE_VIEW)
      {
         // Walk down the tree one key token at a time
         StringTokenizer tokenizer = new StringTokenizer(key, SEPARATOR, false);

         // Stops with null as soon as a segment is missing. An empty key has no tokens and yields
         // the root.
         while (parent != null && tokenizer.hasMoreTokens())
         {
            String tok = tokenizer.nextToken();
            parent = getNode(parent, tok);
         }

         return parent;
      }
      else
         return getNode(parent, key);
   }

   /**
    * For "name", return the tree node (immediate) child associated with it.(null if none).
    */
   private DefaultMutableTreeNode getNode(DefaultMutableTreeNode parent, String name)
   {
      int n = parent.getChildCount();
      for (int i = 0; i < n; i++)
      {
         ResourceTreeNode node = (ResourceTreeNode) parent.getChildAt(i);
         // If we see a match just return it
         int result = name.compareTo((mViewType == ResourceKeyTree.RESOURCE_KEYS_TREE_VIEW )
                                     ? node.toString() : node.getRsrcKey());
         if (result == 0)
            return node;
      }

      return null;
   }

}
