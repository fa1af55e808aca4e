package com.m7.wide.doceditor.form;

import com.m7.util.FileUtil;
import com.m7.wide.doceditor.CompoundSplitPanel;
import com.m7.wide.doceditor.CompoundToolBar;
import com.m7.wide.docoutline.OutlineMetaData;
import com.m7.wide.docoutline.XmlOutlineModel;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeNode;

/**
 * A Form pane laid out as a two-panel master-details form: a tree of tags
 * on the left and the details of the selected tag on the right.
 */
public abstract class MasterDetailsPane extends FormPane
  implements CompoundToolBar
{
  private JComponent               mRootComponent;
  private OutlineMetaData          mOutlineMetaData;
  private MasterDetailsBlock       mBlock;
  
  
  /**
   * Key is this prefix plus document type, ".", and the file extension. For example, type "t" and
   * file "a.xml" give "editor.defaultDesignSource.t.xml".
   */
  private static final String 
    DEFAULT_PANE_PREF_KEY_PREFIX = "editor.defaultDesignSource.";
  
  /**
   * Constructor
   */
  public MasterDetailsPane(Document doc)
  {
    super(doc);
    // computeOutlineMetaData runs here, before any subclass field initializers or constructor
    // body. Subclasses must not depend on their own fields in it.
    setTagClasses(getOutlineMetaData().getTagClasses());
  }

  /**
   * Returns the OutlineMetaData for this form, computing it on first use.
   */
  public final OutlineMetaData getOutlineMetaData() 
  {
    // Computed once and cached. A null result would be recomputed on every call.
    if (mOutlineMetaData == null)
    {
      mOutlineMetaData = computeOutlineMetaData();
    }
    
    return mOutlineMetaData;
  }

  
  
  /**
   * Override this method to create your Master/Details block
   * @return MasterDetailsBlock your block
   */
  protected MasterDetailsBlock getMasterDetailBlock()
  {
    return new MasterDetailsBlock(this);
  }
  
  /**
   * Get the tag that corresponds to our current tree selection 
   * @return TagElem
   */
  protected TagElem getSelectedTreeTag(Class tagClass)
  {
    // mBlock exists only after getRootComponent, so this and the other mBlock users must not run
    // before it.
    TagElem selTag = mBlock.getTreeSelection();
    if ( (tagClass != null) && (selTag != null) )
    {
      selTag = ElementUtil.getElemTag(selTag, tagClass);
    } 
      
    return selTag;
  }
  
  /**
   * Whether buttons for inserting new tags should appear next to the tree.
   * Defaults to true.
   * @return boolean whether the insert tag buttons should appear.
   */
  protected boolean wantsAddTagsButtons() 
  {
    return true;
  }

  /**
   * Returns the preference key for the default pane of this document type
   * and file extension.
   */
  private String getDefaultPanePrefKey() 
  {
    Document document = getDocument();
    String extension = FileUtil.getFileExtension(
      document.getDocumentUrl().getFile());
    String key = DEFAULT_PANE_PREF_KEY_PREFIX
      + document.getMetaData().getDocumentType() + "." + extension;
    return key;
  }

  /**
   * Return the title used by our top level Title panel
   * @return String the title used by our top level Title panel
   */
  protected abstract String getFormTitle();

  /**
   * Return a title used for the Master portion of the form
   * 
   * @return String title
   */
  protected abstract String getMasterTitle();  

  /**
   * Return a longer description used for the Master portion of the form
   * 
   * @return String description
   */
  protected abstract String getMasterDescription();  

  /**
   * Compute the OutlineMetaData for this form
   * 
   * @return OutlineMetaData
   */
  protected abstract OutlineMetaData computeOutlineMetaData();
  
  /**
   * @see com.m7.wide.doceditor.form.TagPane#documentChanged()
   */
  @Override
  protected void documentChanged()
  {
    super.documentChanged();
    // The tree is rebuilt from the changed document, reloaded, then reselected from the active
    // pane's current range.
    mBlock.rebuildTree();
    mBlock.getTreeModel().reload();
    mBlock.editorSelectionChanged(getEditor().getActivePane().getSelectionRange());
  }
  
  /**
   * @see com.m7.wide.doceditor.form.FormPane#tagChanged(TagElem)
   */
  @Override
  protected void tagChanged(TagElem tag)
  {
    super.tagChanged(tag);
    // Maps the changed tag to its enclosing tag of a form tag class. Only that node is repainted.
    tag = ElementUtil.getElemTag(tag, getTagClasses());
    if (tag != null)
    {
      XmlOutlineModel model = mBlock.getTreeModel();
      TreeNode node = model.getNodeToSelect(tag);
      model.nodeChanged(node);
    }
  }
  
  /**
   * Request keyboard focus for this form.
   */
  @Override
  public void requestFocus(boolean activateEditor)
  {
    super.requestFocus(activateEditor);
    mBlock.getTree().requestFocus();
  }

  /**
   * @see com.m7.wide.doceditor.DocPane#setSelectionRange(Range, boolean)
   */
  @Override
  public void setSelectionRange(Range range, boolean isCaretAtRangeEnd)
  {
    super.setSelectionRange(range, isCaretAtRangeEnd);
    // Lets the tree follow selections made in the editor.
    mBlock.editorSelectionChanged(range);
  }
  
  /**
   * @see com.m7.wide.doceditor.form.FormPane#getRootComponent()
   */
  public Object getRootComponent()
  {
    if (mRootComponent == null)
    {
      // The block is built on first request only, with the first row selected.
      mBlock = getMasterDetailBlock();
      mBlock.initSelection();
      mRootComponent = new JScrollPane(mBlock);
    }
    
    return mRootComponent;
  }
  
  /**
   * @see com.m7.wide.doceditor.CompoundToolBar#setCompoundSplitPanel(com.m7.wide.doceditor.CompoundSplitPanel)
   */
  public void setCompoundSplitPanel(CompoundSplitPanel panel)
  {
    // Requires getRootComponent to have run, since mBlock is created there.
    TitlePanel tp = mBlock;
    FormUtil.createFormToolBarActions(tp.getToolBar(), 
      panel, getDefaultPanePrefKey());
  }
}
