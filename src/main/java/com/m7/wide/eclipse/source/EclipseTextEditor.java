/*
 * Provides the text source view of an EclipseSourcePane: caret moves and selections in the
 * StyledText reach the pane as Range values and caretMoved calls, while saving, reverting and
 * navigation history go to the pane's main editor part. createPartControl builds the viewer from
 * an MleSourceConfiguration, shares one selection provider between this site and the main editor
 * part's site, installs the widget listeners, and replaces the configuration's reconciler with a
 * MonoReconciler. One preference listener is kept on five preference stores and repaints the text
 * presentation on change. dispose removes what createPartControl and setUpListeners registered and
 * then clears the pane reference, so pane-dependent methods must not run after it. On Linux,
 * focusGained and mouseDown trigger a focus fix that deactivates and reactivates the workbench
 * page through reflection, once per active pane index.
 */
package com.m7.wide.eclipse.source;

import com.bea.workshop.common.ui.systemresources.ColorKey;
import com.bea.workshop.common.util.logging.LoggingService;
import com.m7.util.OSUtil;
import com.m7.util.ReflectionUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.doceditor.Eclipse3Helper;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.eclipse.doceditor.Helper;
import com.m7.wide.eclipse.jstudio.DocEditorActionBarContributor;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.jstudio.WideDocEditorInput;
import com.m7.wide.eclipse.source.annotation.MleAnnotationAccess;
import com.m7.wide.eclipse.util.ExtensionPointUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.css.ColorValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

import javax.swing.Timer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jst.jsp.ui.internal.JSPUIPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.INavigationLocation;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.editors.text.IStorageDocumentProvider;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;
import org.eclipse.wst.html.ui.internal.HTMLUIPlugin;
import org.eclipse.wst.sse.ui.StructuredTextViewerConfiguration;
import org.eclipse.wst.sse.ui.internal.SSEUIPlugin;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.sse.ui.internal.contentassist.StructuredContentAssistant;
import org.eclipse.wst.xml.ui.internal.XMLUIPlugin;
import org.osgi.framework.Bundle;

/**
 * Structured text editor used as the source view of an
 * {@link EclipseSourcePane}. Saving and navigation are delegated to the pane's
 * main editor part.
 */
