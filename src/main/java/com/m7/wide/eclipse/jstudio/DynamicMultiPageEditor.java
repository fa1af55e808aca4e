/*
 * Hosts a document editor inside an Eclipse multi-page editor, or, when the file yields no
 * Document, another editor in its place. init runs initDocument, which finds the file's project
 * and web app and, through loadDocument, may create mSourceDocument. createPages then takes one of
 * two modes: with a Document it builds a DocEditor and one PaneEditorPart page per pane. Without
 * one it creates mWTPEditor (an Ant, XML multi-page or structured text editor), and most public
 * methods then forward to it. In pane mode a single EclipseTextEditor's document provider does
 * saving, save-as and revert. mModificationStamp and mStopCheckModif drive the reload question
 * asked on activation.
 */
package com.m7.wide.eclipse.jstudio;

import com.bea.workshop.common.ui.dialogs.DialogService;
import com.bea.workshop.common.util.logging.LoggingService;
import com.m7.util.FileUtil;
import com.m7.util.OSUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.HostEditor;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorFactory;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.SourceEditor;
import com.m7.wide.doceditor.SourcePane;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.eclipse.jstudio.outline.OutlineViewContainer;
import com.m7.wide.eclipse.jstudio.tags.PropertySheetViewContainer;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.eclipse.source.AdaptedStructuredTextEditor;
import com.m7.wide.eclipse.source.AdaptedXMLMultiPageEditorPart;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RangePool;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.awt.Panel;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.SwingUtilities;

import org.eclipse.ant.internal.core.contentDescriber.AntBuildfileContentDescriber;
import org.eclipse.ant.internal.ui.editor.AntEditor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.INavigationLocationProvider;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.editors.text.IStorageDocumentProvider;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.part.MultiPageEditorSite;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.IStatusField;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension;
import org.eclipse.ui.texteditor.ITextEditorExtension2;
import org.eclipse.ui.texteditor.ITextEditorExtension3;
import org.eclipse.ui.texteditor.MarkerUtilities;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

/**
 * Multi-page editor that shows one page per pane of the document editor, or
 * delegates to a WTP editor when the file has no document editor.
 */
