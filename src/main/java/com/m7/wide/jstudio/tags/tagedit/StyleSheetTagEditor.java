/*
 * Base for stylesheet tag editors; each subclass names the attribute that holds the stylesheet
 * path. On insert, the user picks a file through a URI editor limited to the css extension. The
 * chosen file is rejected if its resolved URL equals the URL of a stylesheet the document already
 * has. Otherwise the path attribute is set and the fragment is placed just after the head tag,
 * when the document has one.
 */
package com.m7.wide.jstudio.tags.tagedit;

import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.jstudio.tags.attredit.UriAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.StyleSheet;
import com.m7.wide.tagedit.TagEditInfo;

import java.net.URL;
import java.util.Iterator;

/**
 * Base class for CSS stylesheet tag editors.
 */

public abstract class StyleSheetTagEditor extends DefaultTagEditor
{
    public StyleSheetTagEditor(DocumentElement elem, TagEditInfo editInfo)
    {
	super(elem, editInfo);
    }

    protected abstract String getPathAttrName();

    /**
     * Returns null when the URI dialog is cancelled or the stylesheet is a duplicate.
     */
    public DocFragmentElem getInsertFragment()
    {
	DocumentElement elem = getElement();

	String pathAttrName = getPathAttrName();
	UriAttrEditor attrEditor = new UriAttrEditor(elem, elem.getTagDefinition().getAttribute(pathAttrName)) {
		protected String getFileExtensions() {
		    return "css";
		}
	    };
	
	AttributeValue av = attrEditor.customEdit();
	if (av == null)
	    return null;

	// make sure stylesheet not already imported

	Document document = elem.getDocument();

	// Resolves the chosen path to a URL and compares it with each stylesheet URL in the document.
	URL ssUrl = attrEditor.resolveUri(av.getString());
	for (Iterator iter = document.getStyleSheets().iterator(); iter.hasNext();)
	{
	    StyleSheet ss = (StyleSheet) iter.next();
	    if (ssUrl.equals(ss.getUrl()))
	    {
		MessageDialog.showError("This CSS file is already imported by this page.");
		return null;
	    }
	}

	elem.setAttributeValue(pathAttrName, av);

	DocFragmentElem fragment = new DocFragmentElem(elem);

	// insert after the head tag, if there is one

	TagElem headTag = ElementIteratorUtil.getFirstTag(document, "head", null);
	// The offset is the head tag's offset plus its total length. Example: a head at 100 with total
	// length 50 gives 150. Without a head tag, the fragment keeps its default offset.
	if (headTag != null)
	    fragment.setModelOffset(headTag.getModelOffset() + headTag.getTotalModelLength());

	return fragment;
    }
}
