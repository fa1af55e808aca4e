/*
 * Bridges a markup document's source pane to an Eclipse text editor. Until getRootComponent first
 * runs, setSourceText, replaceSource and getSourceText work on the mText buffer. createTextEditor
 * then builds the editor inside mContainer, loads the buffered text into the viewer's document and
 * drops the buffer; after that every text call goes to the editor. Viewer edits come back through
 * documentChanged to sourceChanged, and viewer selections through selectionChanged to
 * sourceSelectionChanged. setContainer and setMainEditorPart must be called before
 * getRootComponent, since createTextEditor uses both.
 */
package com.m7.wide.eclipse.doceditor;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.SourcePane;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.eclipse.source.MleSourceConfiguration;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.Range;

import java.net.URL;
import java.util.List;

import javax.swing.SwingUtilities;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextActivation;

/**
 * Source pane of a document editor, shown in Eclipse by a structured text
 * editor. The text editor is created with the pane's page, inside the main
 * editor part; until then the pane keeps the source text itself.
 */
public class EclipseSourcePane extends SourcePane implements ISelectionChangedListener, IDocumentListener {
    /**
     * One helper is shared by every pane.
     */
    private static final Helper sHelper = new Eclipse3Helper();

    private DynamicMultiPageEditor mMainEditorPart;
    private EclipseTextEditor mTextEditor;
    private MleSourceConfiguration mMleSourceConfiguration;
    private Composite mContainer;
    private Composite mRoot;
    /** The source text while there is no text editor */
    private StringBuffer mText = new StringBuffer();
    /** The key binding context activated while the pane is shown */
    IContextActivation mKeyBindingActivation;

    public EclipseSourcePane(Document doc) {
        super(doc);
    }

    public void setMainEditorPart(DynamicMultiPageEditor editorPart) {
        mMainEditorPart = editorPart;
    }

    public DynamicMultiPageEditor getMainEditorPart() {
        return mMainEditorPart;
    }

    public EclipseTextEditor getTextEditor() {
        return mTextEditor;
    }

    public void setMleSourceConfiguration(MleSourceConfiguration configuration) {
        mMleSourceConfiguration = configuration;
    }

    public MleSourceConfiguration getMleSourceConfiguration() {
        return mMleSourceConfiguration;
    }

    public void setContainer(Object container) {
        // Anything but a Composite fails here with a ClassCastException.
        mContainer = (Composite) container;
    }

    /**
     * The composite of the text editor, created on the first call inside the
     * container the pane was given.
     */
    public Object getRootComponent() {
        // The editor is built on the first call only, and later calls return the same composite.
        if (mRoot == null) {
            createTextEditor();
        }
        return mRoot;
    }

    private void createTextEditor() {
        // FillLayout lets the editor control fill the composite.
        mRoot = new Composite(mContainer, SWT.NONE);
        mRoot.setLayout(new FillLayout());
        mTextEditor = sHelper.createTextEditor(this);
        try {
            // An init failure is logged, and creation continues with createPartControl.
            mMainEditorPart.initEclipseSourceEditor(mTextEditor);
        } catch (PartInitException e) {
            LogMgr.getUnhandledExceptionLogger().error("source editor init failed", e);
        }
        mTextEditor.createPartControl(mRoot);

        IDocument document = mTextEditor.getViewer().getDocument();
        // the editor read the file; the pane's text is the document's source
        if (!document.get().equals(mText.toString())) {
            document.set(mText.toString());
        }
        // The buffer is dropped here; from now on mTextEditor is non-null, and every text method
        // goes to the editor.
        mText = null;
        // The listener is registered after the text is loaded, so loading the buffered text is not
        // reported back through documentChanged as an edit.
        document.addDocumentListener(this);

        // Focus changes of the text widget are forwarded as the pane's own focus changes.
        mTextEditor.getViewer().getTextWidget().addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                sourceFocusGained();
            }