public class DynamicMultiPageEditor extends MultiPageEditorPart implements IPropertyListener,
		IContributedContentsView, INavigationLocationProvider,
		ITextEditorExtension, ITextEditorExtension2, ITextEditorExtension3,
		ISaveablePart {
   
    public static final String JSP_EDITOR_ID = "com.m7.wide.eclipse.jstudio.DocEditor.jsp";
    
	Panel[] mSwingViewContainerList;
	Composite[] mSWTContainerList;
	/**
	 * Dirty state reported by isDirty in pane mode; the pages are not asked. makeDirty changes it,
	 * and a successful save or save-as clears it.
	 */
	boolean mIsDirty = false; // dirty flag
	DocEditor mDocEditor; // the document editor
	/**
	 * The source pane's text editor, handed in by initEclipseSourceEditor. Its document provider
	 * writes, reverts and locates markers, so those paths need it set.
	 */
	private EclipseTextEditor mTextEditor;
    /**
     * Set only by createPages when there is no source document. While it is non-null, most methods
     * forward to it instead of using the pane path.
     */
    private IEditorPart mWTPEditor;
	private Document mSourceDocument; // source document
	OutlineViewContainer mOutlineViewContainer;
	PropertySheetViewContainer mPropertySheetViewContainer;
	/**
	 * File's last-modified time after the last save or reload. -1 means not recorded yet, so the
	 * next check takes the file's current time as the baseline instead of reporting a change.
	 */
	private long mModificationStamp = -1;
	/**
	 * Set when the user declines a reload, which stops further questions. A successful save or
	 * save-as clears it again.
	 */
	private boolean mStopCheckModif = false;
	/**
	 * Part and shell listener. init adds it only when there is a source document; saves stop it
	 * and resume it afterwards.
	 */
	private EditorActivationListener mActivationListener = new EditorActivationListener(this);
	/**
	 * Web app found by initDocument. initDocument calls loadDocument only when it is non-null.
	 */
	private WebApp mWebApp;
	/**
	 * Host passed to the DocEditor that createPages builds; dispose clears it.
	 */
	private HostEditor mHostEditor = new DynamicMultiPageHostEditor(this);



	public Document getDocument() { // get the source document
		return mSourceDocument;
	}

	public DocEditor getEditor() { // get the document editor
		return mDocEditor;
	}

	public HostEditor getHostEditor() { // get the host editor
		return mHostEditor;
	}

	/**
	 * Returns null when there is no DocEditor or no pane is active (index -1).
	 */
	public EditorPane getPane() { // get the active pane
		if (mDocEditor == null || mDocEditor.getActivePaneIndex() == -1)
			return null;

		return mDocEditor.getActivePane();
	}
    
    public void createPages()
    {
        // A null Document, from any init path that loaded none, selects delegate mode. The pane
        // code below is then never reached.
        if(mSourceDocument == null)
        {
            mWTPEditor = createWTPEditor();
            
            try
            {
                // addPage inits a text editor on its own page site
                if (mWTPEditor instanceof ITextEditor)
                {
                    // A text-editor delegate becomes an ordinary nested page with this editor's
                    // input, and its selection provider becomes the site's.
                    addPage(mWTPEditor, getEditorInput());
                    getSite().setSelectionProvider(
                        ((ITextEditor) mWTPEditor).getSelectionProvider());
                }
                else if (mWTPEditor instanceof XMLMultiPageEditorPart)
                {
                    // The XML editor is not added as a page. It is initialised on this editor's
                    // own site, and its non-public createPages is invoked by reflection. It builds
                    // its pages into the container that createWTPEditor set on it.
                    mWTPEditor.init(getEditorSite(), getEditorInput());
                    try
                    {
                        Method m = 
                            XMLMultiPageEditorPart.class.getDeclaredMethod(
                                                            "createPages");
                        m.setAccessible(true);
                        m.invoke(mWTPEditor);
                        
                        //Now setup the listener.
                        for(int i=0; i < this.getPageCount(); i ++)
                        {
                            //Get the nested editor and add listener.
                            IEditorPart part = this.getEditor(i);
                            if(part != null)
                            {
                                // Each nested page's property events are routed to this editor's
                                // handlePropertyChange, which treats PROP_DIRTY specially for the
                                // XML delegate.
                                part.addPropertyListener(
                                    new IPropertyListener() {
                                        public void propertyChanged(
                                            Object source, int propertyId)
                                        {
                                            DynamicMultiPageEditor.this
                                                .handlePropertyChange(
                                                    propertyId);
                                        }
                                    });
                            }
                        }
                    }
                    catch(Throwable t)
                    {
                        // Any reflective failure is logged, and the editor keeps whatever pages
                        // were already created.
                        LogMgr.getUnhandledExceptionLogger().error(
                                            "WTPEditor.createPages", t);
                    }
                }
            }
            catch (PartInitException e)
            {
                LogMgr.getUnhandledExceptionLogger().error(
                                "DynamicMultiPageEditor.createPages",e);
            }
            return;
        }
        
		// EditorFactory chooses the DocEditor for the Document. A null result leaves the editor
		// with no pages and no support views.
		mDocEditor = EditorFactory.createDocEditor(mSourceDocument,
				mHostEditor);
		if (mDocEditor == null)
			return;

		int nPages = mDocEditor.countPanes();
		for (int i = 0; i < nPages; i++) {
			assert mDocEditor.getPane(i) != null;

			// Source panes learn their enclosing part in a pass that finishes before any page is
			// added.
			if (mDocEditor.getPane(i) instanceof EclipseSourcePane)
				((EclipseSourcePane) mDocEditor.getPane(i))
						.setMainEditorPart(this);
		}

		for (int i = 0; i < nPages; i++) { // create editor part for the pane
			// One page per pane, each with an input wrapping the same Document, so page i is pane
			// i. docViewChanged relies on this when it casts getEditor(i).
			PaneEditorPart paneEditor = new PaneEditorPart(this, mDocEditor, i);
            int index;
            try
            {
                index = addPage(paneEditor,
                        EditorInputUtil.newEditorInput(getEditorInput(),
                                mSourceDocument));
            }
            catch (PartInitException e1)
            {
                LogMgr.getUnhandledExceptionLogger().error(
                                "DynamicMultiPageEditor.createPages 2", e1);
                // A failed page ends createPages early, without support views or an activated
                // default page.
                return;
            }
			
			// Tabs get titles only when there are several panes. A single pane, or a null title,
			// gives an empty tab text.
			String title = (nPages != 1) ? mDocEditor.getPane(i).getTitle() : null;
			setPageText(index, title == null ? "" : title);
		}

		// Support views exist before the first page change. The explicit pageChange with byUser
		// false then activates the default pane as if chosen by the program.
		int newPageIndex = mDocEditor.getDefaultPaneIndex();
		initSupportViews(mDocEditor);
		setActivePage(newPageIndex);
		pageChange(newPageIndex, false);
	}

    /**
     * Picks the delegate by file name. A .xml or .tld file whose content is an Ant build file gets
     * the Ant editor, and any other .xml or .tld file gets the XML multi-page editor. All other
     * names get a structured text editor. For example, page.html gives a structured text editor,
     * and web.tld with non-Ant content gives the XML editor.
     */
    private IEditorPart createWTPEditor()
    {
        IEditorInput input = getEditorInput();
        if (input.getName().endsWith(".xml")
            || input.getName().endsWith(".tld"))
        {
            if(isAntXml(getEditorInput()))
                return getAntEditor();
            else
            {
                AdaptedXMLMultiPageEditorPart part =
                    new AdaptedXMLMultiPageEditorPart();
                // The XML editor hands its configuration on to its pages.
                part.setInitializationData(getConfigurationElement(), null, null);
                try
                {
                    // The nested editor's private container field is set by reflection to this
                    // editor's page container, so its createPages adds pages here.
                    Field f = 
                        MultiPageEditorPart.class.getDeclaredField("container");
                    f.setAccessible(true);
                    f.set(part, getContainer());
                    return part;
                }
                catch(Throwable e)
                {
                    LogMgr.getUnhandledExceptionLogger().error(
                        "createWTPEditor", e);
                }
            }
        }

        // Reached for names other than .xml/.tld, and when the reflective setup above fails.
        return new AdaptedStructuredTextEditor();
    }
    
	/**
	 * Replaces any earlier source editor, moving this editor's property listener from the old one
	 * to the new one. The new one is initialised on a nested site with an input wrapping the
	 * shared Document. propertyChanged later reacts to its PROP_INPUT events.
	 */
	public void initEclipseSourceEditor(EclipseTextEditor textEditor)
			throws PartInitException {
		if (mTextEditor != null)
			mTextEditor.removePropertyListener(this);
		mTextEditor = textEditor;
		IEditorSite site = createSite(textEditor);
		textEditor.init(site, EditorInputUtil.newEditorInput(
				getEditorInput(), mSourceDocument));
		textEditor.addPropertyListener(this);
	}

	/**
	 * The nested site reports the outer editor's action bar contributor, so a nested editor's
	 * actions go through the contributor of this part.
	 */
	protected IEditorSite createSite(IEditorPart editor) {
		return new MultiPageEditorSite(this, editor){

			public IEditorActionBarContributor getActionBarContributor() {
				return getMultiPageEditor().getEditorSite()
						.getActionBarContributor();
			}
			
		};
	}

	/**
	 * The outline and property sheet containers that getAdapter hands out in pane mode.
	 */
	private void initSupportViews(DocEditor docEditor) {
		mOutlineViewContainer = new OutlineViewContainer(docEditor);
		mPropertySheetViewContainer = new PropertySheetViewContainer(docEditor);
	}

	/**
	 * Deactivates the pane part at the DocEditor's current active index, if there is one (-1 on
	 * the first activation), then activates the part at the new index. Every page in this mode is
	 * a PaneEditorPart, so the casts hold.
	 */
	private void docViewChanged(int newViewIndex, boolean byUser) { // doc editor
																			// change
		/*
		 * deactivate the current view
		 */
		int old = mDocEditor.getActivePaneIndex();
		if (old >= 0) {
			PaneEditorPart oldPart = (PaneEditorPart) getEditor(old);
			oldPart.deactivate();
		}

		PaneEditorPart newPart = (PaneEditorPart) getEditor(newViewIndex);
		newPart.activate(byUser);
	}

	/**
	 * An unchanged value returns at once, so repeated calls fire nothing. Otherwise the flag
	 * changes now, and PROP_DIRTY is fired later on the display thread through asyncExec.
	 */
	void makeDirty(boolean dirty) { // make the editor dirty
		if (mIsDirty == dirty)
			return;

		mIsDirty = dirty;

		Runnable setDirty = new Runnable() {

			public void run() {
                
				firePropertyChange(IEditorPart.PROP_DIRTY);
			}
		};
		Display.getDefault().asyncExec(setDirty);
	}

	/** The source took the file's content: clean, the next check records the file's stamp. */
	public void takeFileContent() {
		mModificationStamp = -1;
		makeDirty(false);
	}

	/**
	 * With no recorded stamp (-1) the current time is recorded first, so that check never reports
	 * a change. For example, a stamp of 1000 and a file time of 1500 calls
	 * handleEditorInputChanged. Missing files and non-file inputs are ignored.
	 */
	protected void checkDocumentModifTime() {
		File file = UrlUtil
				.getUrlFile(EditorInputUtil.getEditorInputUrl(getEditorInput()));
		if (file == null || !file.exists())
			return;

		if (mModificationStamp == -1)
			mModificationStamp = file.lastModified();
		long stamp = file.lastModified();
		if (stamp != mModificationStamp)
			handleEditorInputChanged();
	}

	private void handleEditorInputChanged() {
		// Accepting the question reloads the Document from disk, records the new stamp and clears
		// dirty. Declining sets mStopCheckModif.
		if (mStopCheckModif) // already asked
			return;

		File file = UrlUtil
				.getUrlFile(EditorInputUtil.getEditorInputUrl(getEditorInput()));
		if (file == null || !file.exists())
			return;
		IWorkbenchWindow window = getSite().getWorkbenchWindow();
		if (!MessageDialog
				.openQuestion(window.getShell(), Plugin
						.getResourceString("fileChanged.title"), Plugin
						.getResourceString("fileChanged.reolad"))) {
			mStopCheckModif = true;
			return;
		}

		// loadDocument sees an existing Document here and only rereads its text from the URL.
		loadDocument(getEditorInput(), mWebApp);

		mModificationStamp = file.lastModified();
		makeDirty(false);
		// the text, which kept the page's unsaved edits, takes the file too, so that the next
		// change on disk comes in silently
		try {
			mTextEditor.getDocumentProvider().resetDocument(getEditorInput());
		} catch (CoreException x) {
			LogMgr.getUnhandledExceptionLogger().error("unable to reload " + file, x);
		}
	}

	/**
	 * Checks the file on disk and focuses the active pane. It then reactivates the DocEditor and
	 * brings the Document's read-only flag in line with the file's writability.
	 */
	protected void handleActivation() {
        //If this is a WTP editor, return immediately, it is taking care of itself.
        if(mWTPEditor != null)
            return;
        
		checkDocumentModifTime();

		if (getActiveEditor() != null)
			((PaneEditorPart) getActiveEditor()).setFocus();

		if (mDocEditor != null) {
			mDocEditor.activate();
			// The text editor is told only when the flag flips. For example, a file made
			// unwritable outside the editor gives canWrite false, so new is true against old
			// false, and the flag is set.
			boolean oldReadOnlyState = mDocEditor.getDocument().isReadOnly();
			File file = UrlUtil.getUrlFile(getDocument().getDocumentUrl());
			if (file != null && file.exists()) {
				boolean newReadOnlyState = !file.canWrite();
				if (oldReadOnlyState != newReadOnlyState) {
					getDocument().setReadOnly(newReadOnlyState);
					mTextEditor.updateStateFromFile();
				}
			}
		}
	}

	/**
	 * In pane mode this switches DocEditor panes and then calls super.pageChange. An XML delegate
	 * has its own non-public pageChange invoked by reflection, and super is skipped. Other
	 * delegates only get super.
	 */
	public void pageChange(int newPageIndex, boolean byUser) {
	    if(mWTPEditor == null)
	        docViewChanged(newPageIndex, byUser);
	    //If it is an xml MultipageEditor, let it change its own page.
	    else if(mWTPEditor instanceof XMLMultiPageEditorPart)
	    {
	        try
            {
                Method m = XMLMultiPageEditorPart.class.getDeclaredMethod(
                                    "pageChange", new Class[] { int.class });
                m.setAccessible(true);
                m.invoke(mWTPEditor, new Integer(newPageIndex));
            }
            catch (Throwable t)
            {
                LogMgr.getUnhandledExceptionLogger().error(t);
            }
	        return;
	    }
		super.pageChange(newPageIndex);
	}

	private IEditorPart getAntEditor() {
		return new AntEditor();
	}

	/**
	 * Runs Ant's content describer over the workspace file and accepts just one describer result.
	 * A null input, a missing file, any other result, or any exception (which is logged) gives
	 * false. The stream is closed in finally.
	 */
	private boolean isAntXml(IEditorInput input) {
		if (input == null) return false;

		AntBuildfileContentDescriber abcd = new AntBuildfileContentDescriber();	
		IFile file = null;
		InputStream isr = null;
		file = EditorInputUtil.getEditorInputFile(input);
		if (file == null || !file.exists())
			return false;

		try {
			isr = new BufferedInputStream(file.getContents(true));
			// Marking the start lets the stream be reset to it after reading.
			if (isr.markSupported())
				isr.mark(900000);
			return abcd.describe(isr, null) == 2;
		} catch (FileNotFoundException fnfEx) {
            LogMgr.getUnhandledExceptionLogger().error(
                "DynamicMultiPageEditor.isAntXml",fnfEx);
		} catch (IOException ioEx) {
            LogMgr.getUnhandledExceptionLogger().error(
                "DynamicMultiPageEditor.isAntXml",ioEx);
		} catch (Exception e) {
            LogMgr.getUnhandledExceptionLogger().error(
                "DynamicMultiPageEditor.isAntXml",e);
		} finally {
			if (file != null)
				file = null;
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
				isr = null;
			}
		}
		return false;
	}
    
    /**
     * Tab changes made through the framework count as user-driven.
     */
    protected void pageChange(int newPageIndex)
    {
        this.pageChange(newPageIndex, true);
    }

	/*
	 * (non-Javadoc) Method declared on ISaveablePart ITextEditor.
	 */
	public void doSave(IProgressMonitor monitor) {
	    //Check if the editor is XML or something else.
	    if(mWTPEditor != null)
	    {
	        mWTPEditor.doSave(monitor);
	        return;
	    }
		// The active pane pushes its view edits into the Document before the text is written. This
		// path takes the active pane as given.
		EditorPane pane = getPane();

		pane.syncDocument();
		// A hidden source pane no longer follows the document, and its text is what is written.
		int source = mDocEditor.getSourcePaneIndex();
		if (source >= 0 && ((SourcePane) mDocEditor.getPane(source)).isHidden())
			((SourcePane) mDocEditor.getPane(source)).syncSource();

		// Only file-backed inputs are saved. Any other input returns here with the dirty flag
		// unchanged.
		IEditorInput input = getEditorInput();
		File file = UrlUtil.getUrlFile(EditorInputUtil.getEditorInputUrl(input));
		if (file == null)
			return;

		DynamicMultiPageEditor current = null;

		// The window's active editor is remembered now, so focus can go back to it after saving.
		// It may be a different DynamicMultiPageEditor.
		IWorkbenchWindow window = getSite().getWorkbenchWindow();
		if (window != null && window.getActivePage() != null
				&& window.getActivePage().getActiveEditor() instanceof DynamicMultiPageEditor)
			current = (DynamicMultiPageEditor) window.getActivePage().getActiveEditor();

		// A null monitor skips both the trial license check and the progress task.
		if (monitor != null) {
			LicenseMgr.checkTrialLicenseExpired();
			monitor.beginTask(Plugin.getResourceString("progress.save")
					+ input.getName(), 1);
		}
		
		// The Document is reparsed and markers refreshed from it before writing.
		mSourceDocument.reparse();
		mTextEditor.updateMarkers();

		try {
			// Activation events are ignored while writing. The outer finally resumes them, even on
			// failure.
			mActivationListener.stopListening();

			IDocumentProvider provider = mTextEditor.getDocumentProvider();
			if (provider == null)
				return;

			// aboutToChange and changed bracket the write. The encoding is set to the Document's
			// charset when the provider supports it, and saveDocument is told to overwrite.
			try {
				provider.aboutToChange(getEditorInput());
				if (provider instanceof IStorageDocumentProvider)
					((IStorageDocumentProvider)provider).setEncoding(input, 
                        mSourceDocument.getCharsetName());
				provider.saveDocument(monitor, input, provider.getDocument(input),
						true);
			} finally {
				provider.changed(input);
			}
			// The post-write time becomes the baseline, so the next activation check does not
			// treat this write as an outside change.
			mModificationStamp = file.lastModified();
			mDocEditor.documentSaved();
		}
		catch(CoreException e) {			
			// On failure the error is shown and logged. The method returns with the dirty flag and
			// the monitor as they were.
			DialogService.showErrorDialog(e.getLocalizedMessage());
			LogMgr.getUnhandledExceptionLogger().error(
                "save failed", e);
			return;
		} finally {
			mActivationListener.resumeListening();
		}

		if (monitor != null)
			monitor.done();

		// Clears dirty directly and fires PROP_DIRTY at once, unlike makeDirty's deferred event.
		// Clearing mStopCheckModif brings the reload question back.
		mStopCheckModif = false;
		mIsDirty = false;

		firePropertyChange(IEditorPart.PROP_DIRTY);

		// Focus returns to the remembered editor later on the display thread.
		if (current != null) { // request focus after the save action
			final DynamicMultiPageEditor fCurrent = current;
			Display.getDefault().asyncExec(new Runnable(){

				public void run() {
					if (fCurrent.mHostEditor != null 
                        && fCurrent.getActiveEditor() != null) {
						fCurrent.mHostEditor.requestFocus();
						fCurrent.getActiveEditor().setFocus();					
					}
				}
				
			});
		}
	}

	/*
	 * (non-Javadoc) Method declared on ISaveablePart.
	 */
	public void doRevertToSaved() {
		// In delegate mode only a text-editor delegate is reverted; other delegates are left as
		// they are.
		if(mWTPEditor != null)
		{
		    if(mWTPEditor instanceof ITextEditor)
		        ((ITextEditor)mWTPEditor).doRevertToSaved();
		    return;
		}
		// Rereads the Document from disk as an accepted reload does, then resets the text editor's
		// document from the input. Missing and non-file inputs are ignored.
		File file = UrlUtil
				.getUrlFile(EditorInputUtil.getEditorInputUrl(getEditorInput()));
		if (file == null)
			return;
		if (!file.exists())
			return;
		loadDocument(getEditorInput(), mWebApp);
		mModificationStamp = file.lastModified();
		makeDirty(false);
		try {
			mTextEditor.getDocumentProvider().resetDocument(getEditorInput());
		} catch (CoreException x) {
			LogMgr.getUnhandledExceptionLogger().error("unable to reload " + file, x);
		}
	}

	/**
	 * override the function inside MultiPageEditorPart The default methods
	 * isDirty in MultiPageEditorPart just ask each editor if it is dirty This
	 * may cause problem when some not visiable interal document has changed in
	 * our special PaneEditorParts
	 */
	public boolean isDirty() {
	    if(mWTPEditor != null)
	        return mWTPEditor.isDirty();
		return mIsDirty;
	}

	/*
	 * (non-Javadoc) Method declared on ISaveablePart.
	 */
	public void doSaveAs() {
	    // In pane mode isSaveAsAllowed is always true, so this runs performSaveAs with a monitor
	    // that reports nothing.
	    if(mWTPEditor != null)
	        mWTPEditor.doSaveAs();
	    else if (isSaveAsAllowed())
			performSaveAs(new NullProgressMonitor());
	}

	/**
	 * Saves the current document to a user-specified new location. This
	 * method opens a dialog to ask the user for the new location and should
	 * therefore be called from the UI thread. It uses the given
	 * <code>monitor</code> to report progress and to respond to cancellation.
	 * 
	 * @param monitor
	 *            the progress monitor
	 */
	protected void performSaveAs(IProgressMonitor monitor) {
		Shell shell = getSite().getShell();
		IEditorInput input = getEditorInput();
		SaveAsDialog dialog = new SaveAsDialog(shell);
		// The original file is known only for file editor inputs. It preselects the dialog and is
		// named in messages.
		IFile original = (input instanceof IFileEditorInput) ? ((IFileEditorInput) input)
				.getFile()
				: null;

		if (original != null)
			dialog.setOriginalFile(original);

		dialog.create();

		IDocumentProvider provider = mTextEditor.getDocumentProvider();
		if (provider == null)
			return;

		// If the original was deleted, the dialog opens with a warning naming it instead of an
		// error.
		if (provider.isDeleted(input) && original != null) {
			String message = Plugin
					.getResourceString("progress.saveas.resource.deleted");
			message = MessageFormat.format(message,
					new String[] { original.getName() });
			dialog.setErrorMessage(null);
			dialog.setMessage(message, IMessageProvider.WARNING);
		}

		// Cancelling the dialog and getting an empty result both mark the monitor canceled.
		if (dialog.open() == Window.CANCEL) {
			if (monitor != null)
				monitor.setCanceled(true);
			return;
		}

		IPath filePath = dialog.getResult();
		if (filePath == null) {
			if (monitor != null)
				monitor.setCanceled(true);
			return;
		}

		// The chosen workspace path becomes a new FileEditorInput; the file need not exist yet.
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IFile file = workspaceRoot.getFile(filePath);
		IEditorInput newInput = new FileEditorInput(file);

		boolean success = false;

		try {
			/*
			 * get reparse the document to get up-to-date information
			 */
			mSourceDocument.reparse();
			mTextEditor.updateMarkers();

			mActivationListener.stopListening();

			if (provider == null)
				return;

			// Both inputs are told of the change. The old input's document is written to the new
			// input, then the provider's connection moves from old to new.
			provider.aboutToChange(input);
			provider.aboutToChange(newInput);

			if(provider instanceof IStorageDocumentProvider)
                ((IStorageDocumentProvider)provider).setEncoding(newInput,
                    mSourceDocument.getCharsetName());
			
			/*
			 * get current document from provider
			 */
			provider.saveDocument(monitor, newInput, provider
					.getDocument(input), true);
			provider.disconnect(input);
			provider.connect(newInput);

			provider.changed(newInput);

			// The listener is removed first because init adds it again when there is a source
			// document. init also reruns initDocument for the new input, which rereads the
			// Document's text from the new file.
			IWorkbenchWindow window = getSite().getWorkbenchWindow();
			window.getPartService().removePartListener(mActivationListener);
			window.getShell().removeShellListener(mActivationListener);
			init(getEditorSite(), newInput); // reset editor input
			mActivationListener.resumeListening();

			mStopCheckModif = false;
			mIsDirty = false;

			firePropertyChange(IEditorPart.PROP_INPUT);
			success = true;
		} catch (CoreException x) {
			// A cancel status stays silent. Other failures show an error naming the original file,
			// or the input's name when there is none, and success stays false.
			IStatus status = x.getStatus();
			if (status == null || status.getSeverity() != IStatus.CANCEL) {
				String message = Plugin
						.getResourceString("progress.saveas.problems");
				message = MessageFormat.format(message,
						new String[] { original != null ? original.getName() : input.getName() });
				ErrorDialog
						.openError(
								shell,
								Plugin
										.getResourceString("progress.saveas.problems"),
								Plugin
										.getResourceString("progress.saveas.couldnot"),
								x.getStatus());
			}
		} finally {
			// changed(newInput) runs whatever happened. Only on success are the part name and
			// input switched and PROP_INPUT fired again.
			provider.changed(newInput);
			if (success) {
				setPartName(newInput.getName());
				setInput(newInput);
				firePropertyChange(IEditorPart.PROP_INPUT);
			}
		}

		// The monitor ends canceled unless the save-as succeeded.
		if (monitor != null) {
			monitor.setCanceled(!success);
			monitor.done();
		}
	}

	public void gotoMarker(IMarker marker) {
	    // getAdapter forwards IGotoMarker requests to the delegate in this mode.
	    if(mWTPEditor != null)
	    {
	        IGotoMarker gotomarker = (IGotoMarker) 
                getAdapter(IGotoMarker.class);
	        if(gotomarker != null)
	            gotomarker.gotoMarker(marker);
	        return;
	    }
		boolean switchToSource = false;
        try
        {
            // Debugger instruction pointers and JSP line breakpoint markers switch to the source
            // pane first.
            switchToSource=
                marker.getType().equals(
                        "org.eclipse.debug.ui.instructionPointer")
                || marker.getType().equals(
                        "com.m7.nitrox.jspLineBreakpointMarker");
        }
        catch (CoreException e)
        {
            LogMgr.getUnhandledExceptionLogger().error("marker.getType():", e);
            return;
        }
        
		if (switchToSource)
			switchToSource();

		// With a source editor, the marker's live source range is mapped into Document coordinates
		// through a pooled Range, which goes back to the pool afterwards. A marker that cannot be
		// resolved does nothing.
		if (mTextEditor != null) {
			Range srcRange = getLiveRangeFromMarker(marker);
			if (srcRange == null)
				return;

			Range docRange = RangePool.borrow();
			DocumentUtil.sourceToDocRange(getPane().getDocument(), srcRange,
					docRange);

			mDocEditor.gotoMarker(docRange);
			RangePool.free(docRange);


			checkOpenInclude(marker); // check if the marker lies in
										// the include files
		} else {
			// Without a text editor, the marker's recorded charStart and charEnd are used as they
			// are, with 0 as the default. For example, 10 and 25 give offset 10 and length 15.
			int rangeStart = marker.getAttribute("charStart", 0);
			int rangeEnd = marker.getAttribute("charEnd", 0);

			Document doc = getPane().getDocument();
			Range docRange = RangePool.borrow();
			Range srcRange = RangePool.borrow();
			srcRange.mOffset = rangeStart;
			srcRange.mLength = rangeEnd - rangeStart;

			DocumentUtil.sourceToDocRange(doc, srcRange, docRange);

			mDocEditor.gotoMarker(docRange);

			RangePool.free(docRange);
			RangePool.free(srcRange);
		}
	}

	public void switchToSource() { // switch the source code editor
		if (mDocEditor == null)
			return;

		// Does nothing when the DocEditor has no source pane, that is, when the index is below 0.
		int srcIndex = mDocEditor.getSourcePaneIndex();
		if (srcIndex >= 0)
			switchToPage(srcIndex, false);
	}

    /**
     * Pages change only when the index differs, so picking the current page again does not
     * reactivate its pane.
     */
    public void switchToPage(int pageIndex, boolean byUser) {
        if (getActivePage() != pageIndex) {
            setActivePage(pageIndex);
            pageChange(pageIndex, byUser);
        }
    }

	/**
	 * get live range from marker
	 */
	private Range getLiveRangeFromMarker(IMarker marker) {
		assert mTextEditor != null;

		// Character offsets come first. When both are set, a live tracked position from the
		// annotation model replaces them, and a deleted one gives null. For example, charStart 40
		// and charEnd 52, shifted by edits to offset 45 and length 12, give Range(45, 12).
		int start = MarkerUtilities.getCharStart(marker);
		int end = MarkerUtilities.getCharEnd(marker);

		if (start >= 0 && end >= 0) {
			/*
			 * Returns the position of this marker in relation to the document it
			 * is located on. Considers changes to the document after the marker
			 * has been created.
			 */
			IAnnotationModel model = mTextEditor.getDocumentProvider()
					.getAnnotationModel(getEditorInput());
			if (model instanceof AbstractMarkerAnnotationModel) {
				AbstractMarkerAnnotationModel markerModel = (AbstractMarkerAnnotationModel) model;
				Position pos = markerModel.getMarkerPosition(marker);
				if (pos != null && !pos.isDeleted()) {
					/*
					 * Now we know that marker.getAttribute(IMarker.CHAR_START)
					 * and marker.getAttribute(IMarker.CHAR_END) may have
					 * changed. This is the case if the document has been
					 * changed since the marker was created.
					 */
					start = pos.getOffset();
					end = pos.getOffset() + pos.getLength();
				}

				if (pos != null && pos.isDeleted()) {
					// the recorded position has been deleted
					return null;
				}
			}

			return new Range(start, end - start);
		}

		int line = MarkerUtilities.getLineNumber(marker);
		if (line > -1) {
			try {
				return mTextEditor.getLineRange(line - 1);
			} catch (BadLocationException x) {
				// line no longer exists in the document
			}
		}

		return null;
	}

	/**
	 * check if the marker lies in the include files
	 * 
	 * @param marker
	 */
	private void checkOpenInclude(IMarker marker) {
		//get the linked source offset, length
		int xoffset = marker.getAttribute("nitroX.xoffset", -1);
		int xlen = marker.getAttribute("nitroX.xlen", -1);
		if(xoffset < 0 || xlen < 0)// not available
			return;
		
		// The linked offset must fall in an element that comes from an included file and has a
		// known including element; otherwise nothing opens.
		Document document = getDocument();
		DocumentElement elem = DocumentUtil.offsetToElement(document, xoffset);
		if(elem == null || !elem.isExternal())
            return;
		   
        final IncludeElem includeElem = DocumentUtil.getIncludingElem(elem);
        if(includeElem == null)
        	return;
        
        // On Linux the included file opens at once; elsewhere the call is queued on the Swing
        // event thread.
        if(OSUtil.isLinux())
			gotoMarkerIncluded(includeElem, xoffset, xlen);
         else{
    		SwingUtilities.invokeLater(new Runnable() {
    			public void run() { 
    				gotoMarkerIncluded(includeElem, xoffset, xlen);
    			}
    		});
    	}
	}
	
	/**
	 * Opens the included document at the linked range, but only when its URL maps to a workspace
	 * resource through Util.UrlToResource.
	 */
	private void gotoMarkerIncluded(IncludeElem includeElem, int xoffset, int xlen){
        URL docUrl = includeElem.getIncludeUrl();
        if(docUrl == null || Util.UrlToResource(null, docUrl) == null)// cannot find this file
            return;
        
        DocEditorUtil.openIncluded(includeElem, new Range(xoffset, xlen));
	}

	public void init(IEditorSite site, IEditorInput editorInput)
			throws PartInitException {
		// initDocument runs before super.init. Its outcome, mSourceDocument, later decides in
		// createPages between pane mode and delegate mode.
		initDocument(editorInput, true);
		super.init(site, editorInput);

		IWorkbenchWindow window = getSite().getWorkbenchWindow();

		if (mSourceDocument != null) { // only if there is a source document
			window.getPartService().addPartListener(mActivationListener);
			window.getShell().addShellListener(mActivationListener);
		}
	}

	public boolean isSaveAsAllowed() {
		if(mWTPEditor != null)
		    return mWTPEditor.isSaveAsAllowed();
		return true;
	}
    
    public boolean isSaveOnCloseNeeded()
    {
        if (mWTPEditor != null)
            return mWTPEditor.isSaveOnCloseNeeded();
        else
            return super.isSaveOnCloseNeeded();
    }

	/**
	 * On the first load, a WideDocEditorInput that already carries a Document is reused. Otherwise
	 * the metadata's editor class decides. None, or the plain SourceEditor, leaves mSourceDocument
	 * and mWebApp null, which means delegate mode. Any other class creates a Document and stores
	 * it back in such an input. Failures are logged, not thrown.
	 */
	private void loadDocument(IEditorInput editorInput, WebApp theApp) { // load the document
		URL docUrl = EditorInputUtil.getEditorInputUrl(editorInput);
		if (docUrl == null)
			return;

		try {
			if (mSourceDocument == null) { // create the document
				if (editorInput instanceof WideDocEditorInput) {
					mSourceDocument = ((WideDocEditorInput) editorInput)
							.getDocument();
					if (mSourceDocument != null)
						return;
				}

				String editorClass = DocumentFactory.getMetaData(docUrl, theApp)
						.getEditorClassName();
				if (editorClass == null
						|| editorClass.equals(SourceEditor.class.getName())) {
					mSourceDocument = null;
					mWebApp = null;
				} else {
					mSourceDocument = DocumentFactory.createDocument(docUrl, theApp);

					if (editorInput instanceof WideDocEditorInput)
						((WideDocEditorInput) editorInput)
								.setDocument(mSourceDocument);
				}
			} else { // just reparse the document if it is already created
				// Later calls keep the same Document object and only reread its text from the URL.
				mSourceDocument.setText(docUrl);
			}
		} catch (Exception x) {
			LogMgr.getUnhandledExceptionLogger().error("unable to load the document" + docUrl, x);
		}
	}

	private void initDocument(IEditorInput editorInput, boolean reloadDocument)
			throws PartInitException {
		URL docUrl = EditorInputUtil.getEditorInputUrl(editorInput);
		if (docUrl == null)
			return;

		File docFile = UrlUtil.getUrlFile(docUrl);
		try {
			// A missing file fails with PartInitException, unless the input already carries a
			// Document.
			if (!(editorInput instanceof WideDocEditorInput && ((WideDocEditorInput) editorInput)
					.getDocument() != null)
					&& docFile != null && !docFile.exists()) { // deleted
				String msg = Plugin.getResourceString("fileDeleted.error");
				msg = MessageFormat.format(msg,
						new String[] { docFile.getPath() });
				throw new PartInitException(msg);
			}

			LicenseMgr.checkTrialLicenseExpired();

			// The title is the file name, with the jar's name added for jar entries. For example,
			// a.jsp inside lib.jar gives "a.jsp (lib.jar)".
			String title = UrlUtil.getUrlFileName(docUrl);
			if (UrlUtil.isJarUrl(docUrl))
				title += " ("
						+ UrlUtil.getUrlFileName(UrlUtil.getJarFileUrl(docUrl))
						+ ")";

			setPartName(title); // set the editor title

			// Without a workspace project only the title is set: no web app is found and nothing
			// loads.
			IProject project = Util.UrlToProject(docUrl);
			// Outside any workspace project, the document is not loaded.
			if (project == null)
				return;

			File projectFolder = project.getLocation().toFile();
			WebProject webProject = ProjectManager.getProjectManager()
					.getProject(projectFolder, true);
			// A project folder that is not itself a web project falls back to a lookup by file.
			if (webProject == null && docFile != null)
				webProject = ProjectManager.getProjectManager()
						.getProjectForFile(docFile, true);

			// With no web project, web page files get an information notice. A checkbox can turn
			// the notice off through a preference. mWebApp is not set here.
			if (webProject == null) {
				if (!WideEnv.getEnv().getPreferenceManager().getBoolean(
						"doc.notproject.showagain", false)) {
					String extension = FileUtil.getFileExtension(UrlUtil
							.getUrlFileName(docUrl));
					if (DocumentMetaData.isWebPageFileExtension(extension,
							"com.m7.webapp.java")) {
						String message = NitroxResourceUtil
								.getInstance()
								.getMessage(ResourceKeys.baseName(),
										"doc.notinproject");
						com.m7.wide.dialog.MessageDialog dialog = new com.m7.wide.dialog.MessageDialog(
								com.m7.wide.dialog.MessageDialog.INFORMATION, com.m7.wide.dialog.MessageDialog.OK, message);
						dialog.addCheckbox(NitroxResourceUtil
								.getInstance()
								.getMessage(ResourceKeys.baseName(),
										"doc.notproject.showagain.checkboxlabel"));
						dialog.interact();
						if (dialog.getCheckboxValue())
							WideEnv.getEnv().getPreferenceManager()
									.setBoolean("doc.notproject.showagain",
											true);
					}
				}
			} else {

				// A file uses the web app that contains it; a non-file URL uses the project's
				// first web app.
				if (docFile != null)
					mWebApp = webProject.getWebAppForFile(docFile);
				else
					mWebApp = webProject.getWebApp(0);

				// A file whose extension is not a web page type for the first app is loaded with
				// that app. Web page files instead get a notice, which can be turned off, and stay
				// unloaded.
				if (mWebApp == null) {
					String extension = FileUtil.getFileExtension(docFile
							.getName());
					if (extension != null) {
						WebApp firstApp = webProject.getWebApp(0);
						if (!DocumentMetaData.isWebPageFileExtension(extension,
								firstApp.getMetaData().getAppType())) {
							mWebApp = firstApp;
						} else if (!WideEnv.getEnv().getPreferenceManager()
								.getBoolean("doc.notinwebapp.showagain", false)) {
							String message = NitroxResourceUtil.getInstance()
									.getMessage(ResourceKeys.baseName(),
											"doc.notinwebapp");
							com.m7.wide.dialog.MessageDialog dialog = new com.m7.wide.dialog.MessageDialog(
									com.m7.wide.dialog.MessageDialog.INFORMATION, com.m7.wide.dialog.MessageDialog.OK, message);
							dialog
									.addCheckbox(NitroxResourceUtil
											.getInstance()
											.getMessage(
													ResourceKeys.baseName(),
													"doc.notinwebapp.showagain.checkboxlabel"));
							dialog.interact();
							if (dialog.getCheckboxValue())
								WideEnv.getEnv().getPreferenceManager()
										.setBoolean(
												"doc.notinwebapp.showagain",
												true);
						}
					}
				}
			}

			// The reloadDocument flag is false when propertyChanged calls this method, so that
			// path only refreshes the title and web app.
			if (reloadDocument && mWebApp != null) {
				loadDocument(editorInput, mWebApp);
			}
		} catch (Exception ex) {
			// PartInitExceptions pass through unchanged. Any other exception becomes one, with the
			// opening-page error text before its message.
			if (ex instanceof PartInitException)
				throw (PartInitException) ex;

			String msg = Plugin.getResourceString("error.openingPage");
			throw new PartInitException(msg + ex.getMessage());
		}
	}

	/**
	 * Asks only the platform adapter manager, bypassing this class's getAdapter.
	 */
	public Object getInnerAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public Object getAdapter(Class key) {
		// In delegate mode an ITextEditor request gets a text-editor delegate itself, and every
		// other key goes to the delegate. Pane mode tries, in order, the outline and property
		// sheet containers, the source editor for ITextEditor, the superclass, and finally the
		// source editor's adapters.
		if(mWTPEditor != null)
		{
		    if(mWTPEditor instanceof ITextEditor 
		        && key.equals(ITextEditor.class))
		        return mWTPEditor;
		    else
		        return mWTPEditor.getAdapter(key);
		}
		
		if (key.equals(IContentOutlinePage.class))
			return mOutlineViewContainer;
		if (key.equals(IPropertySheetPage.class))
			return mPropertySheetViewContainer;
		if (key.equals(ITextEditor.class) && mTextEditor != null)
			return mTextEditor;
		Object adapter = super.getAdapter(key);
		if (adapter == null && mTextEditor != null)
			adapter = mTextEditor.getAdapter(key);
		return adapter;
	}

	public IWorkbenchPart getContributingPart() {
		return this;
	}

	public EclipseTextEditor getTextEditor() { // return the source text editor
		return mTextEditor;
	}

	
	public void dispose() {
        // Disposes an XML delegate and detaches the Document from a WideDocEditorInput. It closes
        // the DocEditor if it is still open, unhooks the activation listener, and disposes the
        // source editor's nested site before clearing the fields.
        if (mWTPEditor != null && mWTPEditor instanceof XMLMultiPageEditorPart)
        {
            mWTPEditor.dispose();
        }
        
		IEditorInput editorInput = getEditorInput();
		if (editorInput instanceof WideDocEditorInput)
			((WideDocEditorInput) editorInput).setDocument(null);

		if (mDocEditor != null && !mDocEditor.isCLosed())
			mDocEditor.close();

		// The site, window, part service and shell are each checked for null before listeners are
		// removed.
		if(getSite() != null)
		{
		    IWorkbenchWindow window = getSite().getWorkbenchWindow();
			    
		    if(window != null)
		    {	
		        if(window.getPartService() != null)
		            window.getPartService().removePartListener(mActivationListener);
		        if(window.getShell() != null)
		            window.getShell().removeShellListener(mActivationListener);
		    }
		}
		 
		if(mTextEditor != null) {
		    mTextEditor.removePropertyListener(this);
		    // the site made for the source editor goes with it (its context menus)
		    ((MultiPageEditorSite)mTextEditor.getSite()).dispose();
		}
		mActivationListener  = null;
		mDocEditor  = null;
		mHostEditor  = null;
		mOutlineViewContainer  = null;
		mPropertySheetViewContainer  = null;
		mSourceDocument = null;
		mSwingViewContainerList = null;
		mSWTContainerList = null;
		mWebApp = null;
		super.dispose();
		mTextEditor = null; // reset to null after super.dispose
	}

	// INavigationLocationProvider implementation:

	public INavigationLocation createEmptyNavigationLocation() {
		// The navigation, input-state and insert-mode methods below forward to the source editor.
		// With none they return null, false or true as each states.
		if(mTextEditor != null)
		    return mTextEditor.createEmptyNavigationLocation();
		return null;
	}

	public INavigationLocation createNavigationLocation() {
		if(mTextEditor != null)
		    return mTextEditor.createNavigationLocation();
		return null;
	}

	// ITextEditorExtension implementation:

	public void setStatusField(IStatusField field, String category) {
		// The JSP contributor gives the text editor the fields of the status line; those of the
		// source contributor, which no status line shows, would replace them.
	}

	// ITextEditorExtension2 implementation:

	public boolean isEditorInputReadOnly() {
		if(mTextEditor != null)
		    return mTextEditor.isEditorInputReadOnly();
		return false;
	}

	public void addRulerContextMenuListener(IMenuListener listener) {
		if(mTextEditor != null)
		    mTextEditor.addRulerContextMenuListener(listener);
	}

	public void removeRulerContextMenuListener(IMenuListener listener) {
		if(mTextEditor != null)
		    mTextEditor.removeRulerContextMenuListener(listener);
	}

	public boolean isEditorInputModifiable() {
		if(mTextEditor != null)
		    return mTextEditor.isEditorInputModifiable();
		return false;
	}

	/**
	 * With no source editor, validation passes.
	 */
	public boolean validateEditorInputState() {
		if(mTextEditor != null)
		    return mTextEditor.validateEditorInputState();
		return true;
	}

	// ITextEditorExtension3 implementation:

	public InsertMode getInsertMode() {
		if(mTextEditor != null)
		    return mTextEditor.getInsertMode();
		return null;
	}

	public void setInsertMode(InsertMode mode) {
		if(mTextEditor != null)
		    mTextEditor.setInsertMode(mode);
	}

	public void showChangeInformation(boolean show) {
		if(mTextEditor != null)
		    mTextEditor.showChangeInformation(show);
	}

	public boolean isChangeInformationShowing() {
		if(mTextEditor != null)
		    return mTextEditor.isChangeInformationShowing();
		return false;
	}

	
	public DocEditor getDocEditor()
	{
	    return mDocEditor;
	}
    
    /**
     * Returns the WTP editor used when there is no source document.
     */
    public IEditorPart getWTPTextEditor()
    {
        return mWTPEditor;
    }
	/**
	 * This is an overridden method from MultipageEditorPart
	 */
	protected void handlePropertyChange(int propertyId) {
	    //If we are editing an XML file, these properties must be handled.
	    if(IEditorPart.PROP_DIRTY == propertyId
	        && mWTPEditor != null 
	        && mWTPEditor instanceof XMLMultiPageEditorPart)
	    {
	        //If it is dirty (changed), then our call to the "private"
	        //functions must make it so it updates its save menu.
	        try
            {
                //First manually call the MultipageEditorPart so
                //dirty status now makes it through.
                Method m = MultiPageEditorPart.class.getDeclaredMethod(
                                "handlePropertyChange", new Class[] {int.class});
                // For an XML delegate's PROP_DIRTY, the inherited handler is run on the delegate
                // itself by reflection, so the delegate fires its own dirty event to its
                // listeners.
                m.setAccessible(true);
                m.invoke(mWTPEditor, new Integer(propertyId));
                
                // When the delegate has a text editor, the File menu's save action is enabled and
                // the menus are refreshed. Other property ids, and other delegates, take the
                // superclass path below.
                m = XMLMultiPageEditorPart.class.getDeclaredMethod(
                                            "getTextEditor", new Class[0]);
                m.setAccessible(true);
                ITextEditor editor = (ITextEditor)m.invoke(mWTPEditor);
                if(editor != null)
                {
                    //Get the "File" menu off of the menubar.
                    IContributionItem[] items =
                        this.getEditorSite().getActionBars().
                                            getMenuManager().getItems();
                    //Find the "Save" item in the File menu.
                    //Then its save menu item gets enabled and its save menu
                    //updated.
                    for(int i=0; i < items.length; i ++)
                    {
                        // Items are matched by the ids "file" and "save". A menu bar without them
                        // only gets the update calls.
                        if("file".equals(items[i].getId())
                            && items[i] instanceof MenuManager)
                        {
                            MenuManager mge = (MenuManager) items[i];
                            IContributionItem[] fileContributions =
                                                    mge.getItems();
                            for(int k=0; k < fileContributions.length; k++)
                            {
                                if("save".equals(fileContributions[k].getId())
                                    && fileContributions[k]
                                                  instanceof 
                                        ActionContributionItem)
                                    {
                                    ActionContributionItem saveItem =
                                        (ActionContributionItem)
                                                   fileContributions[k];
                                    saveItem.getAction().setEnabled(true);
                                    mge.update(true);
                                }
                            }
                        }
                    }
                    this.getEditorSite().getActionBars().
                                     getMenuManager().update(true);
                    this.getEditorSite().getActionBars().getMenuManager().
                                                    update(true);
                }
            }
            catch (Throwable t)
            {
                // Reflection or menu failures are logged, and the event goes no further.
                LogMgr.getUnhandledExceptionLogger().error(t);
            }
	    }
	    else
	        super.handlePropertyChange(propertyId);
	}
	
    /**
     * Registers the listener on the WTP multi-page editor when there is one.
     */
	public void addPropertyListener(IPropertyListener l)
	{
	    // Decided by mWTPEditor at call time. A text-editor delegate is not a MultiPageEditorPart,
	    // so its listeners take the superclass path.
	    if(mWTPEditor != null 
	        && mWTPEditor instanceof MultiPageEditorPart)
	    {
	        ((MultiPageEditorPart)mWTPEditor).addPropertyListener(l);
	    }
	    else
	        super.addPropertyListener(l);
	}

    /**
     * Removes the listener from the WTP multi-page editor when there is one.
     */
	public void removePropertyListener(IPropertyListener l)
	{
	    if(mWTPEditor != null 
	        && mWTPEditor instanceof MultiPageEditorPart)
	    {
	        ((MultiPageEditorPart)mWTPEditor).removePropertyListener(l);
	    }
	    else
	        super.removePropertyListener(l);
	}
	
   public void propertyChanged(Object source, int propertyId) {
       // Reacts only when the source editor changes its own input. This editor takes that input
       // and reruns initDocument without loading, which refreshes the title and web app. Failures
       // are logged.
       if (propertyId == IEditorPart.PROP_INPUT && source == mTextEditor) {
            IEditorInput input = mTextEditor.getEditorInput();
            setInput(input);
            try {
                initDocument(input, false);
            } catch (PartInitException pie) {
                LoggingService.logException("com.m7.nitrox", pie); 
            }
       }
    } 
}
