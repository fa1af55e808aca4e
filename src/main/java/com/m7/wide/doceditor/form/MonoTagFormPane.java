package com.m7.wide.doceditor.form;

import com.m7.util.OSUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.CompoundSplitPanel;
import com.m7.wide.doceditor.CompoundToolBar;
import com.m7.wide.mldoc.Document;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A Form that only allows user access to and editing of a single tag
 * in the underlying XML.
 */
public abstract class MonoTagFormPane extends FormPane
  implements CompoundToolBar
{
  private TitlePanel mTitlePanel;
  private JComponent mRootComponent;

  /**
   * Constructor
   */
  public MonoTagFormPane(Document doc, Class tagClass, String tagPath)
  {
    super(doc,tagClass,tagPath);
  }
  
  /**
   * Creates and returns the content component to add to this' title panel.
   * By default, the content holds only the tag panel container.
   * @return The content component to add to this' title panel.
   */
  protected JComponent createContentComponent()
  {
    JPanel panel = new JPanel(new BorderLayout());
    FormUIManager manager = WideEnv.getEnv().getFormUIManager();
    manager.adapt(panel);
    JPanel tagPanel = new JPanel();
    manager.adapt(tagPanel);
    // This empty panel becomes the container the form fills with the tag's details.
    setTagPanelContainer(tagPanel);
    panel.add(tagPanel, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Returns this form's title.
   * @return this form's title.
   */
  protected abstract String getFormTitle();
  
  /**
   * @see com.m7.wide.doceditor.form.FormPane#getRootComponent()
   */
  public Object getRootComponent()
  {
    // Built once on first request. mTitlePanel stays null until then.
    if (mRootComponent == null)
    {
      mTitlePanel = new TitlePanel(getFormTitle());
      mTitlePanel.addComponent(createContentComponent());
      mRootComponent = new JScrollPane(mTitlePanel);
    }
    
    return mRootComponent;
  }

  /**
   * Overridden to make the tag panel just a little bit smaller
   * than the component it contains.
   */
  @Override
  protected Border getTagPanelBorder()
  {
    // 10 pixels top and bottom, 5 left and right.
    return new EmptyBorder(10, 5, 10, 5);
  }

  /**
   * On Linux, turns off double buffering and sets the root background
   * before revealing the selection.
   */
  @Override
  public void revealSelection()
  {
    // Relies on getRootComponent having created mTitlePanel.
    if (OSUtil.isLinux())
    {
      SwingUtil.setDoubleBuffered(mTitlePanel, false);
      Container parent = SwingUtil.getRootParent(mTitlePanel);
      FormUIManager manager = WideEnv.getEnv().getFormUIManager();
      parent.setBackground(manager.getColor("forms.BACKGROUND"));
    }
    
    super.revealSelection();
  }

  /**
   * @see com.m7.wide.doceditor.CompoundToolBar#setCompoundSplitPanel(com.m7.wide.doceditor.CompoundSplitPanel)
   */
  public void setCompoundSplitPanel(CompoundSplitPanel panel)
  {
    TitlePanel tp = mTitlePanel;
    // Title and document type are joined with no separator.
    String key = getTitle() + getDocument().getMetaData().getDocumentType();
    FormUtil.createFormToolBarActions(tp.getToolBar(), panel, key);
  }
}
