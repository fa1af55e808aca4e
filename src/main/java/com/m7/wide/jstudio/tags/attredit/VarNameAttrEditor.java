/*
 * Edits an attribute that names a variable. Its choices are the sorted, non-scripting variable
 * names visible at the tag, and navigation opens that variable's declaration, falling back to the
 * default when the attribute has no fixed value.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.doceditor.marker.VarDeclMarker;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;

import java.util.Collection;

public class VarNameAttrEditor
    extends DefaultAttrEditor
{
    public VarNameAttrEditor(DocumentElement elem, TagAttribute ta)
    {
        super(elem, ta);
    }

    public Collection getEnumeration()
    {
        // The element must be a TagElem; the result is null when no variable is visible at the
        // tag's offset.
        return ValRefAttrEditor.getVarNamesProposals((TagElem)getElement());
    }

    public boolean isNavigable() { return true; }

    public void navigateAttr()
    {
        DocumentElement element = getElement();
        String varName = ElementUtil.getFixedAttrValue(element, getValue());
        if (varName == null) {
            super.navigateAttr();
        }
        else {
            new VarDeclMarker(varName, element).open();
        }
    }
}


/* =========================EOF:VarNameAttrEditor.java========================== */
