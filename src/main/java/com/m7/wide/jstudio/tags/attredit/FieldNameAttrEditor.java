/*
 * Attribute editor for a field name of the variable that the element's ValueReference points to.
 * Both the enumeration and code assist ask ValRefAttrEditor.getFieldNamesProposals with a prefix
 * made of the variable name plus a dot. The enumeration turns those proposals into a sorted list
 * of replacement strings, and navigation opens the field marker of the same reference. Subclasses
 * can swap the reference or disallow nested fields through the two protected hooks.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.Marker;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.assist.ContentAssistantProposal;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FieldNameAttrEditor extends DefaultAttrEditor {
  public FieldNameAttrEditor(DocumentElement elem, TagAttribute ta) {
    super(elem, ta);
  }

  protected ValueReference getFieldValueRef() {
    return getElement().getValueRef();
  }

  protected boolean allowNestedFields() {
    return true;
  }

  public Collection getEnumeration() {
    ValueReference valRef = getFieldValueRef();
    if (valRef == null)
      return null;
    Variable var = valRef.getVariable();
    if (var == null)
      return null;
    // The prefix is only "var.", so the list holds the variable's direct proposals, e.g. "order."
    // for a variable named order; a null at any step means no enumeration.
    Collection proposals = ValRefAttrEditor
        .getFieldNamesProposals(var.getName() + '.', (TagElem) getElement(), false);
    if (proposals == null)
      return null;
    List fieldNames = new ArrayList(proposals.size());
    Iterator iter = proposals.iterator();
    while (iter.hasNext()) {
      ContentAssistantProposal proposal = (ContentAssistantProposal) iter.next();
      fieldNames.add(proposal.getReplacementString());
    }
    Collections.sort(fieldNames);
    return fieldNames;
  }

  public Collection getCodeAssistEnum() {
    ValueReference valRef = getFieldValueRef();
    if (valRef == null)
      return null;
    Variable var = valRef.getVariable();
    if (var == null)
      return null;
    String fieldName = valRef.getFieldName();
    // Code assist extends the prefix with the current field name, e.g. "order.customer", but keeps
    // just "order." when no field is set or nesting is disallowed.
    if (fieldName == null || !allowNestedFields())
      fieldName = "";
    return ValRefAttrEditor
        .getFieldNamesProposals(var.getName() + '.' + fieldName, (TagElem) getElement(), false);
  }

  public boolean isNavigable() {
    return true;
  }

  public void navigateAttr() {
    ValueReference valueRef = getFieldValueRef();
    if (valueRef == null)
      return;

    Marker marker = valueRef.getFieldMarker();
    if (marker != null) {
      marker.open();
    }
  }
}
