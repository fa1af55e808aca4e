/*
 * Builds the pane list of a document editor from the creation infos a subclass returns, and tracks
 * which pane is shown. createPanes fills mPanes and mSourcePaneIndex, and countPanes, getPane and
 * getSourcePaneIndex read them afterwards. activePaneChanged uses getPane to hide the pane being
 * left and show the one entered. The source pane is created lazily, so when no info is compound
 * and shouldAddSourcePane returns false, there is none and getSourcePaneIndex gives -1.
 */
package com.m7.wide.doceditor;

import com.m7.wide.HostEditor;
import com.m7.wide.mldoc.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * An editor whose panes are described by getPaneCreationInfo: each pane, alone or in a compound
 * pane with the source pane, then the source pane itself when shouldAddSourcePane says so. All
 * the compound panes and the last pane share one source pane.
 */
public abstract class MultiPaneEditor extends AbstractEditor {

    public MultiPaneEditor(Document doc, HostEditor hostEditor) {
        super(doc, hostEditor);
    }

    protected abstract EditorPaneCreationInfo[] getPaneCreationInfo();

    protected boolean shouldAddSourcePane() {
        return true;
    }

    /**
     * Called by the AbstractEditor constructor, before the field initializers of this class and
     * its subclasses run: the fields below have none.
     */
    public void createPanes() {
        EditorPaneCreationInfo[] infos = getPaneCreationInfo();
        List panes = new ArrayList(infos.length+1);
        SourcePane sourcePane = null;
        for (int i = 0; i < infos.length; i++) {
            EditorPane pane = infos[i].getPane();
            if (infos[i].isCompound()) {
                // The source pane is created at most once, so every compound pane wraps the same
                // instance.
                if (sourcePane == null) {
                    sourcePane = SourcePane.createSourcePane(getDocument());
                }
                pane = new CompoundPane(getDocument(), pane, sourcePane);
            }
            panes.add(pane);
        }
        // -1 stands for no source pane, and it stays when shouldAddSourcePane returns false.
        mSourcePaneIndex = -1;
        if (shouldAddSourcePane()) {
            if (sourcePane == null) {
                sourcePane = SourcePane.createSourcePane(getDocument());
            }
            // The index is the list size before the add, so the source pane is always last: with
            // three infos it lands at index 3.
            mSourcePaneIndex = panes.size();
            panes.add(sourcePane);
        }
        mPanes = (EditorPane[])panes.toArray(new EditorPane[panes.size()]);
    }

    /**
     * Hides the pane left and shows the pane entered (the first one too), as the host switches.
     */
    public void activePaneChanged(int index, boolean byUser) {
        super.activePaneChanged(index, byUser);
        // Panes are compared by identity, so activating the pane already shown does not toggle it.
        // getPane throws for an index outside 0 to countPanes() - 1.
        if (mShownPane != getPane(index)) {
            if (mShownPane != null) {
                mShownPane.setHidden(true);
            }
            mShownPane = getPane(index);
            mShownPane.setHidden(false);
        }
    }

    public int countPanes() {
        return mPanes.length;
    }

    public EditorPane getPane(int index) {
        return mPanes[index];
    }

    public int getDefaultPaneIndex() {
        return 0;
    }

    public int getSourcePaneIndex() {
        return mSourcePaneIndex;
    }

    private EditorPane[] mPanes;

    private int mSourcePaneIndex;

    private EditorPane mShownPane;
}
