/*
 * Builds a master-details form: a split pane whose left side holds a title, a description, an
 * outline tree of the document's tags and a column of buttons, and whose right side is handed to
 * the owning pane as the container for the selected tag's details. Selecting a tree node tells the
 * pane which tag to show. The pane calls editorSelectionChanged when the editor's selection moves,
 * so the tree follows it, and the shared mSyncingSelection flag stops these two paths from feeding
 * each other. The Up and Down buttons swap the selected tag with a neighbouring sibling of the
 * same kind and then refresh the tree.
 */
package com.m7.wide.doceditor.form;

import com.m7.util.SwingUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.PaneFocusEvent;
import com.m7.wide.doceditor.XmlTagCommander;
import com.m7.wide.doceditor.resources.ResourceKeys;
import com.m7.wide.docoutline.OutlineCommander;
import com.m7.wide.docoutline.OutlineMetaData;
import com.m7.wide.docoutline.OutlineNode;
import com.m7.wide.docoutline.OutlineTree;
import com.m7.wide.docoutline.XmlOutlineModel;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;

public class MasterDetailsBlock extends TitlePanel
{
  private final MasterDetailsPane    mPane;
  private OutlineTree                mTree;
  private XmlOutlineModel            mTreeModel;
  private JButton                    mUpButton;
  private JButton                    mDownButton;
  
  /**
   * True while one side of the selection sync is running, so the other side skips its work instead
   * of echoing the change back.
   */
  private boolean                    mSyncingSelection;
  
  public MasterDetailsBlock(MasterDetailsPane pane)
  {
    super(pane.getFormTitle());
    mPane = pane;
    createContents();
  }

