package com.m7.wide.jstudio.appexplorer.swing;

import com.m7.wide.LogMgr;
import com.m7.wide.jstudio.appexplorer.ArtifactSelListener;
import com.m7.wide.jstudio.appexplorer.IArtifactTreeViewer;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.ProjectArtifact;
import com.m7.wide.project.artifact.TypeArtifact;
import com.m7.wide.project.artifact.WebAppArtifact;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * implementation of IArtifactTreeViewer
 * this implementation is based on a swing JTree
 */
public class AppExplorerSwingTreeViewer implements IArtifactTreeViewer
{

  private TreeSelectionListener mTreeListener;

  private boolean playWithLineStyle = true;

  private String lineStyle = "Horizontal";

  /**
   * the swing component
   */
  private JScrollPane mRootComponent;

  /**
   * list of ArtifactSelListener
   */
  private List mListenerList;

  /**
   * the swing JTree
   */
  JTree               mTree;
  

  /**
   * @param Parent
   * the parameter is ignored
   */
  public AppExplorerSwingTreeViewer(Object Parent)
  {
      super();
      mListenerList = new ArrayList();        
      createRootComponent();
  }

  public Object getRootComponent()
  {
    return mRootComponent;
  }
  
  public void addSelectionListener(ArtifactSelListener listener)
  {
    // Adding the same listener twice has no effect; listeners are notified in the order they were
    // added.
    if (!mListenerList.contains(listener))
      mListenerList.add(listener);

  }
  
  public void removeSelectionListener(ArtifactSelListener listener)
  {
    mListenerList.remove(listener);
  }
  
  protected void createRootComponent()
  {
      // create tree model and its root node:
      mTree = new JTree(
              new AppExplorerSwingTreeModel(new AppExplorerSwingTreeNode()));

      //allows the selection of only one node
      mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      //use own renderer
      mTree.setCellRenderer(new MyRenderer());
      // create listener
      mTreeListener = new TreeSelectionListener()
      {
          public void valueChanged(TreeSelectionEvent e)
          {
              AppExplorerSwingTreeNode node =
                  (AppExplorerSwingTreeNode)mTree.getLastSelectedPathComponent();

              // No node is selected when the selection is cleared; nodes without an artifact are
              // not passed to listeners.
              if (node == null || node.getArtifactItem().getArtifact() == null )
                  return;

              Iterator iter = mListenerList.iterator();

              while (iter.hasNext())
               ((ArtifactSelListener)iter.next()).artifactSelected(node.getArtifactItem().getArtifact());
          }
      };

      mTree.addTreeSelectionListener(mTreeListener);

      // The line style is only a hint; a look and feel may ignore it.
      if (playWithLineStyle)
      {
          // Provide a hint to the look and feel as to what kinds of lines to draw between tree nodes.
          // The property value in an String specifying the kind of lines the L&F should
          // draw between nodes of the tree. Legal values are the strings "Angled",
          // "Horizontal", and "None". Default value is null. Use "Angled" to request
          // that the L&F draw angled lines between a nodes siblings, connecting the
          // siblings to their parent. Use "Horizontal" to request that the L&F draw
          // horizontal lines between the siblings of a node. Use "None" to request
          // that the L&F draw no lines between siblings. A value of null implies the
          // L&F should choose a reasonable default, and is equivalent to not specifying
          // a value. The default value is null.
          mTree.putClientProperty ( "JTree.lineStyle", lineStyle );
      }
      // The artifact-less root stays hidden; showing root handles lets the top-level project nodes
      // still be expanded.
      mTree.setRootVisible(false);
      mTree.setShowsRootHandles(true);
      /**
       * this property specifies whether JTree will ensure that the given node is
       * visible whenever the tree is expanded.
       */
      mTree.setScrollsOnExpand(true);
      // Selecting a path also expands its ancestors, so showNode can select deep nodes directly.
      mTree.setExpandsSelectedPaths(true);
      mRootComponent = new JScrollPane(mTree);
  }

  public void selectFile(File file)
  {
  }

  public void select(IArtifact artifact)
  {
      assert false;
  }

  /**
   * Any failure while locating the node is logged rather than passed on; an artifact that isn't
   * found leaves the selection unchanged.
   */
  public void select(IFileArtifact fa)
  {
      try
      {
          AppExplorerSwingTreeNode node =
              ((AppExplorerSwingTreeModel)mTree.getModel()).getNode(fa);

          if(node != null)
              showNode(node);
      }
      catch(Exception e)
      {
          LogMgr.getUnhandledExceptionLogger().error(e);
      }
  }

  /**
   * The type artifact is looked up only on its project node and that node's direct children.
   */
  public void select(TypeArtifact tArt)
  {
      AppExplorerSwingTreeModel mdl = (AppExplorerSwingTreeModel)mTree.getModel();
      mdl.getRoot();

      AppExplorerSwingTreeNode prjNode =
       ((AppExplorerSwingTreeModel)mTree.getModel()).getRoot(tArt.getProject());

      AppExplorerSwingTreeNode typeNode =
          ((AppExplorerSwingTreeModel)mTree.getModel()).getNode(tArt, prjNode);

      if(typeNode != null)
          showNode(typeNode);
  }

  /* ***************************************************************
   * helpfunction for select(...)
   * @param DefaultMutableTreeNode node
   * **************************************************************/
  private void showNode(DefaultMutableTreeNode node)
  {
      if(node == null)
          return;

      TreePath path = new TreePath(node.getPath());
      // Selection comes first, then scrolling, then expanding the node itself; expanding a leaf
      // has no effect.
      mTree.setSelectionPath(path);
      mTree.scrollPathToVisible(path);
      mTree.expandPath(path);

  }
  
  //----------------------------------------------------------------------------------------

  /**
   * Renderer with icons for artifactItem nodes
   */
  static class MyRenderer extends DefaultTreeCellRenderer
  {
     public MyRenderer()
      {
          super();
      }

      /**
       * returns TheCellRenderComponent
       * Changes the foreground color for ProjectArtifact and WebAppArtifact and the icon
       * @return TheCellRenderComponent
       */
      public Component getTreeCellRendererComponent(JTree tree,
                                                    Object value,
                                                    boolean sel,
                                                    boolean expanded,
                                                    boolean leaf,
                                                    int row,
                                                    boolean hasFocus)
       {
          // The superclass resets the foreground and icon on every call, since one component is
          // reused for all cells. Overrides must follow it so the blue colour does not carry over
          // to other rows.
          super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
          if (value instanceof AppExplorerSwingTreeNode)
          {
              AppExplorerSwingTreeNode node = (AppExplorerSwingTreeNode) value;
              ArtifactItem artItem = node.getArtifactItem();

              if (artItem.isArtifact())
              {
                  //blue: ProjectArtifact and WebAppArtifact
                  IArtifact ia = artItem.getArtifact();
                  if ((ia instanceof ProjectArtifact ) || (ia instanceof WebAppArtifact))
                  {
                      setForeground(Color.BLUE);
                  }
                  //change icon:
                  setIcon(getImageIcon(ia, expanded));
              }
          }
          return this;
      }

      private Icon getImageIcon(IArtifact artifact, boolean expanded)
      {
          return null;
      }
     
  } // end of class MyRenderer

  /* ***************************************************************
   * clean up
   * **************************************************************/
  public void dispose()
  {
      // After dispose the tree reference is gone, so any later select or getRootComponent use is
      // invalid.
      mTree.removeTreeSelectionListener(mTreeListener);
      mTreeListener = null;
      mTree = null;
  }

  public boolean hasProjects()
  {
    return false;
  }
}
