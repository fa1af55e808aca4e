package com.m7.wide.doceditor.form;

import com.m7.util.OSUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.doceditor.AbstractPane;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.PaneFocusEvent;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.StringPos;
import com.m7.wide.mldoc.xml.XmlDocumentUtil;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditorEvent;
import com.m7.wide.tagedit.TagModifController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * Base class for form-based panes.
 */
public abstract class FormPane extends AbstractPane implements DocumentListener {

	/**
	 * The tags edited in tag panel must be of one of these classes. 
	 */
	private Collection mTagClasses;
	/**
	 * Replaced with a fresh controller whenever updateController cannot reuse it for a new tag.
	 */
	private TagModifController mTagModifController = new FormTagModifController();
	private Container mTagPanelContainer;
	/**
	 * True in order to refresh view after the pane becomes visible
	 */
	private boolean mDocumentChanged;
	/**
	 * The path of the single tag edited by this pane.
	 */
	private String mTagPath;
	/**
	 * Indicates whether the currently received tagEditorEvent is being handled.
	 */
	private boolean mHandlingTagEditorEvent;
	/**
	 * True while refreshMonoTag is running.  
	 */
	private boolean mRefreshingMonoTag;
	/**
	 * Insets of 10 on top, 0 on the left, 0 at the bottom and 5 on the right.
	 */
	private static final Border EMPTY_BORDER = new EmptyBorder(10,0,0,5);

	/**
	 * Initializes a new instance of FormPane.
	 * @param document The document that will be edited by the form.
	 */
	public FormPane(Document document) {
		super(document);

		document.addDocumentListener(this);
	}

	/**
	 * Constructor for forms that support editing of one specific tag only.
	 * 
	 * @param document The document that will be edited by the form.
	 * @param tagClass The one and only tag class editable within the pane.
	 * @param tagPath The path of the forms tag.
	 */
	public FormPane(Document document, Class tagClass, String tagPath) {
		this(document);
		mTagPath = tagPath;
		setTagClasses(new Class[] {tagClass});
	}

	/**
	 * Set tag classes allowed to be edited in DesignPane.
	 * Selection of a tag with some of these classes unselects the rest. 
	 * @param tagClasses Set of allowed tag classes. 
	 */
	public void setTagClasses(Class[] tagClasses) {
		// Duplicate classes collapse into one entry.
		mTagClasses = new HashSet(tagClasses.length);
		for (int i=0; i < tagClasses.length; i++)
			mTagClasses.add(tagClasses[i]);
	}

	/**
	 * Sets container that accepts tag modification panel on selection change.
	 * If the panel is set then design pane handles this automatically.
	 */
	public void setTagPanelContainer(Container tagPanelContainer){
		// BorderLayout is needed because updateController adds the tag panel at NORTH.
		tagPanelContainer.setLayout(new BorderLayout());
		mTagPanelContainer = tagPanelContainer;
		if (OSUtil.isLinux())
			SwingUtil.setDoubleBuffered(mTagPanelContainer, false);
		// For a pane with a mono tag this builds the panel now that a container exists; without a
		// tag path it does nothing.
		refreshMonoTag();
	}

	/**
	 * Gets the tag classes allowed to be edited by this form.
	 */
	public Collection getTagClasses() {
		return mTagClasses;
	}


	/**
	 * Called when new tag is selected in the editor.
	 * It selects the range of the tag.
	 */
	public void tagSelected(TagElem tag){
		if (tag == null)
			return;
		assert tag.isAdopted();

		Range range = new Range(tag.getModelOffset(), tag.getModelLength());
		setSelectionRange(range);
	}


	/**
	 * Override in order to make changes in model after document has changed.
	 */
	protected void documentChanged() {
		refreshMonoTag();
	}
	
	/**
	 * Override in order to handle changes of attributes and text of the tag.
	 */
	protected void tagChanged(TagElem tag) {
		// Changes caused by the pane's own tag editor are not written back into the panel.
		if (mHandlingTagEditorEvent)
			return;
		
		if (hasWidgetForTag(tag))
			mTagModifController.refreshPanel();
	}

