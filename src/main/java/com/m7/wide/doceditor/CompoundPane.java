/*
 * Combines a design pane and a source pane over one document and lays them out in a split panel,
 * whose class comes from a host IDE preference and is built by reflection. It remembers which
 * child last gained focus and forwards focus, selection, reveal and sync calls to that child;
 * several of these fall back to the design pane before any child has been focused. Focus events
 * from the children re-wire the listeners: the unfocused child is watched for focus and the
 * focused one for selection, whose changes are copied to the other child. setContainer must run
 * before setHidden, setPanePlacement or getRootComponent, because they use the split panel it
 * creates.
 */
package com.m7.wide.doceditor;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.resources.ResourceKeys;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.PreReplaceInfo;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RangePool;
import com.m7.wide.mldoc.TagElem;

import java.lang.reflect.Constructor;
import java.util.List;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class CompoundPane extends AbstractPane implements
                                                  PaneFocusListener,
                                                  SelectionListener
{

  /**
   * Starts as DESIGN_ON_TOP, matching the layout setContainer builds, where the design pane gets
   * the top container.
   */
  private int mPanePlacement = DESIGN_ON_TOP;
  private EditorPane mDesignPane;
  private SourcePane mSourcePane;
  /**
   * Null until the first focusGained; while it is null, most forwarding methods do nothing or use
   * the design pane.
   */
  private AbstractPane mFocusedPane;
  private CompoundSplitPanel mSplitPane;
  /**
   * Set when the pane is hidden and restored on show only when positive, so zero leaves the
   * panel's own divider position.
   */
  private int mSavedJSplitDivider;

  /**
   * Static, so it is shared by every CompoundPane and resolved once, on the first setContainer;
   * later preference changes do not affect it.
   */
  private static Constructor mSplitPanelConstructor;

  public static final int DESIGN_ON_TOP = 1;
  public static final int SOURCE_ON_TOP = 2;

  public CompoundPane(Document doc,
                      EditorPane designPane,
                      SourcePane srcPane)
  {
    super(doc);
    mDesignPane = designPane;
    mSourcePane = srcPane;
    mFocusedPane = null;
  }

  /**
   * Hiding detaches this pane's listeners before hiding the children, so their events no longer
   * reach it. Showing reinstalls the panes and listeners, then queues the focus request behind the
   * reveal task that installPanes has already queued.
   */
  public void setHidden(boolean isHidden)
  {
    super.setHidden(isHidden);
    if (isHidden) {
      if (mSplitPane instanceof JSplitPane) {
        // Only a JSplitPane-based panel has a divider position to save and restore; other panel
        // classes skip this.
        mSavedJSplitDivider = ((JSplitPane) mSplitPane).getDividerLocation();
      }
      removeAllListeners();
      mDesignPane.setHidden(true);
      mSourcePane.setHidden(true);
    }
    else {
      installPanes();
      // restore the divider position saved when the pane was hidden
      if (mSplitPane instanceof JSplitPane && mSavedJSplitDivider > 0) {
        ((JSplitPane) mSplitPane).setDividerLocation(mSavedJSplitDivider);
      }
      SwingUtilities.invokeLater(new Runnable()
                                 {
                                   public void run() {
                                     requestFocus(true);
                                   }
                                 }
      );
    }
  }

  /**
   * Listeners are detached while the children are unhidden and the design selection is copied into
   * the source pane, then attached again at the end, so events raised by these steps do not reach
   * this pane. Revealing runs later on the event thread, after the current event has been handled.
   */
  private void installPanes()
  {
    mSplitPane.installPanes();
    removeAllListeners();
    mDesignPane.setHidden(false);
    mSourcePane.setHidden(false);
    mSourcePane.setSelectionRange(mDesignPane.getSelectionRange());
    SwingUtilities.invokeLater(new Runnable()
                               {
                                 public void run() { 
                                   mSourcePane.revealSelection();
                                   mDesignPane.revealSelection();
                                 }
                               }
    );
    setListeners();
  }

  /**
   * Any value that differs from the current one swaps the two panes once, so with the two
   * constants each call alternates the top and bottom panes.
   */
  public void setPanePlacement(int placement)
  {
    if (mPanePlacement == placement) {
      return;
    }
    mSplitPane.switchPanes();
    mPanePlacement = placement;
  }

  public int getPanePlacement()
  {
    return mPanePlacement;
  }

  public EditorPane getDesignPane()
  {
    return mDesignPane;
  }

  public SourcePane getSourcePane()
  {
    return mSourcePane;
  }

  /**
   * Checks for null panes, so it can be called before either child is set.
   */
  private void removeAllListeners()
  {
    EditorPane designPane = getDesignPane();
    SourcePane sourcePane = getSourcePane();

    if (designPane != null) {
      designPane.removeFocusListener(this);
      designPane.removeSelectionListener(this);
    }
    if (sourcePane != null) {
      sourcePane.removeFocusListener(this);
      sourcePane.removeSelectionListener(this);
    }
  }

  /**
   * Gives each child exactly one listener from this pane: a focus listener while it lacks focus,
   * or a selection listener while it has focus. With no focused pane, both children get focus
   * listeners. It clears first, so repeated calls never register this pane twice.
   */
  private void setListeners()
  {
    removeAllListeners();
    EditorPane designPane = getDesignPane();
    SourcePane sourcePane = getSourcePane();

    if (mFocusedPane != designPane) {
      designPane.addFocusListener(this);
    }
    else {
      designPane.addSelectionListener(this);
    }

    if (mFocusedPane != sourcePane) {
      sourcePane.addFocusListener(this);
    }
    else {
      sourcePane.addSelectionListener(this);
    }
  }

  /**
   * Returns the other of the two children, or null before any focus. A focused pane that is
   * neither child fails the assertion.
   */
  private EditorPane getUnfocusedPane()
  {
    if (mFocusedPane == null) {
      return null;
    }
    EditorPane designView = getDesignPane();
    SourcePane sourceView = getSourcePane();
    if (mFocusedPane == designView) {
      return sourceView;
    }
    else if (mFocusedPane == sourceView) {
      return designView;
    }
    else {
      assert (false);
      return null;
    }
  }

  /**
   * Moves the outside listeners registered on this compound pane onto the focused child and off
   * the other child, so they hear selection changes only from the pane that has focus. It must run
   * after mFocusedPane has been updated.
   */
  private void syncPaneListeners()
  {
    List listeners = getSelectionListeners();
    EditorPane unfocusedPane = getUnfocusedPane();
    SelectionListener listener;
    int count = listeners.size();
    for (int i = 0; i < count; i++) {
      listener = (SelectionListener) listeners.get(i);
      if (mFocusedPane != null) {
        mFocusedPane.addSelectionListener(listener);
      }
      if (unfocusedPane != null) {
        unfocusedPane.removeSelectionListener(listener);
      }
    }
  }

  /**
   * Inside a DesignSourceEditor the title is the localized combined title; otherwise it is the
   * design pane's title.
   */
  public String getTitle()
  {
    if (getEditor() instanceof DesignSourceEditor) {
      return CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                       "designSourceViewTitle");
    }
    else {
      return getDesignPane().getTitle();
    }
  }

  /**
   * Runs once per pane, as the assertion requires. The panel class must have a constructor taking
   * (CompoundPane, Object); SwingCompoundSplitPanel is used when the preference is unset. The
   * source pane goes to the bottom container and the design pane to the top, matching the initial
   * DESIGN_ON_TOP.
   */
  public void setContainer(Object container)
  {
    super.setContainer(container);

    assert (mSplitPane == null);

    final int PLACEMENT = DESIGN_ON_TOP;
    CompoundSplitPanel splitPane = null;
    try {
      if (mSplitPanelConstructor == null) {
        String prefKey =
          PreferenceManager.getHostIdePrefKey("editor.compound.splitPanelClass");
        String className =
            WideEnv.getEnv().getPreferenceManager().getString(prefKey);
        if(className == null) {
          className = SwingCompoundSplitPanel.class.getName();
         }
        Class[] paramTypes =
            new Class[]
            {
            CompoundPane.class,
            Object.class
            };
        mSplitPanelConstructor
            = PluginAwareClassFinder.getClass(className).getConstructor(paramTypes);
      }
      splitPane = (CompoundSplitPanel)mSplitPanelConstructor.newInstance(
          new Object[]
          {
          this,
          container
          }
      );
    }
    catch (Exception ex) {
      // On any reflection failure splitPane stays null, so the setContainer call below throws a
      // NullPointerException when assertions are off.
      assert (false); //you shouldn't get exception!
    }
    mSourcePane.setContainer(splitPane.getBottomContainer());
    mDesignPane.setContainer(splitPane.getTopContainer());
    splitPane.setPanes(mDesignPane, mSourcePane);
    // A design pane that implements CompoundToolBar receives the panel it is placed in.
    if (mDesignPane instanceof CompoundToolBar) {
      ( (CompoundToolBar) mDesignPane).setCompoundSplitPanel(splitPane);
    }

    mSplitPane = splitPane;
  }

  public Object getRootComponent()
  {
    assert (mSplitPane != null);
    return mSplitPane;
  }

  /**
   * Before any child has gained focus, the design pane is the default focus target.
   */
  public void requestFocus(boolean activateEditor)
  {
    if (mFocusedPane == null) {
      getDesignPane().requestFocus(activateEditor);
    }
    else {
      mFocusedPane.requestFocus(activateEditor);
    }
  }

  /**
   * Reads from the source pane only while it has focus; in every other case, including no focus,
   * it reads from the design pane.
   */
  public Range getSelectionRange()
  {
    if (mFocusedPane == mSourcePane) {
      return mSourcePane.getSelectionRange();
    }
    else {
      return mDesignPane.getSelectionRange();
    }
  }

  public void setSelectionRange(Range range,
                                boolean isCaretAtRangeEnd)
  {
    if (mFocusedPane == mSourcePane) {
      mSourcePane.setSelectionRange(range, isCaretAtRangeEnd);
    }
    else {
      mDesignPane.setSelectionRange(range, isCaretAtRangeEnd);
    }
  }

  /**
   * With no focused child, the caret counts as being at the selection end.
   */
  public boolean isCaretAtSelectionEnd()
  {
    if (mFocusedPane != null) {
      return mFocusedPane.isCaretAtSelectionEnd();
    }
    else {
      return true;
    }
  }

  public void selectAll()
  {
    if (mFocusedPane != null) {
      mFocusedPane.selectAll();
    }
  }

  public void revealSelection()
  {
    if (mFocusedPane != null) {
      mFocusedPane.revealSelection();
    }
  }

  public void setAutoScrolls(boolean b)
  {
    if (mFocusedPane != null) {
      mFocusedPane.setAutoScrolls(b);
    }
  }

  /**
   * Outside listeners are kept in this pane's own list and also added to the focused child;
   * syncPaneListeners moves them when focus changes.
   */
  public void addSelectionListener(SelectionListener listener)
  {
    super.addSelectionListener(listener);
    if (mFocusedPane != null) {
      mFocusedPane.addSelectionListener(listener);
    }
  }

  public void removeSelectionListener(SelectionListener listener)
  {
    super.removeSelectionListener(listener);
    if (mFocusedPane != null) {
      mFocusedPane.removeSelectionListener(listener);
    }
  }

  public boolean isDocumentOutOfSync()
  {
    if (mFocusedPane != null) {
      return mFocusedPane.isDocumentOutOfSync();
    }
    return false;
  }

  public void syncDocument()
  {
    if (mFocusedPane != null) {
      mFocusedPane.syncDocument();
    }
  }

  public EditorPane getFocusedPane()
  {
    return mFocusedPane;
  }

  /**
   * Tag editing and preReplace always go to the design pane whatever has focus, and use the base
   * class only when there is no design pane.
   */
  public boolean canEditTag(TagElem tag)
  {
    EditorPane designPane = getDesignPane();
    if (designPane != null) {
      return designPane.canEditTag(tag);
    }
    else {
      return super.canEditTag(tag);
    }
  }

  public PreReplaceInfo preReplace(Range range,
                                   DocFragmentElem fragment,
                                   String defaultFormatName)
  {
    EditorPane designPane = getDesignPane();
    if (designPane != null) {
      return designPane.preReplace(range, fragment, defaultFormatName);
    }
    else {
      return super.preReplace(range, fragment, defaultFormatName);
    }
  }

  /**
   * The order matters. mFocusedPane is updated first so that getUnfocusedPane, setListeners and
   * syncPaneListeners see the new focus. Then the now unfocused child takes the focused child's
   * selection, and then actions are updated and PANE_CHANGED is fired. For example, when focus
   * moves from design to source, design gets a focus listener, source gets the selection listener,
   * and design copies the source selection. A repeated event for the same pane returns early.
   */
  public void focusGained(PaneFocusEvent e)
  {
    AbstractPane newFocusedPane = (AbstractPane) e.getEditorPane();
    if (newFocusedPane == mFocusedPane) {
      return;
    }
    mFocusedPane = newFocusedPane;
    EditorPane otherPane = getUnfocusedPane();
    setListeners();
    syncPaneListeners();
    if (otherPane != null) {
      assert (otherPane.isDocumentOutOfSync() == false);
      otherPane.setSelectionRange(newFocusedPane.getSelectionRange(),
                                  newFocusedPane.isCaretAtSelectionEnd());
    }
    DocEditor editor = getEditor();
    if (editor != null) {
      editor.updateActions();
    }
    if (editor != null) {
      ( (AbstractEditor) editor).fireEditorEvent(
          new DocEditorEvent(editor, DocEditorEvent.PANE_CHANGED));
    }

    // When focus has just moved to the design pane, the source pane's inFocus flag is cleared.
    if (otherPane instanceof SourcePane) {
      SourcePane srcPane = (SourcePane) otherPane;
      if (srcPane.inFocus) {
        srcPane.inFocus = false;
      }
    }
  }

  /**
   * Focus changes are handled entirely through focusGained on the pane that receives focus.
   */
  public void focusLost(PaneFocusEvent e)
  {
  }

  /**
   * Only the focused child carries this selection listener, so the event comes from the pane that
   * has focus.
   */
  public void selectionChanged(SelectionEvent e)
  {
    assert (mFocusedPane.isDocumentOutOfSync() == false);
    int reason = e.getReason();
    // selections with reasons 1 and 3 are not mirrored to the other pane
    if (reason == 3
        || reason == 1) {
      return;
    }
    final EditorPane otherPane = getUnfocusedPane();
    if (otherPane == mDesignPane) {
      // The source's selection is copied at once, not later: the sync when the source loses focus
      // announces it, and a click into the design already queued then sets the design's own.
      otherPane.setSelectionRange(e.getRange(), e.isCaretAtRangeEnd());
    }
    else if (otherPane != null) {
      // The range taken from RangePool is held until the queued task applies it, and then it is
      // freed, so each borrow is matched by one free.
      final Range range = RangePool.borrow(e.getRange());
      final boolean isCaretAtRangeEnd = e.isCaretAtRangeEnd();
      SwingUtilities.invokeLater(new Runnable()
                                 {
                                   public void run() {
                                     otherPane.setSelectionRange(range,
                                         isCaretAtRangeEnd);
                                     RangePool.free(range);
                                   }
                                 }
      );
    }
  }
}
