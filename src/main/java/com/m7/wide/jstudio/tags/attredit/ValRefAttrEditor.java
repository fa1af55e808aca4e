/*
 * Edits attributes holding a value reference, a dotted path that starts at a variable. While the
 * typed value has no dot, completion offers the non-scripting variables visible at the tag; once
 * it has one, completion offers the fields of the type named by everything before the last dot. A
 * bind dialog acts as the custom editor. Navigation opens the referenced field's marker, or else
 * the variable's declaration. VarNameAttrEditor reuses the static variable-name helper.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.Marker;
import com.m7.wide.doceditor.marker.VarDeclMarker;
import com.m7.wide.jstudio.bind.BindDialog;
import com.m7.wide.jstudio.bind.BindDialogVarFilter;
import com.m7.wide.jstudio.bind.VariablesTree;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.VariableIterator;
import com.m7.wide.mldoc.assist.ContentAssistantProposal;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ValRefAttrEditor
    extends DefaultAttrEditor
{
    public ValRefAttrEditor(DocumentElement elem, TagAttribute ta)
    {
        super(elem, ta);
    }

    /**
     * Names are those of the variables visible at the tag's model offset, with scripting variables
     * skipped, sorted alphabetically. Returns null only when no variable is visible at all; if
     * every visible variable is a scripting variable, the result is an empty list.
     */
    static Collection getVarNamesProposals(TagElem tag)
    {
        VariableIterator vi
            = new VariableIterator(tag.getDocument());
        vi.setOffset(tag.getModelOffset());

        if (!vi.hasNext()) {
            return null;
        }
        List varNames = new ArrayList();
        while (vi.hasNext()) {
            Variable var = vi.nextVar();
            if (!(var instanceof ScriptingVariable)) {
                varNames.add(var.getName());
            }
        }
        Collections.sort(varNames);
        return varNames;
    }

    /**
     * Example: for "user.address.ci" the last dot is at index 12, so "user.address" is resolved at
     * the tag's offset and its type's fields are listed. With includeVarName the prefix is
     * "user.address.", otherwise "address."; a field city then replaces with "user.address.city"
     * or "address.city". Returns null when there is no dot, the type is unknown, or the type has
     * no display fields.
     */
    static Collection getFieldNamesProposals
        (String valRefStr, TagElem tag, boolean includeVarName)
    {
        int lastDotIndex = valRefStr.lastIndexOf('.');
        if (lastDotIndex < 0) {
            return null;
        }
        String completeValRefStr = valRefStr.substring(0, lastDotIndex);
        ValueReference valRef = DocumentUtil.createValueRef
            (tag.getDocument(), tag.getModelOffset(), completeValRefStr);
        DataType dt = valRef.getType();
        if (dt == null) {
            return null;
        }
        List fields = dt.getDisplayFields();
        if (fields.isEmpty()) {
            return null;
        }
        int startPrefix;
        if (includeVarName) {
            startPrefix = 0;
        }
        else {
            // The first dot's index plus one drops the variable name and its dot from the prefix.
            startPrefix = valRefStr.indexOf('.') + 1;
        }
        String prefix = valRefStr.substring(startPrefix, lastDotIndex + 1);
        int count = fields.size();
        List proposals = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            DataType.Field field = (DataType.Field)fields.get(i);
            String name = field.getName();
            String replacement = prefix + name;
            ContentAssistantProposal p
                = new ContentAssistantProposal
                (replacement,
                 name + "  " + field.getType().getDisplayName(true),
                 VariablesTree.getFieldIconUrl(field.getType()),
                 null,
                 replacement.length());
            proposals.add(p);
        }
        return proposals;
    }

    /**
     * Overridable source of the variable names that getCodeAssistEnum wraps as proposals.
     */
    protected Collection getVarNamesProposals()
    {
        return getVarNamesProposals((TagElem)getElement());
    }

    /**
     * Shared by customEdit and navigateAttr, so a subclass that overrides it changes both editing
     * and navigation.
     */
    protected ValueReference getValueRef()
    {
        return getElement().getValueRef();
    }

    protected BindDialogVarFilter getBindDialogVarFilter()
    {
        return null;
    }

    public boolean hasCustomEditor() { return true; }

    /**
     * The dialog opens at the element's model offset, preset with the current reference and
     * filtered by getBindDialogVarFilter. Cancelling returns null; otherwise the chosen
     * reference's string form becomes the new value.
     */
    public AttributeValue customEdit()
    {
        DocumentElement elem = getElement();
        BindDialog dlg = new BindDialog
            (elem.getDocument(), elem.getModelOffset(), 1,
             getBindDialogVarFilter());
        dlg.setValueRef(getValueRef());
        dlg.setVisible(true);
        if (dlg.isCancelled()) {
            return null;
        }
        else {
            return new AttributeValue(dlg.getValueRef().toString());
        }
    }

    public boolean isNavigable() { return true; }

    /**
     * A field marker wins when present. Otherwise the declaration of the reference's variable
     * opens, and nothing happens without either.
     */
    public void navigateAttr()
    {
        ValueReference valRef = getValueRef();
        if (valRef == null) {
            return;
        }
        Marker marker = valRef.getFieldMarker();
        if (marker == null) {
            if (valRef.getVariable() == null) {
                return;
            }
            marker = new VarDeclMarker(valRef.getVariable().getName(),
                                       getElement());
        }
        marker.open();
    }

    public Collection getCodeAssistEnum()
    {
        TagElem tag = (TagElem)getElement();
        String valRefStr = ElementUtil.getFixedAttrValue
            (tag, getAttribute().getName());
        // A dot anywhere switches to field completion. A value that is null, empty, or has no dot
        // yields plain variable-name proposals, with no icon and with the name's length as the
        // final argument.
        if (valRefStr == null || valRefStr.length() == 0
            || valRefStr.indexOf('.') < 0)
        {
            Collection varNames = getVarNamesProposals();
            if (varNames == null) {
                return null;
            }
            int count = varNames.size();
            List proposals = new ArrayList(count);
            Iterator iter = varNames.iterator();
            while (iter.hasNext()) {
                String varName = (String)iter.next();
                ContentAssistantProposal p =
                    new ContentAssistantProposal
                    (varName, varName, null, null, varName.length());
                proposals.add(p);
            }
            return proposals;
        }
        // Passing true keeps the variable name in each replacement, so the whole attribute value
        // is replaced with the full path.
        return getFieldNamesProposals(valRefStr, tag, true);
    }
}


/* =========================EOF:ValRefAttrEditor.java========================== */