	/**
	 * Calls documentChanged in UI thread.
	 */
	private void _documentChanged() {
		if (SwingUtilities.isEventDispatchThread())
			documentChanged();
		else
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						documentChanged();
					}
				}
			);
	}

	private TagElem getCurrentTag() {
		return mTagModifController.getTag();	
	}

	private boolean hasWidgetForTag(TagElem tag) {
		TagElem currTag = getCurrentTag();
		if (currTag == null)
			return false;
		// The panel covers the current tag and its direct child tags.
		return tag == currTag || tag.getParent() == currTag;
	}

	/**
	 * Checks whether an added or removed element requires a refresh.
	 */ 
	private boolean checkAddedOrRemovedElem(DocumentElement elem) {
		if (!(elem instanceof TagElem))
			return false;
		if (!mTagClasses.contains(elem.getClass()) && !hasWidgetForTag((TagElem)elem))
			return true;
  	return true;
	}

	private void refreshMonoTag() {
		// The flag blocks a nested refresh, for example from document events raised while the tag
		// is fetched or the controller is updated.
		if (mTagPath == null || mRefreshingMonoTag)
			return;

		mRefreshingMonoTag = true;
		try {
			TagElem tag = XmlDocumentUtil.ensureTagPath(getDocument(), mTagPath);
			updateController(tag);
		}
		finally {
			mRefreshingMonoTag = false;
		}
	}

	/**
	 * A null tag detaches the panel. A controller that can edit the new tag keeps its panel and
	 * only triggers a relayout if the panel's size changes. Otherwise a new controller's panel
	 * replaces the old one. All three cases require mTagPanelContainer to be set.
	 */
	private void updateController(TagElem newTag){

		boolean panelChanged = false;
		
		JPanel currTagPanel = mTagModifController.getModifyPanel();
		
		if (newTag == null) {
			/*
			 * Tag is not eligible, so detach the panel.
			 */
			if (currTagPanel != null) {
				mTagPanelContainer.remove(currTagPanel);
				panelChanged = true;
			}
			mTagModifController.setTag(null);
		}
		else if (mTagModifController.getTag() != null && mTagModifController.canEditTag(newTag) && currTagPanel != null) {
			
			/*
			 * The current controller can edit the new tag: reuse it and
			 * relayout only if the panel size changed.
			 */
			Dimension oldSize = mTagModifController.getModifyPanel().getPreferredSize();  
			// The preferred size is read before and after setTag because the same panel may resize
			// for the new tag.
			mTagModifController.setTag(newTag);
			Dimension newSize = mTagModifController.getModifyPanel().getPreferredSize();
			panelChanged = !oldSize.equals(newSize);
		}
		else {
			mTagModifController = new FormTagModifController();
			mTagModifController.setTag(newTag);
			JPanel newTagPanel = mTagModifController.getModifyPanel();
			
			if (currTagPanel != null)
				mTagPanelContainer.remove(currTagPanel);
			
			if (newTagPanel != null) {
				newTagPanel.setBorder(getTagPanelBorder());
				mTagPanelContainer.add(newTagPanel, BorderLayout.NORTH);
			}
			panelChanged = true;
		}
		
		if (panelChanged) {
			// Revalidating from the root parent lets a new panel size reach the whole window.
			Container parent = SwingUtil.getRootParent(mTagPanelContainer);
			if (parent != null) {
				parent.invalidate();
				parent.validate();
			}
			mTagPanelContainer.repaint();
		}
	}

	/**
	 * Override to return custom border to be applied to the tag modification
	 * panel.
	 * @return a custom border.
	 */
	protected Border getTagPanelBorder() {
		return EMPTY_BORDER;
	}

	public void setHidden(boolean isHidden) {
		super.setHidden(isHidden);

		// A refresh deferred while the pane was hidden runs once, when the pane is shown.
		if (!isHidden && mDocumentChanged) {
			_documentChanged();
			mDocumentChanged = false;
		}
	}

	/**
	 * Also shows the tag panel for the tag at the selected range,
	 * unless the pane edits a mono tag. 
	 */
	public void setSelectionRange(Range range, boolean atEnd) {
		super.setSelectionRange(range, atEnd);

		// A pane with a mono tag keeps its panel whatever is selected, and without a container
		// there is nothing to show.
		if (mTagPanelContainer == null || mTagPath != null) // there is a mono tag
			return;

		TagElem tag = DocEditorUtil.getRangeTag(getDocument(), range, mTagClasses);
		// Selecting within the current tag keeps its panel as it is.
		if (tag != getCurrentTag())
			updateController(tag);

	}


	/**
	 * Request a focus for this pane.
	 */
	public void requestFocus(boolean focusEditor) {
		super.requestFocus(focusEditor);

		JPanel currTagPanel = mTagModifController.getModifyPanel();
		// Only panes with a mono tag move focus into the panel, and the first enabled text
		// component gets it.
		if (mTagPath == null || currTagPanel == null)
			return;

		List widgets = SwingUtil.getComponents(currTagPanel);
		int numWidges = widgets.size();
		for (int i=0; i<numWidges; i++){
			Component widget = (Component)widgets.get(i);
			if (!(widget instanceof JTextComponent) || !widget.isEnabled())
				continue;
			widget.requestFocus();
			return;
		}
	}

	/**
	 * Override to return true
	 * if the specified tag is one of this pane's tag classes.
	 */
	public boolean canEditTag(TagElem tag) {
		Collection tagClasses = getTagClasses();
		if (tagClasses == null)
			return false;

		if (mTagPath != null) {
			// This relies on the set holding just the class given to the constructor, and it
			// requires an exact class match, so subclasses do not qualify.
			Class monoTagClass = (Class)tagClasses.iterator().next();
			return tag.getClass().equals(monoTagClass);
		}
		return ElementUtil.getElemTag(tag, tagClasses) != null;
	}

	private  class FormTagModifController  extends TagModifController{

		public FormTagModifController() {
			super(FormPane.this, true);
		}

		public void tagModified(TagEditorEvent e){
			// The flag is cleared in finally, so an exception in the edit cannot leave tagChanged
			// muted.
			mHandlingTagEditorEvent = true;
			try{
				super.tagModified(e);
			}
			finally{
				mHandlingTagEditorEvent = false;
			}
		}

		public void attrEditorFocusGained(AttrEditor attrEditor){
			super.attrEditorFocusGained(attrEditor);

			// Notify the pane's focus listeners.
			FormPane.this.fireFocusEvent(new PaneFocusEvent(FormPane.this), true);

			if (attrEditor.isCustom())
				return;

			String fullname = attrEditor.getAttribute().getName();
			String nestedTagName = NestedTagAttrUtil.getNestedTagName(fullname);
			// A nested attribute selects its first nested tag; any other attribute selects its
			// value text. For a tag at model offset 100 with the value at 12..18 in the tag text,
			// the range is (112, 6).
			if (nestedTagName != null) {
				TagElem tag = ElementIteratorUtil.getFirstTag(nestedTagName, getCurrentTag());
				if (tag != null)
					FormPane.this.tagSelected(tag);
			}
			else {
				TagElem tag = getCurrentTag();
				if (tag != null){
					ScannerTagInfo scanTag = Scanner.scanTag(tag.getText(), FormPane.this.mDocument);
					StringPos pos = scanTag.getAttributeValue(fullname);
					if (pos != null){
						Range range = new Range(tag.getModelOffset() + pos.getStart(), 
							pos.getEnd() - pos.getStart());
						FormPane.this.setSelectionRange(range);
					}
				}
			}
		}
	}

	// implements DocumentListener {
	public void elementAttributesModified(DocumentElement elem, 
		Map oldAttrs, String oldText) {
		// The cast assumes attribute changes are reported only for tags.
		tagChanged((TagElem)elem);
	}

	public void documentRootChanged(RootChangedEvent e) {
		// While hidden the pane only records the change; setHidden(false) runs it later.
		if (isHidden()) {
			/*
			 * If the pane is in hidden state i.e. hidden in splitted form
			 * pane then we are suspending recreation from tag panel in order
			 * to not to interfere with editing in currently visible pane.
			 */
			mDocumentChanged = true;
		}
		else
			_documentChanged();
	}

	public void documentReplace(ReplaceEvent e) {
		int replaceType = e.getType();
		// POST_REPLACE_TEXT only refreshes the tag that owns the changed fragment. POST_REPLACE_ELEMENTS is examined
		// further, and every other type is ignored.
		if (replaceType  == ReplaceEvent.POST_REPLACE_TEXT){
			DocumentElement parentFrag = e.getParentElement();
			DocumentElement parentElem = parentFrag.getParent();
			if (parentElem instanceof TagElem)
				tagChanged((TagElem)parentElem);
			return;
		}
		if (replaceType  != ReplaceEvent.POST_REPLACE_ELEMENTS)
			return;
		
			boolean refreshPane = false;

			List removed = e.getRemovedElements();
			int size = removed.size();
			// Both loops stop at the first element that needs a refresh.
			for (int i=0; i<size && !refreshPane; i++)
				refreshPane = checkAddedOrRemovedElem((DocumentElement)removed.get(i));

			DocFragmentElem added = e.getAddedElements();
			size = added.getChildrenCount();
			for (int i=0; i<size && !refreshPane; i++)
				refreshPane = checkAddedOrRemovedElem(added.getChild(i));

			if (refreshPane) {
				TagElem currTag = getCurrentTag();
				// During the pane's own edit, with its tag still in the document, only the panel
				// is refreshed rather than rebuilt.
				if (mHandlingTagEditorEvent && currTag != null && currTag.isAdopted()) {
					tagChanged(currTag);
				}
				else {
					if (isHidden()) {
						/*
						 * If the pane is in hidden state i.e. hidden in splitted form
						 * pane then we suspend recreation from tag panel in order
						 * to not to interfere with editing in currently visible pane.
						 */
						mDocumentChanged = true;
					}
					else
						_documentChanged();
				}
			}

	}

	public void documentPropertyChanged(String property) {
	}


}
