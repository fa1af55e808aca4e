package com.m7.wide.jstudio.tags;

import com.m7.swing.Selector;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.DocEditorEvent;
import com.m7.wide.doceditor.DocEditorListener;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.TargetElementListener;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Target element selector shown as a Selector component.
 * 
 * It follows the target element tracker of the DocEditor and is only
 * visible while the editor has an active pane.
 */
public class TargetElementView
        extends TargetElementSelector
        implements ActionListener, TargetElementListener, DocEditorListener {

    // ivars --------------------------------------------------------------

    // the view for this component
    private Selector mSelector;
    // keeps view in sync during changes in the selected element
    private TargetElementModel mModel;
    // active pane of the editor
    private EditorPane mActivePane;


    /**
     * Model and selector must exist before the listeners are registered. paneChanged runs before
     * the first sync, so visibility and mActivePane are set from the start.
     */
    public TargetElementView(DocEditor docEditor) {
        super(docEditor);

        mModel = new TargetElementModel();
        mSelector = new Selector(mModel);
        mSelector.addActionListener(this);

        docEditor.addDocEditorListener(this);
        docEditor.getTargetElemTracker().addTargetElementListener(this);

        paneChanged(docEditor);

        targetElementChanged(docEditor.getTargetElemTracker().getCurrElem());
    } // end ctor


    public JComponent getComponent() {
        return mSelector;
    } // end getComponent

    public DocumentElement getTargetElement() {
        return mModel.getDocumentElement(mSelector.getSelectedItem());
    } // end getTargetElement

    public void recomputeTargetElement() {
        // Requires an active pane; the selector is hidden whenever there is none.
        targetElementChanged(mActivePane.getEditor().getTargetElemTracker().getCurrElem());
    } // end recomputeTargetElement


    /**
     * Remember the active pane of the editor and show the selector only
     * while there is one.
     */
    private void paneChanged(DocEditor docEditor) {
        mActivePane = docEditor.getActivePane();
        if (mActivePane != null) {
            mSelector.setVisible(true);
        } else {
            mSelector.setVisible(false);
        }
    } // end paneChanged


    /////////////////////////////////////////////////////////
    // implement ActionListener
    /////////////////////////////////////////////////////////

    /**
     * Notify listeners of the element selected by the user.
     */
    public void actionPerformed(ActionEvent e) {
        // Forwards the user's choice, which may be null if nothing is selected.
        fireTargetElementEvent( getTargetElement());
    } // end actionPerformed


    /////////////////////////////////////////////////////////
    // implement TargetElementListener
    /////////////////////////////////////////////////////////

    /**
     * Change the model to correspond to the new current element.
     * After the model has been changed, cause the target element
     * to be fired (also converts to StartTag if the new
     * current node is an EndTag).
     */
    public void targetElementChanged(DocumentElement newElem) {
        // type 4 is an end tag
        if (newElem != null && newElem.getType() == DocumentElement.END_TAG_ELEMENT) {
            // If no start tag is found, the end tag is kept. The model skips non-type-3 elements
            // and starts its path from the parent.
            DocumentElement startTag = ElementUtil.getStartTag(newElem);
            if (startTag != null)
                newElem = startTag;
        }
        mModel.initDocumentElement(newElem);
        // An empty path is reported as null here. Otherwise the innermost item is selected, and
        // this method fires no event itself.
        if (mSelector.getItemCount() == 0) {
            fireTargetElementEvent(null);
        } else {
            mSelector.setSelectedIndex(mSelector.getItemCount() - 1);
        }
    } // end targetElementChanged


    /////////////////////////////////////////////////////////
    // implement DocEditorListener
    /////////////////////////////////////////////////////////

    /**
     * Only events of type 2 (pane change) are handled.
     * @param event the editor event
     */
    public void handleEditorEvent(DocEditorEvent event) {
        // All other event types are ignored.
        if (event.getType() == DocEditorEvent.PANE_CHANGED) {
            paneChanged(event.getEditor());
        }
    } // end handleEditorEvent

} // end TargetElementView
