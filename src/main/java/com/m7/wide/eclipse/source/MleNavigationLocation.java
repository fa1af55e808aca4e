/*
 * Records a place in a DynamicMultiPageEditor's text editor for the workbench navigation history.
 * The selection is held as a Position registered under a dedicated category on the document, so
 * the shared updater shifts it as the text is edited. A copy is kept in mSavedPosition only while
 * the editor is not dirty, and only that copy is written to a memento. restoreState and update
 * find the editor again through the page and the stored editor input. restoreLocation selects the
 * tracked range, and mergeInto folds this location into a current location of the same class.
 */
package com.m7.wide.eclipse.source;

import com.m7.util.UrlUtil;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.jstudio.EditorInputUtil;

import java.net.URL;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Eclipse navigation location for documents shown in the text editor of a DynamicMultiPageEditor.
 * The selection is tracked as a position on the document, and the editor is looked up again
 * from the editor input when the location is restored or updated.
 */

public class MleNavigationLocation implements INavigationLocation {

	private static final String  DELETED = "deleted";
	private static final String  NOT_DELETED = "not_deleted";
	 /**
	  * A single category name and one updater are shared by all instances; the updater adjusts
	  * every position in this category when its document changes.
	  */
	 private static final  String  CATEGORY = "__jspnavigation_" + MleNavigationLocation.class.hashCode();
	 private static  IPositionUpdater mPositionUpdater = new DefaultPositionUpdater(CATEGORY);
	
	private  Position  mPosition;
	private  IDocument  mDocument;
	/**
	 * Snapshot taken only while the editor is clean. saveState persists only this snapshot, so a
	 * location recorded in a dirty editor is not saved.
	 */
	private  Position  mSavedPosition;
	EclipseTextEditor  mEditor;
	IEditorInput mInput;
	private IWorkbenchPage mPage;
	
	/**
	 * With initialize false the location starts without a position and receives one from
	 * restoreState.
	 */
	MleNavigationLocation(EclipseTextEditor  editor,boolean initialize)
	{
		mEditor = editor;
		mDocument = editor.getDocument();
        mPage = mEditor.getSite().getPage();
        mInput = mEditor.mSourcePane.getMainEditorPart().getEditorInput();
		
		if (initialize)
		{
			ISelection  s = mEditor.getSelectionProvider().getSelection();
			
			// There are times where the editor doesn't have a valid selection. Such selections
			// are simply rejected for INavigationLocation status.
			
			if (s == null || s.isEmpty())
				return;
            
			ITextSelection  selection = (ITextSelection)s;
			
            // An empty selection at offset 0 is treated as no selection, so no position is
            // recorded.
            if ((selection.getOffset() == 0) && (selection.getLength() == 0))
                return;
            
			Position position = new Position(selection.getOffset(),selection.getLength());
			
			// If registration fails, mPosition stays null and the location behaves as empty.
			if (installOnDocument(mDocument,position))
			{
				mPosition = position;
				if (!mEditor.mSourcePane.getMainEditorPart().isDirty())
                {
					// A separate copy is stored so that later edits, which shift mPosition, do not
					// change the saved values.
					mSavedPosition = new Position(mPosition.offset,mPosition.length);
                }
			}
		}
	}
	
	public void  dispose()
	{
        releaseState();
	}
	
	public void  releaseState()
	{
		// The position is unregistered while mDocument is still set; the uninstall step returns
		// false when either value is null.
		uninstallFromDocument(mDocument,mPosition);
		mDocument = null;
		mPosition = null;
		mSavedPosition = null;
	}
	
	
	public void  saveState(IMemento memento)
	{
		// Nothing is written when there is no clean snapshot, so restoreState finds no offset and
		// leaves the position null.
		if (mSavedPosition != null)
		{
			memento.putInteger("offset",mSavedPosition.offset);
			memento.putInteger("length",mSavedPosition.length);
			memento.putString("info",mSavedPosition.isDeleted ? DELETED : NOT_DELETED);
		}
	}
	protected  IEditorPart  getEditorPart()
	{
		if (mInput == null)
		{
			return  null;
		}
		// The editor is found by its input, so a closed editor yields null.
		return mPage.findEditor(mInput);
	}
	
	public void  restoreState(IMemento  memento)
	{
		IEditorPart  part = getEditorPart();
		
		if (!(part instanceof DynamicMultiPageEditor))
        {            
			return;
        }
		mEditor = ((DynamicMultiPageEditor)part).getTextEditor();
		if (mEditor == null)
        {            
			return;
        }
		mDocument = mEditor.getDocument();
		Integer offset = memento.getInteger("offset"),
		length =  memento.getInteger("length");
		String info = memento.getString("info");
		
		if (offset != null && length != null)
		{
			Position position = new Position(offset.intValue(),length.intValue());
			if (info != null)
			{
				// Restores the deleted flag from "info"; when info is absent, Position's default
				// is kept.
				position.isDeleted = DELETED.equals(info);
			}
			if (installOnDocument(mDocument,position))
			{
				mPosition = position;
				if (mEditor.mSourcePane != null && mEditor.mSourcePane.getMainEditorPart() != null
                    && !mEditor.mSourcePane.getMainEditorPart().isDirty())
				{
					mSavedPosition = new Position(mPosition.offset,mPosition.length);
				}
			}
		}
	}
	
