package com.m7.wide.jstudio.tags;

import com.m7.swing.SelectorModel;
import com.m7.wide.mldoc.DocumentElement;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * Combo model listing the element path from the outermost to the innermost tag. The selection is
 * kept apart from the list and is not cleared when the list is rebuilt.
 */
public class TargetElementModel extends AbstractListModel implements SelectorModel {
    // ivars --------------------------------------------------------------

    private Object mSelectedObject;
    private List mObjects = new ArrayList();

    public TargetElementModel() {}

    public DocumentElement getDocumentElement(Object sel) {
        // Anything other than a path item, including null, maps to null.
        if (sel instanceof ElemPathComboItem)
            return ((ElemPathComboItem)sel).mElement;        
        return null;
    }

    public DocumentElement getDocumentElement(int index) {
        // Out-of-range indexes give null here, while getElementAt passes the index straight to the
        // list.
        if (index < 0 || index >= mObjects.size())
            return null;
        ElemPathComboItem item = (ElemPathComboItem)mObjects.get(index);
        return item.mElement;
    }

    /**
     * Set up the model.
     * @param elem the DocumentElement corresponding to the innermost node.
     */
    public void initDocumentElement(DocumentElement elem) {
        mObjects.clear();

        // fill objects with the non-implied tag elements (type 3) from the
        // innermost element outward, stopping at an element of type 1
        while (elem != null && elem.getType() != DocumentElement.ROOT_ELEMENT) {
            if (elem.getType() != DocumentElement.TAG_ELEMENT || elem.isImplied()) {
                elem = elem.getParent();
                continue;
            }
            // Inserting at the front leaves the outermost tag first and the innermost tag last.
            mObjects.add(0, new ElemPathComboItem(elem));
            elem = elem.getParent();
        }
        // fire change
        fireContentsChanged(this, -1, -1);
    } // end initDocumentElement


    /////////////////////////////////////////////////////
    // implement SelectorModel
    /////////////////////////////////////////////////////

    public void setSelectedItem(Object anObject) {
        // Fires only on a real change by equals. Setting null while already null fires nothing.
        if (mSelectedObject != null && !mSelectedObject.equals( anObject ) ||
            mSelectedObject == null && anObject != null) {
            mSelectedObject = anObject;
            fireContentsChanged(this, -1, -1);
        }
    } // end setSelectedItem

    public Object getSelectedItem() {
        return mSelectedObject;
    } // end getSelectedItem


    /////////////////////////////////////////////////////
    // implement ListModel
    /////////////////////////////////////////////////////

    public int getSize() {
        return mObjects.size();
    } // end getSize

    public Object getElementAt(int index) {
        return mObjects.get(index);
    } // end getElementAt


    /////////////////////////////////////////////////////
    // class ElemPathComboItem
    /////////////////////////////////////////////////////

    private static class ElemPathComboItem {

        DocumentElement mElement;

        ElemPathComboItem(DocumentElement element) {mElement = element;}

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer("<");
            String prefix = mElement.getTagPrefix();
            if (prefix != null) {
                buf.append(prefix).append(':');
            }
            buf.append(mElement.getTagDefinition().getName()).append('>');
            // Only an unprefixed html tag gets the leading space; a prefixed one is shown
            // unchanged.
            if (buf.toString().equals("<html>"))
                return " " + "<html>"; // leading space for the <html> node
            return buf.toString();
        } // end toString

    } // end class ElemPathComboItem

} // end TargetElementModel
