package com.m7.wide.doceditor;

import com.m7.core.PluginAwareClassFinder;
import com.m7.util.UrlUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.resources.ResourceKeys;
import com.m7.wide.mldoc.CharacterContent;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentListener;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RangePool;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.RootChangedEvent;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Base class for panes that display & edit the source text of
 * a specific document
 */
public abstract class SourcePane
	extends
		AbstractPane
	implements
		DocumentListener
{

	// <Utility stuff>
	// ---------------------------------------------------------

	public SourcePane(Document doc)
	{
		super(doc);
	}

	/**
	 * Runs after construction, so the subclass is fully built before setSourceText is called. The
	 * source is loaded before the pane starts listening. The recorded modification count lets
	 * setHidden(false) skip a reload when nothing changed.
	 */
	private void init()
	{
		syncSource();
		mDocument.addDocumentListener(this);
		mIsDocumentOutOfSync = false;
		mDocModCount = mDocument.getModifCount();
	}

	/**
	 * Sets the source text in the pane to be the document's
	 * source text.
	 * @return the CharacterContent object produced as a result of
	 * pulling the source text from the document
	 */
	public CharacterContent syncSource()
	{
		// Makes sourceChanged ignore the edits this pane pushes into itself. It is reset in
		// finally so a failure cannot leave user edits ignored.
		mIsSynchingSource = true;
		try
		{
			CharacterContent cc = DocumentUtil.getDocSourceText(mDocument);
			setSourceText(cc.toString());
			return cc;
		}
		finally
		{
			mIsSynchingSource = false;
		}
	}

	/**
	* Updates a part of the source. This method should be called when one only has
	* to modify a part of the source. This behavior can come in handy to
	* maintain informations like the selections and the tag highlighting in source view
	* (the coordinates of the selections and the coordinates of the tag
	* highlighting rely on the character offsets in the source).
	**/
	private void syncSourceRange(Range range, String text)
	{
		mIsSynchingSource = true;
		try
		{
			replaceSource(range, text);
		}
		finally
		{
			mIsSynchingSource = false;
		}
	}

	/**
	* Updates a part of the source (the range of the tag). See syncSourceRange.
	**/
	private void syncSourceTag(DocumentElement elem, String oldTagText)
	{

		int elemOffset = elem.getModelOffset();
		String newTagText = mDocument.getText(elemOffset, elem.getModelLength());
		// Uses the old tag length because the source still holds the old tag text. The range
		// serves as both input and output of the conversion, and is returned to the pool
		// afterwards.
		Range range = RangePool.borrow(elemOffset, oldTagText.length());
		syncSourceRange(DocumentUtil.docToSourceRange(mDocument, range, range), newTagText);
		RangePool.free(range);
	}

	private void fireSelEvent(Range range, boolean caretAtEnd)
	{
		// Source offsets cannot be mapped to the document while edits are unsynced, so no
		// selection event is sent then.
		if (isDocumentOutOfSync() || getSelectionListeners().isEmpty())
			return;

		SelectionEvent e = new SelectionEvent(this);
		e.setRange(range);
		e.setCaretAtRangeEnd(caretAtEnd);
		fireSelectionEvent(e);
	}

	/**
	 * Creates & returns an appropriate SourcePane implementation for
	 * the specified document. The created SourcePane has all its
	 * listeners setup properly.
	 * @param doc the document for which source pane is sought
	 * @return the create source pane object
	 */
	public static SourcePane createSourcePane(Document doc)
	{
		String prefKey =
			PreferenceManager.getHostIdePrefKey(
				"editor.source.paneClass");
		String className =
			WideEnv.getEnv().getPreferenceManager().getString(prefKey);
		assert className != null;

		// Any failure, including a class that is not a SourcePane or lacks a public (Document)
		// constructor, is logged and yields null.
		try
		{
			Class paneClass = PluginAwareClassFinder.getClass(className);
			Class [] paramTypes = new Class[] {Document.class};
			Constructor constructor = paneClass.getConstructor(paramTypes);
			SourcePane pane = (SourcePane)constructor.newInstance(new Object[] {doc});
			pane.init();
			return pane;
		}
		catch (Throwable e)
		{
			LogMgr.getUnhandledExceptionLogger().error(
				"could not create source pane:",
				e);
		}
		return null;
	}


	// </Utility stuff>

	//----------------------------------------------------------


	protected boolean needsValidation()
	{
		// Computed once and cached, so later include or exclude changes are not seen.
		if (!mIsValidateComputed)
		{
			mValidate = !isIncluded() && !isExcluded();
			mIsValidateComputed = true;
		}
		return mValidate;
	}

	// included
	private boolean isIncluded()
	{
		Document document = getDocument();

		if (document.getMetaData().isHtml())
		{
			IArtifactRetriever rt =
				document.getWebApp().getProject().getArtifactRetriever();
			return (rt != null && rt.isIncludedDocument(document));
		}
		else
		{
			return false;
		}
	}

	// excluded
	private boolean isExcluded()
	{
		Document document = getDocument();

		if (document.getMetaData().isHtml())
		{
			WebApp app = document.getWebApp();
			WebProject prj = app.getProject();
			File docFile = UrlUtil.getUrlFile(document.getDocumentUrl());
			return prj.isExcludedFile(docFile);
		}
		else
		{
			return false;
		}
	}


	// <Overrides>
	// ---------------------------------------------------------

	/**
	 * Provides a default implementation. Derived classes can override
	 * to provide a more efficient implementation
	 */
	protected void sourceChanged(Range srcRange, String newText)
	{
		if (mIsSynchingSource)
			return;

		DocEditor editor = getEditor();
		if (editor == null)
			return;

		// Actions are updated only on the first switch to out-of-sync. The editor is marked dirty
		// on every edit.
		if (!mIsDocumentOutOfSync)
		{
			mIsDocumentOutOfSync = true;

			editor.updateActions();
		}

		editor.makeDirty(true);
	}

	protected void sourceSelectionChanged(Range srcRange, boolean isCaretAtEnd)
	{
		// The pooled range is only valid until freed, so selection listeners must copy it.
		Range docRange = RangePool.borrow();
		DocumentUtil.sourceToDocRange(mDocument, srcRange, docRange);
		fireSelEvent(docRange, isCaretAtEnd);
		RangePool.free(docRange);

		DocEditor editor = getEditor();
		if (editor != null && editor.getActivePane().getFocusedPane() == this)
		{
			editor.updateActions();
		}
	}

	protected void sourceFocusGained()
	{
		fireFocusEvent(new PaneFocusEvent(this), true);
		inFocus = true;
	}

	protected void sourceFocusLost()
	{
		// The document is synced before the focus-lost event, so listeners see the edited text.
		syncDocument();
		fireFocusEvent(new PaneFocusEvent(this), false);
		inFocus = false;
	}

	// </Overrides>

	public abstract void setSourceText(String text);
	public abstract String getSourceText();
	public abstract void replaceSource(Range range, String newText);

	public abstract Object getRootComponent();

	public String getTitle()
	{
		return CoreResourceUtil.getInstance().getMessage(
			ResourceKeys.baseName(),
			"sourceViewTitle");
	}


	public abstract void refreshErrorMarkers();

	protected abstract Range getSourceSelectionRange();

	protected abstract void setSourceSelectionRange(
		Range srcRange,
		boolean isCaretAtRangeEnd);

	public boolean isDocumentOutOfSync()
	{
		return mIsDocumentOutOfSync;
	}

	public abstract boolean isCaretAtSelectionEnd();

	/**
	 * Repeats while setText or refreshErrorMarkers marks the source out of sync again. Listeners
	 * are detached once and restored only after a pass with no new edits.
	 */
	public synchronized void syncDocument()
	{
		DocumentListener [] savedListeners = null;
		while (mIsDocumentOutOfSync)
		{
			mIsDocumentOutOfSync = false;

			if (savedListeners == null)
				savedListeners = disableDocListeners();

			// Listeners are detached here, so they get one RootChangedEvent afterwards instead of
			// per-change events.
			mDocument.setText(getSourceText());

			if (mIsDocumentOutOfSync)
				continue;

			if (needsValidation())
			{
				refreshErrorMarkers();

				if (mIsDocumentOutOfSync)
					continue;
			}

			docSynchronized(savedListeners);
			savedListeners = null;
		}
	}

	private DocumentListener [] disableDocListeners()
	{
		DocumentListener [] listeners = mDocument.getDocumentListeners();
		for (int i = 0; i < listeners.length; i++)
		{
			mDocument.removeDocumentListener(listeners[i]);
		}
		return listeners;
	}

	private void docSynchronized(final DocumentListener [] listeners)
	{
		// Off the event dispatch thread the restore is deferred, so listeners stay detached after
		// syncDocument returns.
		if (SwingUtilities.isEventDispatchThread())
		{
			docSynchronizedOnlyOnUIThread(listeners);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					docSynchronizedOnlyOnUIThread(listeners);
				}
			});
		}
	}

	private void docSynchronizedOnlyOnUIThread(DocumentListener [] listeners)
	{
		for (int i = 0; i < listeners.length; i++)
		{
			DocumentListener listener = listeners[i];
			mDocument.addDocumentListener(listener);

			// SourceView already has document synchronized even before
			// re-adding itself as listener, don't send it duplicate
			if (listener != this)
			{
				listener.documentRootChanged(
					new RootChangedEvent(mDocument, true));
			}
		}

		fireSelEvent(getSelectionRange(), isCaretAtSelectionEnd());
	}

	public abstract void setAutoScrolls(boolean scrolls);
	public abstract void selectAll();

	/**
	* get the range currently selected in the corresponding source view.
	**/
	public final Range getSelectionRange()
	{
		Range srcRange = getSourceSelectionRange();
		// A new Range, not a pooled one, because the caller keeps the result.
		Range docRange = new Range();
		return DocumentUtil.sourceToDocRange(mDocument, srcRange, docRange);
	}

	public final void setSelectionRange(
		Range range,
		boolean isCaretAtRangeEnd)
	{
		// Freed right after the call, so setSourceSelectionRange must not keep the range.
		Range srcRange = RangePool.borrow();
		setSourceSelectionRange(
			DocumentUtil.docToSourceRange(mDocument, range, srcRange),
			isCaretAtRangeEnd);
		RangePool.free(srcRange);
	}

	public abstract void revealSelection();

	/**
	 * When hidden, edits are flushed and listening stops. When shown again, the source is reloaded
	 * only if the document changed in between.
	 */
	public void setHidden(boolean isHidden)
	{
		super.setHidden(isHidden);
		if (isHidden)
		{
			syncDocument();
			mDocModCount = mDocument.getModifCount();
			mDocument.removeDocumentListener(this);
		}
		else
		{
			if (mDocModCount != mDocument.getModifCount())
			{
				syncSource();
			}

			mDocument.addDocumentListener(this);
			mIsDocumentOutOfSync = false;
			mDocModCount = mDocument.getModifCount();
		}
	}


	// <DocumentListener implementation>
	// ---------------------------------------------------------


	public void documentReplace(ReplaceEvent event)
	{
		// The PRE_REPLACE types borrow mSourceReplaceDelta, and the POST_REPLACE types use and free it. Each PRE_REPLACE
		// event must therefore be followed by a POST_REPLACE one. Example: document (10, 4) maps to source (25,
		// 6), giving a delta of (15, 2). A later event range (10, 7) then becomes source (25, 9).
		int eventType = event.getType();
		switch (eventType)
		{
			case ReplaceEvent.PRE_REPLACE_ELEMENTS:
			case ReplaceEvent.PRE_REPLACE_TEXT:
			{
				// remember the offset between document and source coordinates
				Range eventRange = event.getRange();
				mSourceReplaceDelta = RangePool.borrow();
				DocumentUtil.docToSourceRange(mDocument, eventRange, mSourceReplaceDelta);
				mSourceReplaceDelta.mOffset -= eventRange.mOffset;
				mSourceReplaceDelta.mLength -= eventRange.mLength;
				break;
			}

			case ReplaceEvent.POST_REPLACE_ELEMENTS:
			case ReplaceEvent.POST_REPLACE_TEXT:
			{
				// Autoscroll stays off while text and selection change, and comes back on only
				// after the selection is revealed.
				setAutoScrolls(false);

				Range srcRange = RangePool.borrow(event.getRange());
				srcRange.mOffset += mSourceReplaceDelta.mOffset;
				srcRange.mLength += mSourceReplaceDelta.mLength;
				syncSourceRange(srcRange, event.getText());

				Range selRange =
					RangePool.borrow(
						event.getSelectionOffset(),
						event.getSelectionLen());
				setSelectionRange(selRange);
				revealSelection();

				setAutoScrolls(true);
				RangePool.free(selRange);
				RangePool.free(srcRange);
				RangePool.free(mSourceReplaceDelta);
				break;
			}
		}
	}

	public void elementAttributesModified(
		DocumentElement elem,
		Map oldAttributes,
		String oldTagText)
	{
		// Attribute edits are expected only while the source matches the document.
		assert !isDocumentOutOfSync();
		syncSourceTag(elem, oldTagText);
	}

	public void documentRootChanged(RootChangedEvent event)
	{
		if (!event.isSourceChanged())
			return;

		Range replaceRange = event.getReplaceSourceRange();
		if (replaceRange == null)
		{
			Range selRange = getSourceSelectionRange();
			CharacterContent newSrc = syncSource();

			int maxOffset = newSrc.length();
			// For example, with a new length of 100, offset 90 and length 10 end at 100, which
			// counts as past. An end exactly at the length also collapses.
			if (selRange.mOffset >= maxOffset ||
				 selRange.mOffset + selRange.mLength >= maxOffset)
			{
				// selection reaches past the new source: collapse it to the end
				selRange = new Range(maxOffset, false);
			}

			setSourceSelectionRange(selRange, true);
		}
		else
		{
			// A partial replace keeps selection and highlight offsets outside the range intact.
			syncSourceRange(replaceRange, event.getReplaceSourceText());
		}
	}

	public void documentPropertyChanged(String property)
	{
	}
	// </DocumentListener implementation>

	private int mDocModCount = -1;
	/**
	 * Only meaningful between a type 1/3 event and the following 2/4 event.
	 */
	private Range mSourceReplaceDelta;
	private boolean mIsDocumentOutOfSync = false;
	private boolean mIsSynchingSource;
	private boolean mValidate;
	private boolean mIsValidateComputed;
	protected boolean inFocus;
}
