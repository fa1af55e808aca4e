package com.m7.swing;

import java.awt.event.KeyEvent;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.text.Position;

/**
 * Version of a JTree where the user can select a visible row by typing the start of its text,
 * as in SearchableList.
 */
public class SearchableTree extends JTree {
    /** The typed chars, as long as they follow each other within 1000 milliseconds. */
    private String prefix = "";

    /** The time of the last keystroke. */
    private long lastTime = 0;

    /**
     * Constructor of a tree with no model yet.
     */
    public SearchableTree() {
        super((TreeModel)null);
    }

    public SearchableTree(TreeModel model) {
        super(model);
    }

    /**
     * Typed characters without Alt, Ctrl or Meta search the rows; other keys take the normal path.
     */
    protected void processKeyEvent(KeyEvent evt) {
        if (evt.getID() == KeyEvent.KEY_TYPED && !evt.isAltDown() && !evt.isControlDown()
            && !evt.isMetaDown() && !Character.isISOControl(evt.getKeyChar())) {
            search(evt);
            evt.consume();
        }
        else {
            super.processKeyEvent(evt);
        }
    }

    /**
     * A char typed within 1000 ms of the previous one extends the prefix and searches from the
     * selected row; otherwise a new search starts after the selected row. The search wraps.
     */
    private void search(KeyEvent evt) {
        int rowCount = getRowCount();
        if (rowCount == 0) {
            return;
        }
        char c = evt.getKeyChar();
        long time = evt.getWhen();
        int selRow = getLeadSelectionRow();
        int startRow;
        if (time - lastTime < 1000L && !(prefix.length() == 1 && c == prefix.charAt(0))) {
            prefix = prefix + c;
            startRow = selRow;
        }
        else {
            prefix = "" + c;
            startRow = selRow + 1;
        }
        lastTime = time;
        if (startRow < 0 || startRow >= rowCount) {
            startRow = 0;
        }
        TreePath path = getNextMatch(prefix, startRow, Position.Bias.Forward);
        if (path != null) {
            setSelectionPath(path);
            scrollPathToVisible(path);
        }
    }
}
