package com.m7.swing;

import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.text.Position;

/**
 * Version of a JList where the user can search for items by keyboard input (same as JComboBox can).
 */
public class SearchableList extends JList {
    /** 
     * The current search prefix. Will contain the typed chars as long as the time between the char events is less than 1000 millisec. 
     */
    private String prefix = "";
    
    /** The time of the last keystroke. */
    private long lastTime = 0;
    
    /**
     * Constructor.
     */
    public SearchableList() {
    }

    /**
     * Constructor.
     * @param dataModel The list data model to use.
     */
    public SearchableList(ListModel dataModel) {
        super(dataModel);
    }

    /**
     * Constructor.
     * @param listData The list objects to display in the list.
     */
    public SearchableList(Object[] listData) {
        super(listData);
    }
    
    /**
     * Dispatching events is the responsibility of <code>JComponent</code>.
     * In addition, this dispatches searchable keys to the search handling of the list.
     * @param evt The key event to dispatch.
     */
    protected void processKeyEvent(KeyEvent evt) {
        // Searchable keys never reach the list's own key bindings or listeners, because they are
        // handled here and consumed. Any other key takes the normal JComponent path.
        if (isSearchableKey(evt)) {
            switch (evt.getID()) {
                case KeyEvent.KEY_TYPED:
                    keyTyped(evt);
                    break;
                case KeyEvent.KEY_PRESSED:
                    keyPressed(evt);
                    break;
                case KeyEvent.KEY_RELEASED:
                    keyReleased(evt);
                    break;
            }
            // The event is consumed for every event ID, not only KEY_TYPED, so that press and
            // release events of a searchable key are also withheld from normal processing.
            evt.consume();
        }
        else {
            super.processKeyEvent(evt);
        }
    }

    /**
     * Returns true if the key event has no Alt, Ctrl or Meta modifier and is not a registered key stroke.
     */       
    private boolean isSearchableKey(KeyEvent evt) {
        // any non-modifier key (i.e. not Alt, Ctrl or Meta).
        boolean searchable = false;
        if(!evt.isAltDown() && !evt.isControlDown() && !evt.isMetaDown()) {
            // KEY_TYPED events carry VK_UNDEFINED as key code, so for typed characters this stroke
            // rarely equals a registered one.
            KeyStroke ks = KeyStroke.getKeyStroke(evt.getKeyCode(), evt.getModifiers(), false);
            KeyStroke[] registeredKeys = getRegisteredKeyStrokes();
      
            // not a registered key stroke for this component.
            searchable = true;
            for (int i = 0, n = registeredKeys.length; i < n; i++) {
                if (ks.equals(registeredKeys[i])) {
                    searchable = false;
                    break;
                }
            }
        }
    
        return searchable;
    }

    /**
     * Called by <code>processKeyEvent</code> when a
     * <code>KEY_TYPED</code> event occurs.
     */
    private void keyTyped(KeyEvent evt) {
        // Typing is ignored for an empty model and for a list that is unfocused or disabled. In
        // that case prefix and lastTime stay as they were.
        JList list = (JList)evt.getSource();
    
        // Checks if the list has the focus and is enabled.
        if(list != null && list.getModel().getSize() > 0 && list.hasFocus() && list.isEnabled()) {
            // skip modifier keys.
            if (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown()) {
                return;
            }

            boolean found = false;
            boolean wrapped = true;
            int startIndex = 0;
      
            // get the typed char.
            char c = evt.getKeyChar();
            // The event timestamp is used, so the 1000 ms window measures the gap between key
            // events, not processing time.
            long time = evt.getWhen();

            // A char arriving within 1000 ms is appended to the prefix. The exception is retyping
            // the single char already in the prefix, which restarts the search, so pressing
            // "b","b" quickly moves to the next item starting with "b" instead of searching "bb".
            if (((time - lastTime) < 1000L) && (!(prefix.length() == 1 && c == prefix.charAt(0)))) {
                // search is still in progress.
                // add char and keep start index.
                prefix = prefix + c;
                // A continued search starts at the current selection, so an item that still
                // matches the longer prefix stays selected.
                startIndex = list.getMinSelectionIndex();
            }
            else {
                // new search starting from selection + 1.
                prefix = "" + c;
                // A new search starts one past the selection, so the same item is not found again.
                // With no selection this is -1 + 1 = 0.
                startIndex = list.getMaxSelectionIndex() + 1;
            }
            
            lastTime = time;
            // A start at 0 already covers the whole list, so the second pass from 0 is disabled.
            if (startIndex < 0 || startIndex >= list.getModel().getSize()) {
                startIndex = 0;
                wrapped = false;
            }
      
            int index = list.getNextMatch(prefix, startIndex, Position.Bias.Forward);
            if (index >= 0) {
                list.setSelectedIndex(index);
                list.ensureIndexIsVisible(index);
                found = true;
            }
      
            if (!found && wrapped) {
                index = list.getNextMatch(prefix, 0, Position.Bias.Forward);
                if (index >= 0) {
                    list.setSelectedIndex(index);
                    list.ensureIndexIsVisible(index);
                }
            }
        }
    }
    
    /**
     * Called by <code>processKeyEvent</code> when a
     * <code>KEY_PRESSED</code> event occurs.
     */
    private void keyPressed(KeyEvent evt) {
    }

    /**
     * Called by <code>processKeyEvent</code> when a
     * <code>KEY_RELEASED</code> event occurs.
     */
    private void keyReleased(KeyEvent evt) {
    }
}