            public void focusLost(FocusEvent e) {
                sourceFocusLost();
            }
        });
        // On disposal the key context is released, the document listener detached and the editor
        // disposed, in that order.
        mRoot.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                sHelper.adjustKeyBinding(EclipseSourcePane.this, false);
                mTextEditor.getViewer().getDocument().removeDocumentListener(EclipseSourcePane.this);
                mTextEditor.dispose();
            }
        });
        // Sets the initial folding regions for the text just loaded.
        sHelper.updateProjectionAnnotations(mTextEditor);
    }

    public void setHidden(boolean isHidden) {
        super.setHidden(isHidden);
        // Before the editor exists, only the base state changes; afterwards key bindings and
        // editor actions follow visibility.
        if (mTextEditor != null) {
            sHelper.adjustKeyBinding(this, !isHidden);
            if (isHidden) {
                mTextEditor.uninstallActions();
            } else {
                mTextEditor.installActions();
            }
        }
    }

    public void setSourceText(String text) {
        if (mTextEditor == null) {
            mText.setLength(0);
            mText.append(text);
        } else if (!text.equals(mTextEditor.getSourceText())) {
            mTextEditor.getViewer().getDocument().set(text);
        }
    }

    public String getSourceText() {
        return (mTextEditor == null) ? mText.toString() : mTextEditor.getSourceText();
    }

    public void replaceSource(Range range, String newText) {
        if (mTextEditor == null) {
            // The end index is offset plus length, so range (5, 3) replaces the characters 5 to 7.
            mText.replace(range.mOffset, range.mOffset + range.mLength, newText);
        } else {
            mTextEditor.replaceSource(range, newText);
        }
    }

    /**
     * Validates the document and shows its messages as markers of its file.
     */
    public void refreshErrorMarkers() {
        final URL url = mDocument.getDocumentUrl();
        // A document without a URL has no file to mark.
        if (url == null) {
            return;
        }
        // Validation runs on the calling thread, and only showing the messages moves to the Swing
        // thread.
        final List messages = mDocument.validate();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                WideEnv.getEnv().showFileMessages(url, messages);
            }
        });
    }

    public void syncDocument() {
        // Read before super.syncDocument, so folding is recomputed only when the document was out
        // of sync on entry.
        boolean wasOutOfSync = isDocumentOutOfSync();
        super.syncDocument();
        if (wasOutOfSync && mTextEditor != null) {
            sHelper.updateProjectionAnnotations(mTextEditor);
        }
    }

    protected Range getSourceSelectionRange() {
        // Without an editor, the selection is empty at offset 0.
        return (mTextEditor == null) ? new Range(0, 0) : mTextEditor.getSelectionRange();
    }

    protected void setSourceSelectionRange(Range srcRange, boolean isCaretAtRangeEnd) {
        if (mTextEditor != null) {
            mTextEditor.setSelectionRange(srcRange, isCaretAtRangeEnd, false);
        }
    }

    public boolean isCaretAtSelectionEnd() {
        // Without an editor, the caret counts as being at the end.
        return (mTextEditor == null) || mTextEditor.isCaretAtSelectionEnd();
    }

    public void setAutoScrolls(boolean scrolls) {
        if (mTextEditor != null) {
            mTextEditor.setAutoScrolls(scrolls);
        }
    }

    public void selectAll() {
        if (mTextEditor != null) {
            mTextEditor.selectAll();
        }
    }

    public void revealSelection() {
        if (mTextEditor != null) {
            mTextEditor.revealSelection();
        }
    }

    /** The caret moved without a selection */
    public void caretMoved(int offset) {
        // A bare caret is reported as an empty range with the caret at its end.
        sourceSelectionChanged(new Range(offset, 0), true);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        if (event.getSelection() instanceof ITextSelection) {
            ITextSelection sel = (ITextSelection) event.getSelection();
            // The caret side is not in the event, so it is asked from the editor.
            sourceSelectionChanged(new Range(sel.getOffset(), sel.getLength()), isCaretAtSelectionEnd());
        }
    }

    /**
     * Left empty, since the pane reacts only after a change is made.
     */
    public void documentAboutToBeChanged(DocumentEvent event) {
    }

    public void documentChanged(DocumentEvent event) {
        // The event's length is that of the replaced text. Typing "x" at 12 reports range (12, 0)
        // with "x", and replacing 4 characters at 20 with "ab" reports (20, 4) with "ab".
        sourceChanged(new Range(event.getOffset(), event.getLength()), event.getText());
    }
}