	public void  restoreLocation()
	{
		// A missing or deleted position leaves nothing to select.
		if (mPosition == null || mPosition.isDeleted)
		{
			return;
		}
		mEditor.selectAndReveal(mPosition.offset,mPosition.length,false);
	}
	
	
	public  boolean  mergeInto(INavigationLocation  currentLocation)
	{
		if (currentLocation == null)
		{
			return  false;
		}
		
		if (getClass() != currentLocation.getClass())
		{
			return  false;
		}

		// This location has no live position, so there is nothing to merge.
		if (mPosition == null || mPosition.isDeleted)
		{
			return  true;
		}
		
		MleNavigationLocation  s = (MleNavigationLocation)currentLocation;
		// When the current location is empty, this position is removed from the document's
		// category, and its document, position and snapshot are handed to the current location.
		if (s.mPosition == null || s.mPosition.isDeleted)
		{
			 uninstallFromDocument(mDocument,mPosition);
			 s.mDocument = mDocument;
			 s.mPosition = mPosition;
			 s.mSavedPosition = mSavedPosition;
			 return  true;
		}
		// On the same document, overlapping or touching ranges merge by giving the current
		// location this range. For example, current offset 10 and length 5 touches this offset 15
		// and length 3, because 10+5 is 15, so current becomes offset 15, length 3.
		if (s.mDocument == mDocument 
			&& (s.mPosition.overlapsWith(mPosition.offset,mPosition.length)
				|| mPosition.offset + mPosition.length == s.mPosition.offset
				|| s.mPosition.offset + s.mPosition.length == mPosition.offset))
		{
			s.mPosition.offset = mPosition.offset;
			s.mPosition.length = mPosition.length;
			return  true;
		}
		
		return  false;
	}
	
	
	public Object getInput() {
		return mInput;
	}
	
	public String getText() 
	{  
		// The label is the file name of the input's URL, or an empty string when no URL is
		// available.
		URL url = EditorInputUtil.getEditorInputUrl(mInput); 
		 if (url != null)
			 return UrlUtil.getUrlFileName(url);
		 return "";
	}
	
	public void setInput(Object input) {
		mInput = (IEditorInput) input;
	}

	
	public void  update() 
	{
		IEditorPart  part = getEditorPart();
		
		if (part instanceof DynamicMultiPageEditor)
        {            
			mEditor = ((DynamicMultiPageEditor)part).getTextEditor();
        }

		// The selection is re-read only when it no longer matches the tracked range.
		// equalsLocationOf returns true for a null position, so an empty location is never updated
		// here.
		if (!equalsLocationOf(mEditor) && mEditor.getSelectionProvider() != null)
		{
			ISelection  s = mEditor.getSelectionProvider().getSelection();
			
			if (s == null || s.isEmpty())
				return;
			ITextSelection  selection = (ITextSelection)s;
            
            if ((selection.getOffset() == 0) && (selection.getLength() == 0))
                return;
			// The registered Position is changed in place so it stays in the category and keeps
			// being updated.
			mPosition.offset = selection.getOffset();
			mPosition.length =selection.getLength();
			mPosition.isDeleted = false;
			if (!part.isDirty())
            {
				mSavedPosition = new Position(mPosition.offset,mPosition.length);
            }
		}
	}
		
	/**
	 * A match requires an equal offset and length, and selected text equal to the document's text
	 * at that position. A deleted position never matches.
	 */
	private boolean  equalsLocationOf(ITextEditor  part)
	{
		if (mPosition == null)
		{
			return  true;
		}
		if (mPosition.isDeleted)
		{
			return  false; 
		}
		
		ISelectionProvider provider = part.getSite().getSelectionProvider();
		ISelection  selection = provider.getSelection();
		
		if (!(selection instanceof ITextSelection))
		{
			return  false;
		}
		
		ITextSelection  textSelection = (ITextSelection)selection;
		
		if (textSelection.getOffset() != mPosition.offset || textSelection.getLength() != mPosition.length)
		{
			return  false;
		}
		String  text = textSelection.getText();
		
		if (text == null)
		{
			return  false;
		}
		
		try
		{
			// A BadLocationException, raised when the range runs past the document end, counts as
			// no match.
			return  text.equals(mDocument.get(mPosition.offset,mPosition.length));
		}
		catch (BadLocationException ble){}
		return  false;
	}
	
	
	private boolean  installOnDocument(IDocument  document,Position  position)
	{
		if (document == null || position == null)
		{
			return  false;
		}
		
		// The category and the updater are added together the first time a document receives a
		// position from this class.
		if (!document.containsPositionCategory(CATEGORY))
		{
			document.addPositionCategory(CATEGORY);
			document.addPositionUpdater(mPositionUpdater);
		}
		try
		{
			document.addPosition(CATEGORY,position);
			return  true;
		}
		catch (BadLocationException ble)
		{
		}
		catch (BadPositionCategoryException bpce)
		{
		}

		return  false;
	}
	
	
	private boolean  uninstallFromDocument(IDocument  document,Position  position)
	{
		if (document == null || position == null)
		{
			return  false;
		}
		
		try
		{
			document.removePosition(CATEGORY,position);
			
			// Once the last position in the category is removed, the category and the updater are
			// removed together, matching installOnDocument.
			Position  []  category = document.getPositions(CATEGORY);
			if (category == null || category.length == 0)
			{
				document.removePositionCategory(CATEGORY);
				document.removePositionUpdater(mPositionUpdater);
			}
				
			return  true;
		}
		catch (BadPositionCategoryException  bpce) {}
		return  false;
	}
}
