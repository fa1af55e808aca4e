/*
 * Builds a row panel with a separator line followed by one clickable label for each Swing Action
 * in the list. getActionsPane creates and fills the panel on its first call. setActions swaps in a
 * new list and rebuilds the panel only if it already exists. When a label is activated, it first
 * calls checkCommit on every attribute editor of the tag panel, so pending edits are committed
 * before the action runs.
 */
package com.m7.wide.jstudio.tags;

import com.m7.swing.ActionLabel;
import com.m7.swing.RowPanel;
import com.m7.wide.doceditor.form.TitleLabel;
import com.m7.wide.tagedit.AttrEditor;

import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * TagActionsController handles the actions pane.
 */
class TagActionsController  {

  public TagActionsController(List actions, TagPanel tagPanel, boolean isForm) {
    mActions = actions;
    mTagPanel = tagPanel;
    mIsForm = isForm;
  }

  public void setActions(List actions) {
    mActions = actions;
    // Before the panel is first requested there is nothing to rebuild; the stored list is used
    // when getActionsPane builds the panel.
    if (mActionsPane != null) {
      mActionsPane.removeAll();
      updateActionsPane();
      mActionsPane.invalidate();
      mActionsPane.validate();
    }
  }

  public JComponent getActionsPane() {
    if (mActionsPane == null) {
      mActionsPane = new RowPanel(5);
      mActionsPane.setBorder(new EmptyBorder((mIsForm ? 15 : 10), 5, 0, 0));
      updateActionsPane();
    }
    return mActionsPane;
  }

  private void updateActionsPane() {
    int count = mActions.size();
    // An empty list leaves the panel blank, without even the separator line.
    if (count == 0) {
      return;
    }
    mActionsPane.add(new TitleLabel.LineComponent(mIsForm));

    Action action;
    ActionLabel actionLabel;
    for (int i = 0; i < count; i++) {
      action = (Action)mActions.get(i);
      actionLabel = new ActionLabel(action) {
        protected void linkActivated() {
          List attrEditors = mTagPanel.getAttrEditors();
          Iterator iter = attrEditors.iterator();
          AttrEditor ae;
          while (iter.hasNext()) {
            ae = (AttrEditor)iter.next();
            // Commit any pending edit before the action runs.
            ae.checkCommit();
          }
          super.linkActivated();
        }
      };
      actionLabel.setRunBusy(true);
      mActionsPane.add(actionLabel);
    }
  }

  // Fields.
  private List mActions;
  private RowPanel mActionsPane;
  private TagPanel mTagPanel;
  private boolean mIsForm;
}