  private void createContents() 
  {
    FormUIManager manager = WideEnv.getEnv().getFormUIManager();
    
    JPanel masterPanel = new ContentPanel();
    manager.adapt(masterPanel);
    createMasterPart(masterPanel);
    JPanel detailPanel = new ContentPanel();
    manager.adapt(detailPanel);
    // The right half belongs to the pane, which fills it with the detail panel of whichever tag is
    // selected.
    mPane.setTagPanelContainer(detailPanel);
    JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
      masterPanel, detailPanel);
    manager.adapt(pane);
    // Gives the left (master) side 45% of any extra width when the split pane grows or shrinks.
    pane.setResizeWeight(0.45);
    pane.setBorder(new EmptyBorder(0, 0, 0, 0));
    pane.setDividerSize(3);
    SplitPaneUI ui = pane.getUI();
    // Only the basic split pane UI exposes a divider component; other UIs keep their own divider
    // styling.
    if (ui instanceof BasicSplitPaneUI)
    {
      BasicSplitPaneDivider divider = ((BasicSplitPaneUI) ui).getDivider();
      divider.setBorder(new EmptyBorder(0, 0, 0, 0));
      divider.setBackground(Color.white);
    }
    manager.adapt(this);
    addComponent(pane);
  }

  protected JTree getTree() 
  {
    return mTree;
  }

  protected XmlOutlineModel getTreeModel()
  {
    return mTreeModel;
  }
  
  /**
   * Selecting the first row goes through the selection listener, which shows that tag's details
   * and sets the button states; an empty tree leaves nothing selected.
   */
  public void initSelection()
  {
    if (mTree.getRowCount() > 0)
    {
      mTree.setSelectionRow(0);
    }
  }

  public TagElem getTreeSelection()
  {
    // The tree allows single selection only, so this returns null when nothing is selected.
    if (mTree.getSelectionCount() == 1)
    {
      OutlineNode node = (OutlineNode)mTree.getSelectionPath().getLastPathComponent();
      return (TagElem)node.getElement();
    }
    
    return null;
  }

  /**
   * The model maps the element to its tree node, and selecting that node fires the selection
   * listener.
   */
  public void setTreeSelection(TagElem elem)
  {
    DefaultMutableTreeNode node = mTreeModel.getNodeToSelect(elem);
    SwingUtil.selectTreeNode(mTree, node);
  }

  private void createMasterPart(JPanel master) 
  {
    FormUIManager manager = WideEnv.getEnv().getFormUIManager();
    master.setLayout(new GridBagLayout());
    TitleLabel label = new TitleLabel(mPane.getMasterTitle(), null,
      true, false, null);
    manager.adapt(label);
    // Row 0 holds the title across both columns and row 1 the description; row 2 puts the tree in
    // column 0, taking all spare space, beside the button column.
    master.add(label, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, 
      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
      new Insets(0, 0, 0, 0), 0, 0));
    JLabel description = new JLabel(mPane.getMasterDescription());
    master.add(description, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, 
      GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
      new Insets(2, 0, 0, 0), 0, 0));
    OutlineMetaData olmd = mPane.getOutlineMetaData();
    mTreeModel = new XmlOutlineModel(olmd, mPane.getDocument());
    mTree = new OutlineTree(mTreeModel, olmd.getLabelProvider());
    // The commander is built against the tree and the editor, and no reference to it is kept here.
    new OutlineCommander(mTree, mPane.getEditor());
    mTree.setRootVisible(false);
    mTree.setShowsRootHandles(true);
    mTree.setScrollsOnExpand(true);
    mTree.setExpandsSelectedPaths(true); 
    mTree.setVisibleRowCount(0);
    mTree.getSelectionModel().setSelectionMode(
      TreeSelectionModel.SINGLE_TREE_SELECTION);
    mTree.setShowToolTips(false);

    // The first root is built before the selection listener below is attached.
    rebuildTree();
    
    manager.adapt(mTree);
    JScrollPane scroller = new JScrollPane(mTree);
    manager.adapt(scroller);
    master.add(scroller, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 
      GridBagConstraints.WEST, GridBagConstraints.BOTH,
      new Insets(5, 2, 2, 2), 0, 0));

    mTree.addFocusListener(new FocusListener() 
    {
      public void focusGained(FocusEvent e) 
      {
        // Tells the pane's focus listeners that this form now has focus; losing focus needs no
        // action.
        mPane.fireFocusEvent(new PaneFocusEvent(mPane), true);
      }

      public void focusLost(FocusEvent e) 
      {
      }
    });
    mTree.getSelectionModel().addTreeSelectionListener(
      new TreeSelectionListener()
      {
        public void valueChanged(TreeSelectionEvent e)
        {
          TagElem elem = null;
          if (mTree.getSelectionCount() == 1)
          {
            OutlineNode node = (OutlineNode)mTree.getSelectionPath().getLastPathComponent();
            // The hidden root carries no tag, so it never becomes the selected element.
            if (node != null && !node.isRoot())
            {
              elem = (TagElem)node.getElement();
              // If the flag is already set, the selection came from editorSelectionChanged, so the
              // pane already shows that tag and is not notified again. Setting the flag around
              // tagSelected makes any call back into editorSelectionChanged return early.
              if (!mSyncingSelection)
              {
                mSyncingSelection = true;
                mPane.tagSelected(elem);
                mSyncingSelection = false;
              }
            }
          }

          // Runs on every change, including deselection, where a null element disables both move
          // buttons.
          updateButtons(elem);
        }
      }
    );
    
    JPanel buttonPanel = new JPanel();
    manager.adapt(buttonPanel);
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
    if (mPane.wantsAddTagsButtons())
    {
      addInsertTagsButtons(buttonPanel);
    }
    
    // Starts disabled until a selection gives the tag a same-kind neighbour.
    mUpButton = new WideButton(CoreResourceUtil.getInstance().
      getMessage(ResourceKeys.baseName(), "up"));
    mUpButton.setEnabled(false);
    mUpButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Focus goes back to the pane and its tree before the move, so the tree keeps keyboard
          // focus after the button click.
          mPane.requestFocus(true);
          moveUp();
        }
      }
    );
    manager.adapt(mUpButton);
    buttonPanel.add(mUpButton);
    buttonPanel.add(Box.createVerticalStrut(4));
    
    mDownButton = new WideButton(CoreResourceUtil.getInstance().
      getMessage(ResourceKeys.baseName(), "down"));
    mDownButton.setEnabled(false);
    mDownButton.addActionListener
    (
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          mPane.requestFocus(true);
          moveDown();
        }
      }
    );
    manager.adapt(mDownButton);
    buttonPanel.add(mDownButton);
    buttonPanel.add(Box.createVerticalStrut(4));
    
    master.add(buttonPanel, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0, 
      GridBagConstraints.NORTH, GridBagConstraints.NONE, 
      new Insets(5, 2, 2, 2), 0, 0));

    master.setBorder(new EmptyBorder(11, 10, 10, 10));
  }
  
  protected void rebuildTree()
  {
    // Rebuilds the whole node tree from the document by swapping in a new root; any expansion is
    // lost unless the metadata asks to expand every node.
    mTreeModel.setRoot(mTreeModel.createRoot());
    if (mPane.getOutlineMetaData().isExpandAll())
    {
      SwingUtil.expandTreeNodes(mTree);
    }
  }

  private void addInsertTagsButtons(JPanel container) 
  {
    FormUIManager manager = WideEnv.getEnv().getFormUIManager();
    // Adds one button per outline node kind that declares a new-tag action, labelled with the
    // action's name and wired to run that action directly.
    List nodes = mTreeModel.getMetaData().getAllNodes();
    int n = nodes.size();
    for (int i=0; i < n; i++)
    {
      OutlineMetaData.NodeMetaData node = 
        (OutlineMetaData.NodeMetaData)nodes.get(i);
      if (node.hasNewTagAction())
      {
        XmlTagCommander commander = new XmlTagCommander(mPane.getEditor());
        Action newTagAction = commander.getNewTagAction(node.getTagPath(), false);
        JButton button = new WideButton((String)newTagAction.getValue("Name"));
        container.add(button);
        container.add(Box.createVerticalStrut(4));
        manager.adapt(button);
        button.addActionListener(newTagAction);
      }
    }
  }
  
  /**
   * Notification sent by our Pane that the selection range in the editor
   * has changed. We try to select the corresponding element in our tree
   * to reflect this. 
   */
  void editorSelectionChanged(Range range)
  {
    // A call made while the tree's own selection is being pushed to the pane is ignored, so the
    // tree is not moved back under the user.
    if (mSyncingSelection)
    {
      return;
    }
    
    // Finds the tag of one of the pane's tag classes that the range falls in, and reselects only
    // if it differs, by identity, from the current tree selection.
    TagElem tag = DocEditorUtil.getRangeTag(mPane.getDocument(), range, 
      mPane.getTagClasses());
    TagElem selTag = getTreeSelection();
    if (selTag != tag)
    {
      mSyncingSelection = true;
      setTreeSelection(tag);
    }
    
    // Cleared on every path that gets past the guard, including when no reselection was needed.
    mSyncingSelection = false;
  }
  
  private void moveUp()
  {
    TagElem elem = getTreeSelection();
    // The swap works by moving the previous sibling. For children A1, A2, B with A2 selected, A1
    // is removed and a clone of it is inserted before A2's next same-kind sibling, or failing that
    // before its next sibling tag B, giving A2, A1, B.
    TagElem prevElem = ElementUtil.getSamePrevSibling(elem); 
    if (prevElem != null)
    {
      DocumentElement parent = elem.getParent();
      DocumentElement clone = (DocumentElement)prevElem.clone();
      parent.removeChild(prevElem);
      DocFragmentElem fragment = new DocFragmentElem(clone);
      TagElem refElem = ElementUtil.getSameNextSibling(elem);
      if (refElem == null)
      {
        refElem = ElementUtil.getNextSiblingTag(elem);
      }
      
      parent.insertChildBefore(fragment, refElem);

      // Refreshes only the parent's subtree when the parent has a tree node and otherwise reloads
      // the whole model, then reselects the element so the details and buttons follow it.
      TreeNode parentNode = mTreeModel.getNodeToSelect(parent);
      if (parentNode == null)
      {
        mTreeModel.reload();
      }
      else
      {
        mTreeModel.nodeStructureChanged(parentNode);
      }
      setTreeSelection(elem);
    }
  }
  
  private void moveDown()
  {
    TagElem elem = getTreeSelection();
    // The next same-kind sibling is removed and a clone of it is placed before the selected
    // element: for A1, A2, B with A1 selected, the result is A2, A1, B.
    TagElem nextElem = ElementUtil.getSameNextSibling(elem); 
    if (nextElem != null)
    {
      DocumentElement parent = elem.getParent();
      DocumentElement clone = (DocumentElement)nextElem.clone();
      parent.removeChild(nextElem);
      DocFragmentElem fragment = new DocFragmentElem(clone);
      parent.insertChildBefore(fragment, elem);
      
      TreeNode parentNode = mTreeModel.getNodeToSelect(parent);
      if (parentNode == null)
      {
        mTreeModel.reload();
      }
      else
      {
        mTreeModel.nodeStructureChanged(parentNode);
      }
      setTreeSelection(elem);
    }
  }
  
  private void updateButtons(TagElem element)
  {
    // Up is enabled only when a same-kind sibling exists before the element, and Down only when
    // one exists after it.
    boolean upEnabled = false, downEnabled = false;
    if (element != null)
    {
      upEnabled = ElementUtil.getSamePrevSibling(element) != null;
      downEnabled = ElementUtil.getSameNextSibling(element) != null;
    }
    
    // Selection events can fire before both buttons are created, so the states are set only once
    // both exist.
    if (mUpButton != null && mDownButton != null)
    {
      mUpButton.setEnabled(upEnabled);
      mDownButton.setEnabled(downEnabled);
    }
  }
  
  /**
   * Reports an unbounded maximum width so the vertical BoxLayout stretches every button to the
   * column's width.
   */
  private class WideButton extends JButton
  {
    public WideButton(String text)
    {
      super(text);
    }
    
    @Override
    public Dimension getMaximumSize()
    {
      Dimension dim = super.getMaximumSize();
      dim.width = Short.MAX_VALUE;
      return dim;
    }
  }
  
  /**
   * Caps the preferred width at the smaller of the minimum width and 100 pixels, so the initial
   * split is not set by the content's natural width.
   */
  private static class ContentPanel extends JPanel
  {
    public ContentPanel()
    {
    }
    
    @Override
    public Dimension getPreferredSize()
    {
      Dimension min = super.getMinimumSize();
      Dimension dim = super.getPreferredSize();
      dim.width = Math.min(min.width, 100);
      return dim;
    }
  } 
}
