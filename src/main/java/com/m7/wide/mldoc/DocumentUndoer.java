/*
 * Records changes to a DefaultDocument as Swing undoable edits and replays them on undo and redo.
 * As a document listener it snapshots a range before each element or text replacement and keeps
 * old attribute values. It turns a root change that reports a source change into an edit that
 * cannot be undone, and passes each edit to the document's fireUndoableEditEvent. Undo and redo
 * swap each stored snapshot with the current contents, setting mIsUndoing so the listener ignores
 * its own replays. startMultiEdit and stopMultiEdit bracket a group that is undone and redone as
 * one.
 */
package com.m7.wide.mldoc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class DocumentUndoer implements DocumentListener
{
	private DefaultDocument mDocument;
	private boolean mIsUndoing;
	/**
	 * Selection set by the last undo or redo of a replacement; the getters assert mIsUndoing, so
	 * it can only be read while that replacement runs.
	 */
	private int mUndoSelOffset, mUndoSelLen;
	
	/**
	 * Open group between startMultiEdit and stopMultiEdit, null otherwise.
	 */
	private MultipleUndoableEdit mMultipleUndoableEdit;
	
	public DocumentUndoer(DefaultDocument document)
	{
		mDocument = document;
		document.addDocumentListener(this);
	}
	
	public void startMultiEdit()
	{
		mMultipleUndoableEdit = new MultipleUndoableEdit();
		// The group is fired before the edits it collects, so a receiver that merges into its last
		// edit's addEdit puts the following edits inside it.
		mDocument.fireUndoableEditEvent(mMultipleUndoableEdit);
	}
	public void stopMultiEdit()
	{
		// Must follow startMultiEdit, since the field is null otherwise.
		mMultipleUndoableEdit.stopAccepting();
		mMultipleUndoableEdit = null;
	}
	
	public boolean isUndoing()
	{
		return mIsUndoing;
	}
	public int getUndoSelectionOffset()
	{
		assert mIsUndoing;
		return mUndoSelOffset;
	}
	public int getUndoSelectionLen()
	{
		assert mIsUndoing;
		return mUndoSelLen;
	}
	
	/**
	 * Clones consecutive sibling elements, starting at the element at range.mOffset, until their
	 * total model lengths cover range.mLength. For example, a length of 7 over siblings of lengths
	 * 3 and 4 clones both. A zero length gives an empty fragment.
	 */
	private DocFragmentElem cloneRange(Range range)
	{
		DocFragmentElem fragment = new DocFragmentElem(mDocument);
		fragment.setFormatted(true);
		int len = range.mLength;
		if (len == 0)
			return fragment;
		DocumentElement elem = DocumentUtil.offsetToElement(mDocument, range.mOffset);
		do
		{
			fragment.appendChild((DocumentElement)elem.clone());
			len -= elem.getTotalModelLength();
			assert len >= 0;
			if (len < 0) //no se debe haber cortado en medio de un elem
				break;
			elem = elem.getNextSibling();
		}
		while (len > 0);
		return fragment;
	}

// DocumentListener ---------------------------------------------------------------------------------------------
	public void documentReplace(ReplaceEvent event)
	{
		// Changes made by this class's own undo or redo must not become new edits.
		if (mIsUndoing) return;
		
		int type = event.getType();
		// Only pre-replace events are recorded, while the old content can still be read.
		if (type == ReplaceEvent.PRE_REPLACE_ELEMENTS || type == ReplaceEvent.PRE_REPLACE_TEXT)
		{
			AbstractUndoableEdit ue = new UndoableReplace(event);
			mDocument.fireUndoableEditEvent(ue);
		}
	}
	public void elementAttributesModified(DocumentElement elem, Map oldAttributes, String oldTagText)
	{
		if (mIsUndoing) return;
		
		AbstractUndoableEdit ue = new UndoableAttrModif(elem, oldAttributes, oldTagText);
		mDocument.fireUndoableEditEvent(ue);
	}
	public void documentRootChanged(RootChangedEvent event)
	{
		if (!event.isSourceChanged()) return;
		
		//lo convertimos en no undoable
		AbstractUndoableEdit ue = new NonUndoableEdit();
		mDocument.fireUndoableEditEvent(ue);
	}
	public void documentPropertyChanged(String property)
	{
	}
	
// UndoableReplace ----------------------------------------------------------------------------------------------
	private class UndoableReplace extends AbstractUndoableEdit
	{
		/**
		 * mOffset and mLen are the replaced range and mNewLen the inserted length; mBeforeOffset
		 * and mBeforeLen are the selection before the change, and mAfterOffset is the selection
		 * offset after it.
		 */
		private int mOffset, mLen, mNewLen;
		/**
		 * Only one of mFragment and mText is set, chosen by event type, and it decides whether
		 * replace swaps elements or plain text.
		 */
		private DocFragmentElem mFragment;
		private String mText;
		private int mBeforeOffset, mBeforeLen, mAfterOffset;
		
		public UndoableReplace(ReplaceEvent replaceEvent)
		{
			assert !mIsUndoing;
			Range range = replaceEvent.getRange();
			mOffset = range.mOffset;
			mLen = range.mLength;
			mNewLen = replaceEvent.getText().length();
			int type = replaceEvent.getType();
			if (type == ReplaceEvent.PRE_REPLACE_ELEMENTS)
				mFragment = cloneRange(range);
			else
			{
				assert type == ReplaceEvent.PRE_REPLACE_TEXT;
				if (mLen != 0)
					mText = mDocument.getText(mOffset, mLen);
				else
					mText = "";
			}
			range = replaceEvent.getOriginalRange();
			mBeforeOffset = range.mOffset;
			mBeforeLen = range.mLength;
			mAfterOffset = replaceEvent.getSelectionOffset();
		}
		/**
		 * len is the length now at mOffset: mNewLen on undo, mLen on redo. The current content is
		 * read before it is replaced, then stored, so each call flips the state. For example,
		 * "abc" at 5 replaced by "x": undo replaces (5,1) with "abc" and keeps "x".
		 */
		private void replace(int len)
		{
			Range range = new Range(mOffset, len);
			try
			{
				mIsUndoing = true;
				if (mFragment != null)
				{
					DocFragmentElem fragment = cloneRange(range);
					mDocument.getModifier().replace(range, mFragment);
					mFragment = fragment;
				}
				else
				{
					String text = mDocument.getText(mOffset, len);
					mDocument.getModifier().replace(range, mText);
					mText = text;
				}
			}
			finally
			{
				mIsUndoing = false;
			}
		}
		public void undo() throws CannotUndoException
		{
			super.undo();
			// Set before replace so listeners can read it during the replacement.
			mUndoSelOffset = mBeforeOffset; mUndoSelLen = mBeforeLen;
			replace(mNewLen);
		}
		public void redo() throws CannotUndoException
		{
			super.redo();
			mUndoSelOffset = mAfterOffset; mUndoSelLen = 0;
			replace(mLen);
		}
		public boolean addEdit(UndoableEdit anEdit)
		{
			if (anEdit instanceof UndoableReplace)
			{
				UndoableReplace ur = (UndoableReplace)anEdit;
				// Only text edits (type 3) merge, and only when the new one starts right where
				// this one's inserted text ends. For example, typing "a" at 10 and then "b" at 11
				// gives one edit with mNewLen 2. The new edit's removed text is appended to this one's.
				if (mText != null && ur.mText != null)
					if (ur.mOffset == mOffset + mNewLen) //si el range nuevo debe insertarse a continuacion del viejo
					{
						//fusionamos ambos cambios en uno solo (el actual)
						mNewLen += ur.mNewLen;
						mLen += ur.mLen;
						mText += ur.mText;
						// The redo selection offset shifts by the newly inserted length.
						mAfterOffset += ur.mNewLen;
						return true;
					}
			}
			// AbstractUndoableEdit.addEdit returns false, so edits that aren't merged stay
			// separate.
			return super.addEdit(anEdit);
		}
	}

// UndoableAttrModif --------------------------------------------------------------------------------------------
	private class UndoableAttrModif extends AbstractUndoableEdit
	{
		private int mOffset;
		private Map mAttrValues;
		private String mTagText;
		
		public UndoableAttrModif(DocumentElement elem, Map oldAttributes, String oldTagText)
		{
			assert !mIsUndoing;
			// The element is found again by model offset at undo time rather than kept as a
			// reference.
			mOffset = elem.getModelOffset();
			mAttrValues = oldAttributes;
			mTagText = oldTagText;
		}
		private void undo_redo()
		{
			DocumentElement elem = DocumentUtil.offsetToElement(mDocument, mOffset);
			// With no DefaultElem at that offset, nothing changes and the stored values stay.
			if (!(elem instanceof DefaultElem)) return;
			DefaultElem de = (DefaultElem)elem;
			Map attrValues = de.getAttributeValues();
			String tagText = de.getText();
			
			try
			{
				mIsUndoing = true;
				de.setAttributeValues(mAttrValues, false, mTagText);
			}
			finally
			{
				mIsUndoing = false;
			}
			
			// The values read before the change are kept, so undo and redo share this method.
			mAttrValues = attrValues; mTagText = tagText;
		}
		public void undo() throws CannotUndoException
		{
			super.undo();
			undo_redo();
		}
		public void redo() throws CannotUndoException
		{
			super.redo();
			undo_redo();
		}
	}
	
// NonUndoableEdit ----------------------------------------------------------------------------------------------
	private static class NonUndoableEdit extends AbstractUndoableEdit
	{
		public NonUndoableEdit()
		{
		}
		public boolean canUndo()
		{
			return false;
		}
		public boolean canRedo()
		{
			return false;
		}
	}
	
// MultipleUndoableEdit -----------------------------------------------------------------------------------------
	private static class MultipleUndoableEdit extends AbstractUndoableEdit
	{
		private List mEdits;
		private boolean mStopped;
		
		public MultipleUndoableEdit()
		{
			mEdits = new ArrayList();
		}
		
		public void stopAccepting()
		{
			mStopped = true;
		}
		
		/**
		 * Takes every edit until stopAccepting; after that, false leaves later edits to the
		 * caller.
		 */
		public boolean addEdit(UndoableEdit anEdit)
		{
			if (mStopped) return false;
			mEdits.add(anEdit);
			return true;
		}
		public boolean canUndo()
		{
			// An empty group can be neither undone nor redone.
			return !mEdits.isEmpty();
		}
		public boolean canRedo()
		{
			return !mEdits.isEmpty();
		}
		public void undo() throws CannotUndoException
		{
			super.undo();
			// Undone last to first, so each edit sees the document as it was right after it ran;
			// redo replays first to last.
			for (int i = mEdits.size() -1; i >= 0; i--)
			{
				UndoableEdit ue = (UndoableEdit)mEdits.get(i);
				ue.undo();
			}
		}
		public void redo() throws CannotUndoException
		{
			super.redo();
			for (int i = 0; i < mEdits.size(); i++)
			{
				UndoableEdit ue = (UndoableEdit)mEdits.get(i);
				ue.redo();
			}
		}
	}
}
