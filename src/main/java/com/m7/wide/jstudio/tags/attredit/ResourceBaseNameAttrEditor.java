/*
 * Edits an attribute naming a resource bundle base name, using the localizer that matches the
 * element's plugin type. The same base-name set feeds both the tree chooser in customEdit and code
 * assist. Navigation opens the marker that the localizer returns for the named bundle. The element
 * must be a ResourceBaseNameElem, since getLocalizer casts it.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.swing.SimpleTree;
import com.m7.wide.Marker;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.util.JavaRsrcTree;
import com.m7.wide.jstudio.util.SimpleTreeDialog;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.elemkit.ResourceBaseNameElem;
import com.m7.wide.webapp.Localizer;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class ResourceBaseNameAttrEditor extends DefaultAttrEditor {
	public ResourceBaseNameAttrEditor(DocumentElement elem, TagAttribute ta) {
		super(elem, ta);
	}
	
	/**
	 * The lookup goes through the document's compound localizer by plugin type and may give null,
	 * which both callers check.
	 */
	private Localizer getLocalizer() {
        ResourceBaseNameElem baseNameElem = (ResourceBaseNameElem) getElement();
        Document document = baseNameElem.getDocument();
        return document.getCompoundLocalizer().getLocalizerByPluginType(
                        baseNameElem.getLocalizerPluginType());
	}
	
    private Set getBaseNames() {
    	Localizer localizer = getLocalizer();
        if (localizer == null) {
            // With no localizer the chooser tree and code assist get an empty set instead of
            // failing.
            return Collections.EMPTY_SET;
        }
        else {
            return localizer.getAllBaseNames();
        }
    }

	@Override
	public boolean hasCustomEditor() {
		return true;
	}
	
	@Override
    public AttributeValue customEdit() {
        SimpleTree tree = new JavaRsrcTree(getBaseNames(), true);
        SimpleTreeDialog dlg = new SimpleTreeDialog(tree,
            NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "chooseRsrcBundle")); //$NON-NLS-1$

        // The current value, if any, is preselected in the tree.
        AttributeValue attrVal = getValue();
        if (attrVal != null) {
            tree.setSelectedValue(attrVal.getString());
        }
        dlg.setVisible(true);
        // Returns null when the dialog is cancelled or when no value is selected.
        if (!dlg.isCancelled()) {
            String uri = (String) tree.getSelectedValue();
            if (uri != null) {
                return new AttributeValue(uri);
            }
        }
        return null;
    }

	@Override
    public Collection getCodeAssistEnum() {
		return getBaseNames();
	}

    @Override
    public boolean isNavigable() {
        return true;
    }
    
    @Override
    public void navigateAttr() {
        DocumentElement element = getElement();
        // When the value does not resolve, default navigation is used. Without a localizer nothing
        // happens. Otherwise the bundle's marker is looked up with a null key and the document
        // locale, and it is opened only if one is found.
        String baseName = ElementUtil.getFixedAttrValue(element, getValue());
        if (baseName == null) {
            super.navigateAttr();
        }
        else {
            Document document = getElement().getDocument();
            Localizer localizer = getLocalizer();
            if (localizer == null) {
                return;
            }
            Marker rsrcMarker = localizer.getResourceMarker(baseName, null,
                                    DocumentUtil.getDocLocale(document));
            if (rsrcMarker != null) {
                rsrcMarker.open();
            }
        }
    }
}
