package com.m7.wide.jstudio.tags.attredit;

import com.m7.swing.wizard.WizardDialog;
import com.m7.util.UrlUtil;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.jstudio.tags.TagInserter;
import com.m7.wide.jstudio.util.ListDialog;
import com.m7.wide.jstudio.util.MapKeyList;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.css.CssStyle;
import com.m7.wide.mldoc.css.CssStyleToolTipText;
import com.m7.wide.mldoc.css.StyleClassDeclMarker;
import com.m7.wide.mldoc.css.StyleSheet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * AttrEditor for style class attributes; provides a list of possible style
 * classes available within the containing document.
 */
public class StyleClassAttrEditor extends DefaultAttrEditor {
	/**
	 * Created anew on each customEdit. ImportCssFileAction enables it once a stylesheet link has
	 * been inserted.
	 */
	private NewStyleClassAction mNewStyleClassAction;

	public StyleClassAttrEditor(DocumentElement elem, TagAttribute ta) {
		super(elem, ta);
	}

	// note: cannot cache this as StyleClasses may change at any time
	public Map getStyleClasses() {
		DocumentElement elem = getElement();
		String tagName = elem.getTagDefinition().getName();
		return elem.getDocument().getDocumentStyle().getPossibleStyleClasses(tagName);
	}

	/**
	 * Re-fetches the edited element after a text change. delta is the change in document length,
	 * e.g. an element at model offset 120 after a 35-character insertion is looked up at 155.
	 */
	private void docReparsed(int delta) {
		// since adding the new styleclass to the text of a html file will
		// also MODIFY the tag in the document, we need to obtain a
		// new element. Modifying an element after adding it to a doc
		// is *unsupported*
		DocumentElement elem = getElement();
		// Only adopted elements are replaced, and only when a tag editor exists to receive the new
		// element.
		if (elem.isAdopted() && getTagEditor() != null) {
			DocumentElement newElem =
					DocumentUtil.offsetToElement(elem.getDocument(), elem.getModelOffset() + delta);
			getTagEditor().setElement(newElem);
		}
	}

	/**
	 * Collects only explicitly linked stylesheets whose URL maps to an existing file. An empty
	 * result disables the new-style-class action.
	 */
	private List getCssUrls() {
		List ssUrls = new ArrayList();

		Iterator iter = getElement().getDocument().getStyleSheets().iterator();
		while (iter.hasNext()) {
			StyleSheet ss = (StyleSheet) iter.next();
			if (ss.isExplicitlyLinked()) {
				File file = UrlUtil.getUrlFile(ss.getUrl());
				if (file != null && file.exists())
					ssUrls.add(ss.getUrl());
			}
		}
		return ssUrls;
	}

	public boolean hasCustomEditor() {
		return true;
	}

	public AttributeValue customEdit() {
		// create a list of styles
		Map styleClasses = getStyleClasses();
		MapKeyList list = new MapKeyList(styleClasses) {
			protected String getToolTipText(Object obj) {
				CssStyle cssStyle = (CssStyle) getMap().get(obj);
				return new CssStyleToolTipText(cssStyle).toString();
			}
		};
		Document document = getElement().getDocument();

		String title =
				NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "chooseStyle");
		ListDialog dlg = new ListDialog(list, title);
		List actions = new ArrayList(2);
		mNewStyleClassAction = new NewStyleClassAction(document, list);
		actions.add(mNewStyleClassAction);
		// Starts disabled without a usable linked stylesheet. Importing a CSS file enables it
		// again.
		if (getCssUrls().isEmpty())
			mNewStyleClassAction.setEnabled(false);
		actions.add(new ImportCssFileAction(document, list));
		dlg.addActions((Action[]) actions.toArray(new Action[actions.size()]));
		return AttrEditorUiUtil.select(this, dlg);
	}

	public Collection getCodeAssistEnum() {
		return getStyleClasses().keySet();
	}

	public boolean isNavigable() {
		return true;
	}

	public void navigateAttr() {
		DocumentElement elem = getElement();
		String className = ElementUtil.getFixedAttrValue(elem, getValue());
		// A value that is not fixed (null) falls back to the default navigation.
		if (className == null) {
			super.navigateAttr();
			return;
		}

		// navigate to original style declaration
		Marker marker = new StyleClassDeclMarker(elem, className);
		// A null location means no declaration was found, so an error is shown instead of opening.
		if (marker.getLocation() == null)
			MessageDialog.showError(
					NitroxResourceUtil.getInstance().getMessage(ResourceKeys.cssBaseName(),
							"styleNotFound", className));
		else {
			marker.open();
		}
	}

	private class NewStyleClassAction extends AbstractAction {
		private Document mDocument;
		private MapKeyList mList;

		public NewStyleClassAction(Document document, MapKeyList list) {
			super(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.cssBaseName(),
					"newstyle.actionName"));
			mDocument = document;
			mList = list;
		}

		public void actionPerformed(ActionEvent e) {
			NewStyleClassWizard wizard = new NewStyleClassWizard(mDocument, getCssUrls());
			// On cancel, the list and the element are left unchanged.
			if (WizardDialog.interact(wizard)) {
				// on OK: set the full map of styles...
				mList.setMap(getStyleClasses());
				// ...and set the created class initially as selected item
				mList.setSelectedValue(wizard.getStyleName(), true);
				// A delta of 0 looks the element up again at its unchanged offset.
				docReparsed(0);
			}
		}
	}

	private class ImportCssFileAction extends AbstractAction {
		private Document mDocument;
		private MapKeyList mList;

		public ImportCssFileAction(Document document, MapKeyList list) {
			super(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
					"taglib.html.link"));
			mDocument = document;
			mList = list;
		}

		public void actionPerformed(ActionEvent e) {
			// get the url of the default taglib for the link tag
			URL taglibUrl = DocumentUtil.getTagLibBinding(mDocument, (String) null)
					.getTagLibrary().getUrl();
			TagInserter inserter = new TagInserter(mDocument, taglibUrl, "link");
			DocEditor editor = WideEnv.getEnv().getVisibleEditor();
			// Without a visible editor nothing is inserted.
			if (editor == null)
				return;

			EditorPane pane = editor.getActivePane();

			// remember the current selection
			Range selRange = new Range(pane.getSelectionRange());
			int oldLen = mDocument.getLength();

			if (inserter.insert(pane)) {
				// Reloaded because the new link can make more style classes available.
				mList.setMap(getStyleClasses());
				// the range did not change, only its offset may have changed
				int delta = mDocument.getLength() - oldLen;
				selRange.mOffset += delta;
				pane.setSelectionRange(selRange);
				docReparsed(delta);
				mNewStyleClassAction.setEnabled(true);
			}
		}
	}
}
