package com.m7.wide.jstudio.tags;

import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.TargetElementListener;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects a target element based on some mechanism.
 * 
 * The method <code>getTargetElement()</code> provides the current selected
 * element.  The method <code>recomputeTargetElement()</code> will
 * perform a new selection based on some implemented mechanism.  Listeners
 * are notified through <code>fireTargetElementEvent()</code>.
 */
public abstract class TargetElementSelector {

    // ivars --------------------------------------------------------------

    protected Document mDocument;

    // selection listeners
    private List mListeners = new ArrayList(2);

    /**
     * The document is captured once, at construction time.
     */
    public TargetElementSelector(DocEditor docEditor) {
        mDocument = docEditor.getDocument();
    } // end ctor

    public abstract DocumentElement getTargetElement();

    public abstract void recomputeTargetElement();

    /**
     * Add a target element listener.
     * @param listener a target element listener
     */
    public void addTargetElementListener(TargetElementListener listener) {
        // Duplicates are ignored, so each listener gets every event only once.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    } // end addTargetElementListener

    /**
     * Remove a target element listener.
     * @param listener a target element listener
     */
    public void removeTargetElementListener(TargetElementListener listener) {
        mListeners.remove(listener);
    } // end removeTargetElementListener

    /**
     * Get target element listeners
     * @return a list of target element listeners
     */
    public List getTargetElementListeners() {
        // Returns the live list, so changes to it also change who is notified.
        return mListeners;
    } // end getTargetElementListeners

    /**
     * Fire a TargetElementEvent to all listeners
     * @param targetElem the new target element
     */
    protected void fireTargetElementEvent(DocumentElement targetElem) {
        // Listeners are called in the order they were added, and may be passed null when there is
        // no target.
        for (int i = 0, count = mListeners.size(); i < count; ++i) {
            TargetElementListener listener =
                    (TargetElementListener)mListeners.get(i);
            listener.targetElementChanged(targetElem);
        }
    } // end fireTargetElementEvent

} // end TargetElementSelector
