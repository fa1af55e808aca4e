/*
 * Edits an attribute holding a resource key, with the bundle base name taken from a ResourceElem
 * element or set by the caller. When resource-value display is on and the editor is not in table
 * editing, the editor component is a read-only text pane showing the text looked up for the key.
 * In that mode the key itself is kept in mEditorComponentValue, so getting and setting the
 * component value still exchange the key. customEdit opens a BindDialog, code assist lists the
 * keys of the bundle for the document locale, and navigation opens the localizer's marker for the
 * base name and key. getLocalizerPluginType casts the element to ResourceElem, so every path that
 * calls it assumes that type.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.swing.EmbeddedTextPane;
import com.m7.util.SwingUtil;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.jstudio.bind.BindDialog;
import com.m7.wide.jstudio.bind.ResourceFilter;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.assist.ContentAssistantProposal;
import com.m7.wide.mldoc.elemkit.ResourceElem;
import com.m7.wide.webapp.Localizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JTextPane;

public class ResourceKeyAttrEditor extends DefaultAttrEditor {
	public ResourceKeyAttrEditor(DocumentElement elem, TagAttribute ta) {
		super(elem, ta);
		if (elem instanceof ResourceElem) {
			mBundleBasename = ((ResourceElem) getElement()).getBundleBaseName();
		}
		
		if (ta != null) {
			// The tag attribute's editor parameter decides whether the looked-up resource text is
			// displayed in place of the key.
			mDisplayResourceValue = ta.getEditorParam();
		}
	}
	
	public String getLocalizerPluginType() {
		return ((ResourceElem) getElement()).getLocalizerPluginType();
    }

	public String getBundleBaseName() {
		return mBundleBasename;
	}
	
	public void setBundleBaseName(String baseName) {
		mBundleBasename = baseName;
	}
	
	public void setShowBundlePanel(boolean show) {
		mShowBundlePanel = show;
	}
	
	public void setDisplayResourceValue(boolean b) {
		mDisplayResourceValue = b;
	}
	
	@Override
	public JComponent createEditorComponent() {
		JComponent component;
		// The same condition guards createEditorComponent, setEditorComponentValue and
		// getEditorComponentValue; they must agree, since the setter casts the component to
		// JTextPane and the getter reads the stored key.
		if (mDisplayResourceValue && !isTableEditing()) {
			JTextPane textPane = new EmbeddedTextPane();
			textPane.setEditable(false);
			SwingUtil.setTextFieldLook(textPane);
			// In form editing the pane is also adapted by the form UI manager.
			if (isFormEditing()) {
				WideEnv.getEnv().getFormUIManager().adapt(textPane);
			}
			component = textPane;
		}
		else {
			component = super.createEditorComponent();
		}
		
		return component;
	}
	
	@Override
	protected void setEditorComponentValue(String valueStr) {
		if (mDisplayResourceValue && !isTableEditing()) {
			// The key is stored before the lookup, so a key "greeting" is kept as the value while
			// the pane shows the bundle's text for it.
			mEditorComponentValue = valueStr;
			String rsrcValue = DocumentUtil.getResourceValue(
					getElement().getDocument(), getBundleBaseName(),
					valueStr, getLocalizerPluginType());
			JTextPane textPane = (JTextPane) getEditorComponent();
			textPane.setText(rsrcValue);
		}
		else {
			super.setEditorComponentValue(valueStr);
		}
	}
	
	@Override
	protected String getEditorComponentValue() {
		if (mDisplayResourceValue && !isTableEditing()) {
			return mEditorComponentValue;
		}
		else {
			return super.getEditorComponentValue();
		}
	}

	@Override
	public boolean hasCustomEditor() {
		return true;
	}
	
	@Override
	public AttributeValue customEdit() {
        // The filter shows the bundle panel only when mShowBundlePanel is set and the editor is
        // not in table editing.
        ResourceFilter filter = new ResourceFilter() {
            public boolean showBundlePanel() {
                return mShowBundlePanel && !isTableEditing();
            }
            public String getLocalizerPluginType() {
            	return ResourceKeyAttrEditor.this.getLocalizerPluginType();
            }
        };
        
        DocumentElement elem = getElement();
    	BindDialog dlg = new BindDialog(elem.getDocument(),
    			elem.getModelOffset(), 1, filter);
    	String key = ElementUtil.getFixedAttrValue(elem, getValue());
		dlg.setBasenameKey(getBundleBaseName(), key, getLocalizerPluginType());
    	dlg.setVisible(true);
    	if (!dlg.isCancelled()) {
    		// The base name is taken from the dialog even when no key comes back, so a bundle
    		// change made in the dialog affects later lookups although the attribute value stays
    		// unchanged.
    		setBundleBaseName(dlg.getBasename());
			if (dlg.getKey() != null) {
				return new AttributeValue(dlg.getKey());
			}
        }
    	return null;
  	}
	
	@Override
    public Collection getCodeAssistEnum() {
		// Code assist without a prefix returns every key, with zero replacement offset and length
		// and no cursor position.
		return getCodeAssistEnum(null, 0, 0, false);
	}
	
	/**
	 * Returns an empty list when there is no localizer, no bundle for the document locale or no
	 * key enumeration. A null or empty prefix keeps every key; the prefix "app." keeps "app.title"
	 * but drops "menu.open".
	 */
	public Collection getCodeAssistEnum(String prefix, int replaceOffset,
						int replaceLen, boolean setCursorPosition) {
		Document document = getElement().getDocument();
        Localizer localizer = document.getCompoundLocalizer().
			getLocalizerByPluginType(getLocalizerPluginType());
        if (localizer == null) {
        	return Collections.EMPTY_LIST;
        }
        
        ResourceBundle bundle = localizer.getResourceBundle(
        		getBundleBaseName(), DocumentUtil.getDocLocale(document));
        if (bundle == null) {
        	return Collections.EMPTY_LIST;
        }

        Enumeration enumeration = bundle.getKeys();
        if (enumeration == null) {
        	return Collections.EMPTY_LIST;
        }
        
        Collection result = new ArrayList();
        while (enumeration.hasMoreElements()) {
        	String key = (String) enumeration.nextElement();
        	if (prefix != null && prefix.length() != 0 && !key.startsWith(prefix)) {
        		continue;
        	}

        	// Proposal info is computed only when asked for, looking the key up with the base name
        	// the editor holds at that moment.
        	ContentAssistantProposal cap = new ContentAssistantProposal(key) {
				@Override
                public String getProposalInfo() {
					String rsrcKey = getDisplayString();
					return DocumentUtil.getResourceValue(
							getElement().getDocument(),
							getBundleBaseName(), rsrcKey, getLocalizerPluginType());
				}
        	};
	        cap.setReplacementOffset(replaceOffset);
	        cap.setReplacementLength(replaceLen);
	        if (setCursorPosition) {
	        	// Puts the cursor after the inserted key, e.g. at 9 for "app.title".
	        	cap.setCursorPosition(key.length());
	        }
	        result.add(cap);
        }

		return result;
	}
	
    @Override
    public boolean isNavigable() {
        return true;
    }
    
    @Override
    public void navigateAttr() {
        DocumentElement element = getElement();
        // An unresolved value falls back to default navigation, and a missing localizer does
        // nothing. Otherwise the marker for the current base name and key in the document locale
        // is opened if one is found.
        String key = ElementUtil.getFixedAttrValue(element, getValue());
        if (key == null) {
            super.navigateAttr();
        }
        else {
            Document document = getElement().getDocument();
            Localizer localizer = document.getCompoundLocalizer().
                    getLocalizerByPluginType(getLocalizerPluginType());
            if (localizer == null) {
                return;
            }
            Marker rsrcMarker = localizer.getResourceMarker(getBundleBaseName(),
                    key, DocumentUtil.getDocLocale(document));
            if (rsrcMarker != null) {
                rsrcMarker.open();
            }
        }
    }

	private String				mBundleBasename;
	/**
	 * The bundle panel is offered by default until setShowBundlePanel turns it off.
	 */
	private boolean				mShowBundlePanel = true;

	private boolean				mDisplayResourceValue;
	private String				mEditorComponentValue;
}
