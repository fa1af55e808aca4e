/*
 * Tracks which document element the current editor pane's selection falls in, and notifies
 * listeners when that element changes. paneChanged moves the selection subscription to the new
 * pane and resolves the element from its selection. Each later selection event resolves it again,
 * except reason 2 and reason-3 events whose replace event is missing or a text replace. After a
 * root change the element is recomputed from the last recorded selection without notifying
 * listeners.
 */
package com.m7.wide.doceditor;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TargetElementTracker implements SelectionListener, DocumentListener
{
	public TargetElementTracker(Document document)
	{
		mDocument = document;
		document.addDocumentListener(this);
	}

	public void addTargetElementListener(TargetElementListener listener)
	{
		// Duplicate adds are ignored, so each listener is called once per change.
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void removeTargetElementListener(TargetElementListener listener)
	{
		mListeners.remove(listener);
	}

	public void paneChanged(EditorPane pane)
	{
		// Detaches from the old pane so only the current pane's selections drive the element.
		if (mEditorPane != null)
			mEditorPane.removeSelectionListener(this);

		mEditorPane = pane;
		// pane must be non-null; it is dereferenced here.
		DocumentElement newElem =
			DocEditorUtil.getRangeElement(mDocument, mEditorPane.getSelectionRange());
		syncElement(newElem);
		mEditorPane.addSelectionListener(this);
	}

	public DocumentElement getCurrElem()
	{
		return mCurrentElem;
	}

	//---------------------

	private void fireTargetElementChanged(DocumentElement newElem)
	{
		// The size is read once, so a listener added during notification is not called for this
		// change.
		int count = mListeners.size();
		for (int i = 0; i < count; i++)
		{
			TargetElementListener listener = (TargetElementListener)mListeners.get(i);
			listener.targetElementChanged(newElem);
		}
	}

	private void syncElement(DocumentElement newElem)
	{
		// Identity comparison: listeners hear only when a different element object becomes
		// current.
		if (newElem != mCurrentElem)
		{
			mCurrentElem = newElem;
			fireTargetElementChanged(newElem);
		}
	}

	//---------------------------------------------------------

	// <SelectionListener implementation>
	// ---------------------------------------------------------
	public void selectionChanged(SelectionEvent e)
	{
		// Recorded before any early return, so documentRootChanged resolves from the latest
		// selection even when this event is skipped.
		mLastSelRange = new Range(e.getRange());
		int reason = e.getReason();
		if (reason == 2)
		{
			return;
		}
		else if (reason == 3)
		{
			ReplaceEvent re = e.getReplaceEvent();
			if (re == null)
				return;

			int replaceType = re.getType();
			if (replaceType == ReplaceEvent.PRE_REPLACE_TEXT)
			{
				return;
			}
			else if (replaceType == ReplaceEvent.POST_REPLACE_TEXT)
			{
				// the element is resolved later, when the document root changes
				return;
			}
		}

		// Reason-3 events for element replaces also fall through to here.
		DocumentElement newElem =
			DocEditorUtil.getRangeElement(mDocument, e.getRange());
		syncElement(newElem);
	}
	// </SelectionListener implementation>

	// <DocumentListener implementation>
	// ---------------------------------------------------------
	public void documentReplace(ReplaceEvent event)
	{
		// do nothing
	}

	public void elementAttributesModified(
		DocumentElement elem,
		Map oldAttributes,
		String oldTagText)
	{

		// do nothing
	}

	public void documentRootChanged(RootChangedEvent event)
	{
		if (mLastSelRange != null)
		{
			// Updated silently; no targetElementChanged is fired here.
			mCurrentElem =
				DocEditorUtil.getRangeElement(mDocument, mLastSelRange);
		}
		else
		{
			mCurrentElem = null;
		}
	}

	public void documentPropertyChanged(String property)
	{

		// do nothing
	}

	// </DocumentListener implementation>

	private Document mDocument;
	private EditorPane mEditorPane;
	private DocumentElement mCurrentElem;
	private List mListeners = new ArrayList(4);
	private Range mLastSelRange;
}
