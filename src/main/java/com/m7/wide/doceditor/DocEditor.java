package com.m7.wide.doceditor;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;

import javax.swing.undo.UndoManager;

/**
 * An editor that shows and edits one document through one or more panes.
 */

public interface DocEditor {
    
    /**
     * DependencyNotifier compares this document's project, web app and URL against each change.
     */
    public Document getDocument();
    
    public int countPanes();
    
    /**
     * Return index of "default" pane.
     */
    public int getDefaultPaneIndex();
    
    public void activate();
    
    /** Close the editor.
     */
    public void close();
    public boolean isCLosed();
    
    //-------------------------------PANES--------------------------------------
    
    
    /** Get the pane at the given index.
     * @return the pane at the given index.
     */
    public EditorPane getPane(int idx);
    
    /**
     * Return currently active pane.
     */
    public EditorPane getActivePane();
    
    /**
     * Whether views may be attached to the panes.
     */
    public boolean readyToAttachViews();
    
    /**
     * Delay before the source pane is synced with the design pane.
     */
    public int getSourceSyncDelay();
    
    /** Activate the given pane.
     * @param idx the index of the pane to activate
     */
    public void activatePane(int idx);
    
    /** Called to indicate the activated pane has changed.
     *
     * @param paneIndex the index of the pane
     */
    void activePaneChanged(int paneIndex, boolean flag);
    
    /** Return index of active pane.
     * @return the index of the active pane
     */
    public int getActivePaneIndex();
    
    /**
     * Switch to different pane for the given range.
     */
    public void switchPaneForSelection(Range range);
    
    /** Request focus for the associated doceditor.
     */
    public void requestFocus();
    
    //--------------------------ACTIONS----------------------------------
    
    /** Update the state of all actions.
     */
    public void updateActions();
    
    /** Mark the doceditor as containing changes or not.
     */
    public void makeDirty(boolean dirty);
    
    /** Return true if the doceditor contains changes.
     */
    public boolean isDirty();
    
    public void requestSave(boolean saveAs);
    
    public void documentSaved();
    
    public UndoManager getUndoManager();
    
    //---------------------------EVENTS---------------------------------------
    
    
    public void addDocEditorListener(DocEditorListener listener);
    
    public void removeDocEditorListener(DocEditorListener listener);
    
    /**
     * get source pane index
     */
    public int getSourcePaneIndex();

    public TargetElementTracker getTargetElemTracker();
    
    public void gotoMarker(Range range);
    
    //-------------------------------- CUSTOM VIEWS SUPPORT ----------------------
    
    public boolean supportsCustomElemEditor();
    
    public boolean supportsTagLibView();
}