public abstract class EclipseTextEditor extends AdaptedStructuredTextEditor implements MouseListener, KeyListener,
        FocusListener {
    /**
     * Verify-key listener that createPartControl prepends ahead of the viewer's other verify-key
     * listeners and that dispose removes again.
     */
    class TagInserter implements VerifyKeyListener {
        public void verifyKey(VerifyEvent event) {
        }
    }

    /**
     * Created on the first getHelper call and kept afterwards; it is static, so every editor
     * instance shares it.
     */
    private static Helper sHelper;

    /**
     * Set by the constructor and set to null by dispose.
     */
    EclipseSourcePane mSourcePane;
    /**
     * Built reflectively in createActions from the breakpoint manager extension. It stays null
     * when the number of extensions is not exactly one, or when loading or constructing the class
     * fails.
     */
    private Action mManageBreakpointRulerAction;
    /**
     * Created in createActions; doCompletion runs it, so doCompletion needs createActions to have
     * run first.
     */
    private ContentAssistAction mContentAssistAction;

    boolean mIsNavigating;
    private TagInserter mTagInserter = new TagInserter();
    private ContentAssistant mAssistant;
    /**
     * True once fixFocus has succeeded for the pane index in mPaneIndex; focusGained resets it
     * when the active pane index changes.
     */
    private boolean mFocusFixed;
    /**
     * Static: after one failed reflective attempt, fixFocus returns at once in every instance.
     */
    private static boolean sFocusFixFailed;
    /**
     * Active pane index seen at the last Linux focusGained; the constructor sets it to -1 before
     * any pane has been seen.
     */
    private int mPaneIndex;

    private SourceViewerConfiguration mConfiguration;
    /**
     * Installed on the text viewer at the end of createPartControl and uninstalled in dispose.
     */
    private MonoReconciler mMonoReconciler;
    /**
     * Written by rememberSelection before the text is replaced, and read by
     * handleElementContentReplaced to choose between the two sync paths.
     */
    private boolean mPageWasDirty;

    /** Fires once after half a second and runs content assist */
    private Timer mTimer = new Timer(500, new ActionListener() {
        // Swing timers repeat by default. Stopping the source here is what makes this timer
        // single-shot, and dispose stops it if it is still counting.
        public void actionPerformed(ActionEvent e) {
            ((Timer) e.getSource()).stop();
            EclipseTextEditor.this.doCompletion();
        }
    });
    /**
     * One shared instance, so setUpListeners and dispose can remove exactly the registration they
     * added.
     */
    private IPropertyChangeListener mPrefListener = new IPropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            handlePreferenceStoreChanged(event);

        }
    };
    /**
     * Maps a ColorValue to the SWT Color made from it. The map is static, so all editors share one
     * Color per ColorValue.
     */
    private static HashMap colors = new HashMap(8);

    /**
     * Resource bundle key prefix for the content assist action; createActions builds the same
     * string by concatenation.
     */
    public static final String CONTENT_ASSIST_PREFIX = "MleAssistProposal.";
    /**
     * Key under which createActions registers the content assist action with setAction.
     */
    public static final String CONTENT_ASSIST_ACTION_ID = "MleAssistProposal";
    public static final String ADD_REMOVE_BREAKPOINT_ACTION_ID = "AddRemoveBreakpointAction";
    public static final String ENABLE_BREAKPOINT_ACTION_ID = "EnableBreakpointAction";

    public EclipseTextEditor(EclipseSourcePane pane) {
        mSourcePane = pane;

        setHelpContextId("");

        // Context menu ids under which the ruler and text context menus are registered.
        setRulerContextMenuId("#NitroXEditorRulerContext");
        setEditorContextMenuId("#NitroXEditorContext");
        mPaneIndex = -1;
    }

    // =========================================================================
    // selection related stuff
    public Range getSelectionRange() {
        Point sel = null;

        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer == null) {
            sel = new Point(0, 0);
        } else {
            sel = sourceViewer.getSelectedRange();
        }

        // Only checked when assertions are enabled. It requires a non-negative length.
        assert sel.x <= (sel.x + sel.y);
        Range range = new Range(sel.x, sel.y);

        // an empty selection has no forward bias
        if (sel.y == 0) {
            range.mIsForwardBias = false;
        }

        return range;
    }

    /**
     * When the caret belongs at the start, the range's end becomes the start and the length is
     * negated. Range(10, 5) with the caret at the start becomes selectAndReveal(15, -5, mark),
     * which selects 10..15 with the caret at 10.
     */
    public void setSelectionRange(Range range, boolean isCaretAtRangeEnd, boolean mark) {
        if (isCaretAtRangeEnd) {
            selectAndReveal(range.mOffset, range.mLength, mark);
        } else {
            selectAndReveal(range.mOffset + range.mLength, -1 * range.mLength, mark);
        }
    }

    /**
     * Records the location in the navigation history by default.
     */
    public void selectAndReveal(int start, int length) {
        selectAndReveal(start, length, true);
    }

    /**
     * Selects the given range in the text viewer and reveals its end. When
     * <code>mark</code> is set, the location is recorded in the navigation
     * history.
     */
    public void selectAndReveal(int start, int length, boolean mark) {
        // Does nothing until createPartControl has created the viewer.
        if (getSourceViewer() == null) {
            return;
        }
        ISelection selection = getSelectionProvider().getSelection();
        if (mark && (selection instanceof TextSelection)) {
            TextSelection textSelection = ((TextSelection) selection);
            // mark is already true inside this branch, so the old location is recorded unless the
            // old selection is empty at offset 0.
            if (mark && (textSelection.getOffset() != 0) || (textSelection.getLength() != 0)) {
                markInNavigationHistory();
            }
        }

        final StyledText widget = getSourceViewer().getTextWidget();
        // Redraw is off while the highlight and the selection change together, so the widget
        // paints once when it is turned back on.
        widget.setRedraw(false);
        // AbstractTextEditor widens the highlight range as needed so that start..start+length lies
        // inside it before the selection is set.
        adjustHighlightRange(start, length);
        getSourceViewer().setSelectedRange(start, length);
        // Together with the check above, a marked move can add an entry for both the old and the
        // new location.
        if (mark) {
            markInNavigationHistory();
        }
        // only reveal once the widget has a visible area
        if (getSourceViewer().getTextWidget().getClientArea().width > 0) {
            // Reveals only the offset start + length. With the negated length from
            // setSelectionRange, that offset is the range's start, where the caret sits.
            getSourceViewer().revealRange(start + length, 0);
        }
        widget.setRedraw(true);
    }

    /**
     * Selects and reveals the given range using the debugger's selection
     * colors and highlights it.
     */
    public void selectAndRevealInDebugger(int start, int length) {
        // Must run on the SWT UI thread, because Display.getCurrent() returns null on other
        // threads.
        if (getSourceViewer() == null) {
            return;
        }
        StyledText widget = getSourceViewer().getTextWidget();

        Color newBackgroundColor = new ColorKey(198, 219, 174).getColor();
        Color newForeground = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);

        // The widget keeps these selection colors for later selections as well.
        widget.setSelectionBackground(newBackgroundColor);
        widget.setSelectionForeground(newForeground);
        // moveCursor true puts the caret at the highlight; selectAndReveal then selects the range
        // and records it in the navigation history.
        setHighlightRange(start, length, true);
        selectAndReveal(start, length, true);
    }

    /**
     * Marks the current location of the main editor part in the navigation
     * history.
     */
    public void markInNavigationHistory() {
        // The location is marked on the pane's main editor part, so the history entry belongs to
        // that part and not to this text editor.
        IWorkbenchPage page = getEditorSite().getPage();
        if (mSourcePane != null) {
            page.getNavigationHistory().markLocation(mSourcePane.getMainEditorPart());
        }
    }

    public void revealSelection() {
        if (getSourceViewer() == null) {
            return;
        }
        // Unlike selectAndReveal, this reveals the whole selection and not just its end. It is
        // skipped while the widget has zero width.
        Point sel = getSourceViewer().getSelectedRange();

        if (getSourceViewer().getTextWidget().getClientArea().width > 0) {
            getSourceViewer().revealRange(sel.x, sel.y);
        }
    }

    public void setAutoScrolls(boolean b) {
    }

    public void selectAll() {
        getSourceViewer().getTextWidget().selectAll();
    }

    /**
     * Returns the full text of the viewer's document.
     */
    public String getSourceText() {
        // Has no null check, so it is only valid after createPartControl.
        return getSourceViewer().getDocument().get();
    }

    /**
     * srcRange is in source (text viewer document) offsets. An invalid range only prints the
     * exception, and the caller gets no signal.
     */
    public void replaceSource(Range srcRange, String string) {
        try {
            getSourceViewer().getDocument().replace(srcRange.mOffset, srcRange.mLength, string);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    public boolean isCaretAtSelectionEnd() {
        // Compares the caret to the selection's end. For selection (10, 5), a caret at 15 gives
        // true and a caret at 10 gives false. An empty selection always gives true.
        Point sel = getSourceViewer().getSelectedRange();
        int caretOffset = getSourceViewer().getTextWidget().getCaretOffset();
        return caretOffset == (sel.x + sel.y);

    }

    // =========================================================================
    // helper stuff
    private static Helper getHelper() {
        if (sHelper == null) {
            sHelper = new Eclipse3Helper();
        }

        return sHelper;
    }

    // =========================================================================
    // Eclipsish stuff

    /**
     * Creates the editor controls, hooks the selection provider up to the
     * source pane, installs the widget listeners and replaces the
     * configuration's reconciler with our own.
     */
    @Override
    public void createPartControl(Composite parent) {
        try {
            // The configuration is built from the pane's document and the pane before the controls
            // are created.
            this.mConfiguration = new MleSourceConfiguration(mSourcePane.getDocument(), mSourcePane);
            super.createPartControl(parent);
            // Both this site and the main editor part's site publish this viewer's selection
            // provider, and the pane itself listens for selection changes; dispose removes that
            // listener.
            getSite().setSelectionProvider(getSelectionProvider());
            mSourcePane.getMainEditorPart().getSite().setSelectionProvider(getSelectionProvider());
            getSelectionProvider().addSelectionChangedListener(mSourcePane);

            ISourceViewer sourceViewer = getSourceViewer();
            StyledText widget = sourceViewer.getTextWidget();
            widget.addMouseListener(this);
            widget.addKeyListener(this);

            // The focus listener exists only on Linux, where focusGained performs the focus fix.
            if (OSUtil.isLinux()) {
                widget.addFocusListener(this);
            }

            // Prepending puts mTagInserter ahead of the viewer's other verify-key listeners.
            if (sourceViewer instanceof ITextViewerExtension) {
                ((ITextViewerExtension) sourceViewer).prependVerifyKeyListener(mTagInserter);
            }

            // Add support for folding
            createProjectionSupport(sourceViewer);

            // Help requests on the text widget, such as F1, go to the pane's contextHelp.
            widget.addHelpListener(new HelpListener() {
                public void helpRequested(HelpEvent event) {
                    mSourcePane.contextHelp();

                }
            });
        } catch (Throwable t) {
            // Failures are logged instead of thrown, and the reconciler setup below still runs.
            LogMgr.getUnhandledExceptionLogger().error("createPartControl failed:", t);
        }

        // Not incremental, so MLEReconcilingStrategy is given the whole document on each
        // reconcile.
        mMonoReconciler = new MonoReconciler(new MLEReconcilingStrategy(mSourcePane), false);
        mMonoReconciler.install(getTextViewer());
        // Any reconciler the configuration supplies for this viewer is uninstalled, leaving the
        // MonoReconciler above as the editor's reconciler.
        IReconciler rec = getSourceViewerConfiguration().getReconciler(getSourceViewer());
        if (rec != null) {
            rec.uninstall();
        }
    }

    protected StructuredTextViewer createStructedTextViewer(Composite parent, IVerticalRuler verticalRuler, int styles) {
        // Passes the overview ruler and its visibility setting to the AdaptedStructuredTextViewer.
        return new AdaptedStructuredTextViewer(parent, verticalRuler, getOverviewRuler(), isOverviewRulerVisible(), styles);
    }

    /**
     * Sets the document's charset as encoding when the input is a JSP tag
     * file.
     */
    @Override
    protected void doSetInput(IEditorInput input) throws CoreException {
        // The superclass sets up the input first, so the document provider knows the input before
        // its encoding is changed below.
        super.doSetInput(input);
        IDocumentProvider provider = getDocumentProvider();

        if (provider instanceof IStorageDocumentProvider) {
            if (mSourcePane != null) {

                boolean isTagFile = false;
                Document document = mSourcePane.getDocument();
                // The pane document's URL is mapped to a workspace resource. Only an IFile whose
                // content type id is the JSP tag source type counts, and every null along the
                // chain leaves isTagFile false.
                IResource res = Util.UrlToResource(null, document.getDocumentUrl());
                if ((res != null) && (res instanceof IFile)) {
                    IContentDescription contentDescription = ((IFile) res).getContentDescription();
                    if (contentDescription != null) {
                        IContentType contentType = contentDescription.getContentType();
                        if (contentType != null) {
                            isTagFile = "org.eclipse.jst.jsp.core.tagsource".equals(contentType.getId());
                        }
                    }
                }
                if (isTagFile) {
                    // The encoding comes from the pane document's charset, not from the file's
                    // content description.
                    String charset = mSourcePane.getDocument().getCharsetName();
                    ((IStorageDocumentProvider) provider).setEncoding(input, charset);
                }
            }
        }

        // Runs on every input change; setUpListeners removes before it adds, so repeated calls
        // keep a single registration per store.
        setUpListeners();

    }

    /**
     * Logs, rather than propagates, NullPointerExceptions from the superclass.
     */
    @Override
    public void update() {
        // Only NullPointerExceptions are logged, under a fixed id; all other exceptions still
        // propagate.
        try {
            super.update();
        } catch (NullPointerException npe) {
            LoggingService.logException("com.m7.nitrox", npe);
        }
    }

    @Override
    protected void initializeDrop(ITextViewer textViewer) {
        super.initializeDrop(textViewer);
    }

    /**
     * (Re)registers the preference listener with all relevant preference
     * stores.
     */
    public void setUpListeners() {
        // Each store gets remove-then-add, so calls from both doSetInput and installActions leave
        // this listener registered once per store.
        JSPUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(mPrefListener);
        JSPUIPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(mPrefListener);
        XMLUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(mPrefListener);
        XMLUIPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(mPrefListener);
        HTMLUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(mPrefListener);
        HTMLUIPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(mPrefListener);
        this.getPreferenceStore().removePropertyChangeListener(mPrefListener);
        this.getPreferenceStore().addPropertyChangeListener(mPrefListener);
        SSEUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(mPrefListener);
        SSEUIPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(mPrefListener);

    }

    /**
     * Implemented by subclasses to provide projection (folding) support
     */
    protected abstract void createProjectionSupport(ISourceViewer sourceViewer);

    /** Converts from an offset to an enclosing element */
    private DocumentElement offsetToEnclosiongElem(Document document, int offset) {
        // Resolves the element at the offset to an enclosing element. Null and tag elements are
        // returned as they are; an end tag maps to its start tag; comments and server scripts are
        // returned themselves; anything else maps to its parent when that parent is a tag. For
        // example, text inside <p>abc</p> yields the p tag.
        DocumentElement elem = DocumentUtil.offsetToElement(document, offset);

        if ((elem == null) || (elem instanceof TagElem)) {
            return (TagElem) elem;
        }

        // Mapping an end tag to its start tag lets the highlight span the whole element. An end
        // tag without a start tag falls through to the checks below.
        if (elem.getType() == DocumentElement.END_TAG_ELEMENT) {
            DocumentElement startTag = ElementUtil.getStartTag(elem);

            if (startTag != null) {
                return (TagElem) startTag;
            }
        }

        if ((elem.getType() == DocumentElement.COMMENT_ELEMENT) || (elem.getType() == DocumentElement.SERVER_SCRIPT_ELEMENT)) {
            return elem;
        }

        DocumentElement parent = elem.getParent();

        if (parent instanceof TagElem) {
            return (TagElem) parent;
        }

        // Any element that is not a tag, whose parent is also not a tag, yields null.
        return (TagElem) null;
    }

    /**
     * Returns the source position of the element enclosing the current
     * selection, used to draw a hilite box around it, or null if there is
     * none.
     */
    private Position getHilitePos() {
        // The selection is converted from source to document coordinates for the lookup; the
        // element's document range is then converted back to source offsets.
        Range docRange = new Range();
        DocumentUtil.sourceToDocRange(mSourcePane.getDocument(), getSelectionRange(), docRange);

        DocumentElement elem = offsetToEnclosiongElem(mSourcePane.getDocument(), docRange.mOffset);

        if (elem == null) {
            return null;
        }

        if (elem instanceof TagElem) {
            TagElem tag = (TagElem) elem;

            // A self-ended tag is replaced by its parent tag, so the highlight covers the
            // enclosing element.
            if (tag.isSelfEnded() && (tag.getParent() instanceof TagElem)) {
                tag = (TagElem) tag.getParent();
            }

            Range drange = new Range(tag.getModelOffset(), tag.getTotalModelLength());

            DocumentElement endTag = ElementUtil.getEndTag(tag);

            if (endTag != null) {
                // The length runs from the start tag's offset to the end of its end tag. A start
                // at 20 with an end tag at offset 50 of length 6 gives 56 - 20 = 36. Without an
                // end tag the total model length is kept.
                drange.mLength = (endTag.getModelLength() + endTag.getModelOffset()) - tag.getModelOffset();
            }

            // docRange is reused as the output of the conversion.
            DocumentUtil.docToSourceRange(mSourcePane.getDocument(), drange, docRange);

            return new Position(docRange.mOffset, docRange.mLength);
        }

        // Comments and server scripts are highlighted over their own total model length.
        DocumentUtil.docToSourceRange(mSourcePane.getDocument(),
                new Range(elem.getModelOffset(), elem.getTotalModelLength()), docRange);

        return new Position(docRange.mOffset, docRange.mLength);
    }

    /**
     * Returns null for a null value. The first request for a ColorValue creates an SWT Color from
     * the AWT color's red, green and blue values, dropping alpha, and caches it; later requests
     * return that same instance.
     */
    private static Color getCachedSWTColor(ColorValue value) {
        if (value == null) {
            return null;
        }

        Color swtColor = (Color) colors.get(value);

        if (swtColor != null) {
            return swtColor;
        }

        java.awt.Color awtColor = value.getColor();

        swtColor = new Color(null, awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue());

        colors.put(value, swtColor);

        return swtColor;
    }

    // =========================================================================
    // SWT Event listener stuff
    public void mouseDoubleClick(MouseEvent e) {
    }

    /** On Linux, fixes the focus on the first click */
    public void mouseDown(MouseEvent e) {
        if (OSUtil.isLinux() && !mFocusFixed) {
            fixFocus();
        }
    }

    /** Reports caret moves to the EclipseSourcePane and updates the highlight */
    public void mouseUp(MouseEvent e) {
        Range sel = getSelectionRange();
        // Only an empty selection reports a caret move to the pane; a drag that selects text does
        // not.
        if (sel.mLength == 0) {
            mSourcePane.caretMoved(getSourceViewer().getTextWidget().getCaretOffset());
        }

        // The highlight is recomputed on every mouse release; with no enclosing element it is
        // reset.
        Position pos = getHilitePos();

        if (pos != null) {
            // moveCursor false leaves the caret where the click put it.
            setHighlightRange(pos.offset, pos.length, false);
        } else {
            resetHighlightRange();
        }
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Lets the EclipseSourcePane know when the caret is moved with the arrow
     * keys and nothing is selected.
     */
    public void keyReleased(KeyEvent e) {
        // Shift with an arrow key makes a selection, so only plain arrow moves with nothing
        // selected reach the pane.
        if (getSelectionRange().mLength == 0) {
            int keyCode = e.keyCode;
            if ((keyCode == SWT.ARROW_LEFT) || (keyCode == SWT.ARROW_RIGHT) || (keyCode == SWT.ARROW_DOWN)
                    || (keyCode == SWT.ARROW_UP)) {
                mSourcePane.caretMoved(getSourceViewer().getTextWidget().getCaretOffset());
            }
        }
    }

    public void focusGained(FocusEvent e) {
        // Linux only: refocus the page once per active pane
        if (!OSUtil.isLinux()) {
            return;
        }
        // The index comes from the pane's editor; switching to another pane clears mFocusFixed so
        // the fix runs again for that pane.
        int paneIndex = mSourcePane.getEditor().getActivePaneIndex();

        // a different pane needs the fix applied again
        if (mPaneIndex != paneIndex) {
            mFocusFixed = false;
        }
        mPaneIndex = paneIndex;

        if (mFocusFixed) {
            return;
        }

        // Deferred with asyncExec so that the fix runs on the UI thread after the current focus
        // event has been handled.
        e.display.asyncExec(new Runnable() {
            public void run() {
                fixFocus();
            }
        });

    }

    private void fixFocus() {
        // Runs only on Linux, only while this editor has no successful fix, and only while no
        // instance has failed. The shell's redraw is off while the page is deactivated and
        // reactivated.
        if (OSUtil.isLinux() && !mFocusFixed && !sFocusFixFailed) {
            mSourcePane.getMainEditorPart().getSite().getPage().getWorkbenchWindow();
            WorkbenchPage page = (WorkbenchPage) mSourcePane.getMainEditorPart().getSite().getPage();
            Shell shell = mSourcePane.getMainEditorPart().getSite().getShell();
            try {
                shell.setRedraw(false);
                // deactivate and reactivate the page through reflection
                Method deactivateMethod = page.getClass().getDeclaredMethod("onDeactivate");
                // getDeclaredMethod looks only in the page's own runtime class, and setAccessible
                // allows the non-public methods to be invoked.
                deactivateMethod.setAccessible(true);
                deactivateMethod.invoke(page);

                Method activateMethod = page.getClass().getDeclaredMethod("onActivate");
                activateMethod.setAccessible(true);
                activateMethod.invoke(page);

                shell.setRedraw(true);
                // On success the flag stops further attempts for this pane, and setFocus puts
                // focus back on this editor.
                mFocusFixed = true;
                setFocus();
            } catch (Throwable t) {
                // The window draws again; the page has no such methods (Eclipse 4.x), so no pane tries again.
                shell.setRedraw(true);
                sFocusFixFailed = true;
                t.printStackTrace();
            }
        }
    }

    public void focusLost(FocusEvent e) {
    }

    // =========================================================================

    @Override
    public void dispose() {
        // If we're still counting, kill the timer
        if (mTimer.isRunning()) {
            mTimer.stop();
        }

        if (mMonoReconciler != null) {
            // Uninstalled before the superclass disposes the viewer it was installed on.
            mMonoReconciler.uninstall();
        }

        // The WideDocEditorInput drops its document reference.
        if (getEditorInput() instanceof WideDocEditorInput) {
            ((WideDocEditorInput) getEditorInput()).setDocument(null);
        }

        // Remove the key listener
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer instanceof ITextViewerExtension) {
            ((ITextViewerExtension) sourceViewer).removeVerifyKeyListener(mTagInserter);
        }
        // This must run before mSourcePane is cleared, because the pane is the listener being
        // removed.
        getSelectionProvider().removeSelectionChangedListener(mSourcePane);

        // Mirrors setUpListeners, one removal per store.
        JSPUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(mPrefListener);
        XMLUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(mPrefListener);
        HTMLUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(mPrefListener);
        this.getPreferenceStore().removePropertyChangeListener(mPrefListener);
        SSEUIPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(mPrefListener);

        mSourcePane = null;
        mContentAssistAction = null;
        mManageBreakpointRulerAction = null;
        super.dispose();
    }

    public void installActions() {
        // Re-registers the preference listener in case it was removed since doSetInput.
        setUpListeners();

        // set up the action bar contributor
        DocEditorActionBarContributor contrib = (DocEditorActionBarContributor) getEditorSite()
                .getActionBarContributor();
        // The source contributor is bound to this editor: given the main editor part, which is no
        // text editor, it would take the text actions' handlers off the keys.
        contrib.getSourceContributor().setActiveEditor(this);

        // force a sync of all status lines and toolbar items
        updateContentDependentActions();
        // Refreshes action enablement and the status fields for this editor now that the source
        // contributor targets it.
        updateSelectionDependentActions();
        updatePropertyDependentActions();
        updateStateDependentActions();
        updateStatusFields();
    }

    /**
     * Called too as the file's new content is about to replace the text, which has no unsaved
     * change: whether the page has some, in its design, is noted here, before the replaced text
     * marks the page dirty.
     */
    public void rememberSelection() {
        mPageWasDirty = mSourcePane.getMainEditorPart().isDirty();
        // The superclass keeps the current text selection so that it can be restored after the
        // text is replaced.
        super.rememberSelection();
    }

    /**
     * The file's new content replaced the text, which had no unsaved change: the document takes it
     * at once, and the page is as saved. A page with unsaved edits keeps them: the text takes them
     * back, and the page's activation asks whether to reload.
     */
    protected void handleElementContentReplaced() {
        if (mPageWasDirty) {
            mSourcePane.syncSource();
            return;
        }
        // The pane's document is synced before the main editor part takes the file content.
        mSourcePane.syncDocument();
        mSourcePane.getMainEditorPart().takeFileContent();
    }

    public Range getLineRange(int line) throws BadLocationException {
        // The line number is zero-based. The returned length excludes the line delimiter, and an
        // invalid line throws BadLocationException.
        IRegion region = getSourceViewer().getDocument().getLineInformation(line);
        return new Range(region.getOffset(), region.getLength());
    }

    public void uninstallActions() {
    }

    protected void handleEditorInputChanged() {
    }

    @Override
    protected void createActions() {
        // The superclass actions are created first, so setAction below replaces any action under
        // the same id.
        super.createActions();

        // The action reads its label and related texts from the plugin's resource bundle under the
        // "MleAssistProposal." prefix.
        mContentAssistAction = new ContentAssistAction(Plugin.getDefault().getResourceBundle(), "MleAssistProposal" + ".",
                this);
        mContentAssistAction.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);

        setAction(CONTENT_ASSIST_ACTION_ID, mContentAssistAction);
        // As a state-dependent action, it is enabled or disabled by updateStateDependentActions
        // according to whether the input is modifiable.
        markAsStateDependentAction(CONTENT_ASSIST_ACTION_ID, true);
        // Ctrl+Space, given as character '\0', key code SPACE and mask CTRL, triggers content
        // assist through the editor's activation codes; the accelerator below shows the same key.
        setActionActivationCode(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS, '\0',
                SWT.SPACE, SWT.CTRL);
        mContentAssistAction.setAccelerator(SWT.CTRL | SWT.SPACE);

        // The ruler double click action is contributed by the breakpoint
        // manager extension.
        IVerticalRulerInfo rulerInfo = (IVerticalRulerInfo) getAdapter(IVerticalRulerInfo.class);
        try {
            // Exactly one contribution is expected. The class is loaded through the contributing
            // bundle and needs a public constructor taking (ITextEditor, IVerticalRulerInfo). Any
            // failure along the way is logged, and no ruler double-click action is registered.
            IConfigurationElement ce[] = ExtensionPointUtil.getConfigurationElementsFor(
                    "com.m7.nitrox.manageJspBreakpoint", "breakpointmanager");
            if (ce.length != 1) {
                LogMgr.getLog("EclipseTextEditor").error(
                        "incorrect number of extensions for com.m7.nitrox.manageJspBreakpoint. "
                                + "Expected 1, found:" + ce.length);
            } else {
                String className = ce[0].getAttribute("class");
                Bundle pluginBundle = Platform.getBundle(ce[0].getNamespaceIdentifier());
                Class manageBreakpoint = pluginBundle.loadClass(className);
                Constructor ctr = manageBreakpoint.getConstructor(new Class[] { ITextEditor.class, IVerticalRulerInfo.class });
                mManageBreakpointRulerAction = (Action) ctr.newInstance(new Object[] { this, rulerInfo });
                mManageBreakpointRulerAction.setActionDefinitionId("RulerDoubleClick");
                setAction("RulerDoubleClick", mManageBreakpointRulerAction);
            }
        } catch (Throwable t) {
            LogMgr.getUnhandledExceptionLogger().error(t);
        }
        // Marked state-dependent even when no action was registered under this id.
        markAsStateDependentAction("RulerDoubleClick", true);
    }

    /**
     * Returns true if the contents of the attached editor may be modified.
     */
    @Override
    public boolean isEditorInputModifiable() {
        IEditorInput input = getEditorInput();
        // File inputs are modifiable exactly when the file is not read-only; other inputs are left
        // to the superclass.
        boolean isFile = (input instanceof IFileEditorInput) && (((IFileEditorInput) input).getFile() != null);

        if (!isFile) {
            return super.isEditorInputModifiable();
        }

        return !((IFileEditorInput) input).getFile().isReadOnly();
    }

    /**
     * When a read-only file becomes editable, registers the content assist
     * processors again for all configured content types.
     */
    @Override
    protected void validateState(IEditorInput input) {
        // Editability is captured before super.validateState, which can change the file's
        // read-only state.
        boolean isFile = (input instanceof IFileEditorInput) && (((IFileEditorInput) input).getFile() != null);
        boolean isEditable = false;

        if (isFile) {
            isEditable = !((IFileEditorInput) input).getFile().isReadOnly();
        }

        super.validateState(input);

        if (isFile) {
            // True only when the file was read-only before validateState and is writable now; only
            // then are the processors registered again.
            if ((isEditable != !((IFileEditorInput) input).getFile().isReadOnly()) && !isEditable) {
                StructuredTextViewer viewer = (StructuredTextViewer) getSourceViewer();
                StructuredContentAssistant assistant = (StructuredContentAssistant) getSourceViewerConfiguration()
                        .getContentAssistant(getSourceViewer());

                String[] types = getSourceViewerConfiguration().getConfiguredContentTypes(getSourceViewer());

                // For each configured content type, the configuration's processors are set on the
                // assistant. A type whose lookup fails returns null and is skipped.
                for (int i = 0; i < types.length; i++) {
                    String type = types[i];
                    IContentAssistProcessor[] processors = getContentAssistProcessors(getSourceViewer(), type);
                    if (processors != null) {
                        for (int j = 0; j < processors.length; j++) {
                            assistant.setContentAssistProcessor(processors[j], type);
                        }
                    }
                }
                return;
            }
        }
    }

    private IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer, String type) {
        StructuredTextViewerConfiguration conf = (StructuredTextViewerConfiguration) getSourceViewerConfiguration();
        try {
            // getContentAssistProcessors is called by name through ReflectionUtil. Any exception
            // is logged and null is returned, which validateState skips.
            return (IContentAssistProcessor[]) ReflectionUtil.invoke(conf, "getContentAssistProcessors", new Class[] {
                    ISourceViewer.class, String.class }, new Object[] { sourceViewer, type });
        } catch (Exception e) {
            LogMgr.getUnhandledExceptionLogger().error(e);
            return null;
        }
    }

    public void updateMarkers() {
        try {
            ((AbstractMarkerAnnotationModel) getSourceViewer().getAnnotationModel()).updateMarkers(getSourceViewer()
                    .getDocument());
        } catch (CoreException e) {
            LogMgr.getUnhandledExceptionLogger().error("updateMarkers failed", e);
        }
    }

    /**
     * For our timers
     */
    public void doCompletion() {
        // Requires createActions to have created the action.
        mContentAssistAction.run();
    }

    /**
     * Delegates saving to the main editor part of the source pane.
     */
    public void doSave(IProgressMonitor monitor) {
        mSourcePane.getMainEditorPart().doSave(monitor);
    }

    /** Delegates to the main editor part */
    public void doRevertToSaved() {
        mSourcePane.getMainEditorPart().doRevertToSaved();
    }

    /** Delegates to the main editor part */
    public void doSaveAs() {
        mSourcePane.getMainEditorPart().doSaveAs();
    }

    public boolean isSaveAsAllowed() {
        // Save-as is allowed exactly when the main editor part allows it.
        return mSourcePane.getMainEditorPart().isSaveAsAllowed();
    }

    public ISourceViewer getViewer() {
        return getSourceViewer();
    }

    public void setAssistant(ContentAssistant assistant) {
        mAssistant = assistant;
    }

    protected IAnnotationAccess createAnnotationAccess() {
        // Annotations are drawn through MleAnnotationAccess, using the default marker annotation
        // preferences.
        return new MleAnnotationAccess(new MarkerAnnotationPreferences());
    }

    /**
     * Empty body; the only encoding handling here is in doSetInput, for tag files.
     */
    protected void installEncodingSupport() {
    }

    /**
     * Adapts to the source viewer when an {@link ITextViewer} is requested.
     */
    @Override
    public Object getAdapter(Class adapter) {
        // Requests for ITextViewer return the source viewer itself, which may be null before
        // createPartControl.
        if (ITextViewer.class.equals(adapter)) {
            return getSourceViewer();
        } else {
            return super.getAdapter(adapter);
        }

    }

    public ISourceViewer getInternalSourceViewer() {
        return getSourceViewer();
    }

    public SourceViewerConfiguration getInternalSourceConfig() {
        return getSourceViewerConfiguration();
    }

    /**
     * Package-private access to the viewer's document; the viewer must exist.
     */
    IDocument getDocument() {
        return getSourceViewer().getDocument();
    }

    /**
     * Updates the editor state if the document's file exists.
     */
    public void updateStateFromFile() {
        // Editor state is refreshed only when the document URL maps to a local file that exists. A
        // URL with no file, or a missing file, changes nothing.
        if (mSourcePane != null) {
            URL url = mSourcePane.getDocument().getDocumentUrl();
            File file = UrlUtil.getUrlFile(url);
            if ((file != null) && file.exists()) {
                updateState(getEditorInput());
            }
        }
    }

    public EclipseSourcePane getSourcePane() {
        return mSourcePane;
    }

    /**
     * Returns a navigation location that does not hold the current selection.
     */
    public INavigationLocation createEmptyNavigationLocation() {
        // The flag false builds a location without the current selection; createNavigationLocation
        // below passes true.
        return new MleNavigationLocation(this, false);
    }

    public INavigationLocation createNavigationLocation() {
        return new MleNavigationLocation(this, true);
    }

    /**
     * Passes the change on to the superclass once the editor is configured and
     * repaints the text presentation.
     */
    @Override
    protected void handlePreferenceStoreChanged(org.eclipse.jface.util.PropertyChangeEvent event) {
        // The superclass is not called before a configuration exists. The presentation is
        // invalidated whenever a viewer exists, so color changes repaint the text.
        if (getSourceViewerConfiguration() != null) {
            super.handlePreferenceStoreChanged(event);
        }

        if (getSourceViewer() != null) {
            getSourceViewer().invalidateTextPresentation();
        }
    }

    public boolean isNavigating() {
        // Holds only what setNavigating last stored; nothing else here changes it.
        return mIsNavigating;
    }

    public void setNavigating(boolean isNavigating) {
        this.mIsNavigating = isNavigating;
    }
}
