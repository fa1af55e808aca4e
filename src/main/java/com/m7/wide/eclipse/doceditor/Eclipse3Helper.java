/*
 * Supplies the Eclipse 3 specifics that EclipseSourcePane calls through Helper: the text editor it
 * creates, the folding regions of its viewer and the activation of the structured-editor key
 * binding context. Folding is recomputed from the markup document tree. Each start tag with an end
 * tag is mapped to source offsets and kept when it spans several lines, then the projection
 * model's annotations are replaced as a whole. The activation state lives on the pane's
 * mKeyBindingActivation, so activation and deactivation pair up across calls.
 */
package com.m7.wide.eclipse.doceditor;

import com.m7.wide.eclipse.source.Eclipse3TextEditor;
import com.m7.wide.eclipse.source.EclipseTextEditor;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.ui.contexts.IContextService;

/**
 * The hooks for Eclipse 3 and later: source editors with folding.
 */
public class Eclipse3Helper extends Helper {
    /** Key binding context of the structured text editors */
    private static final String EDITOR_SCOPE = "org.eclipse.wst.sse.ui.structuredTextEditorScope";

    public EclipseTextEditor createTextEditor(EclipseSourcePane pane) {
        return new Eclipse3TextEditor(pane);
    }

    /**
     * Sets the folding regions to the tags that span more than one line.
     */
    public void updateProjectionAnnotations(EclipseTextEditor textEditor) {
        ISourceViewer viewer = textEditor.getViewer();
        // Without a projection viewer or a source pane there is nothing to fold.
        if (!(viewer instanceof ProjectionViewer) || textEditor.getSourcePane() == null) {
            return;
        }
        ProjectionAnnotationModel model = ((ProjectionViewer) viewer).getProjectionAnnotationModel();
        // A viewer without a projection annotation model gets no folding either.
        if (model == null) {
            return;
        }
        Document doc = textEditor.getSourcePane().getDocument();
        List positions = new ArrayList();
        collectFoldingPositions(doc, doc.getRootElement(), viewer.getDocument(), positions);

        // Every old annotation is removed, so the collapsed state of earlier folds is not carried
        // into the new set.
        List deleted = new ArrayList();
        for (Iterator it = model.getAnnotationIterator(); it.hasNext();) {
            deleted.add(it.next());
        }
        Map added = new HashMap();
        for (int i = 0; i < positions.size(); i++) {
            added.put(new ProjectionAnnotation(), positions.get(i));
        }
        // One call removes the old set and adds the new one.
        model.modifyAnnotations((Annotation[]) deleted.toArray(new Annotation[deleted.size()]), added, null);
    }

    private void collectFoldingPositions(Document doc, DocumentElement elem, IDocument text, List positions) {
        if (elem == null) {
            return;
        }
        for (int i = 0; i < elem.getChildrenCount(); i++) {
            DocumentElement child = elem.getChild(i);
            // External elements and non-tag children are never folded, yet their children are
            // still visited below.
            if (child instanceof TagElem && !child.isExternal()) {
                DocumentElement endTag = ElementUtil.getEndTag(child);
                if (endTag != null) {
                    // The fold runs from the start tag through the end tag: a start at 10 and an
                    // end tag at 40 of length 6 give the model range (10, 36).
                    int end = endTag.getModelOffset() + endTag.getModelLength();
                    // Model offsets are converted to source offsets, since the viewer's document
                    // holds the source text.
                    Range src = DocumentUtil.docToSourceRange(doc,
                            new Range(child.getModelOffset(), end - child.getModelOffset()), new Range());
                    try {
                        int firstLine = text.getLineOfOffset(src.mOffset);
                        int lastLine = text.getLineOfOffset(src.mOffset + src.mLength);
                        if (lastLine > firstLine) {
                            int start = text.getLineOffset(firstLine);
                            int stop = text.getLineOffset(lastLine) + text.getLineLength(lastLine);
                            positions.add(new Position(start, stop - start));
                        }
                    } catch (BadLocationException e) {
                        // the text and the document are out of sync: no folding for this tag
                    }
                }
            }
            // Recursion is pre-order, so nested tags add their own folds after their parent's.
            collectFoldingPositions(doc, child, text, positions);
        }
    }

    /**
     * While the pane is shown, the key bindings of the structured text editors are
     * active in the main editor part.
     */
    public void adjustKeyBinding(EclipseSourcePane pane, boolean enable) {
        if (pane.getMainEditorPart() == null || pane.getMainEditorPart().getSite() == null) {
            return;
        }
        IContextService service = pane.getMainEditorPart().getSite()
                .getService(IContextService.class);
        if (service == null) {
            return;
        }
        // Activation happens only when none is held and deactivation only when one is, so repeated
        // calls with the same flag change nothing.
        if (enable && pane.mKeyBindingActivation == null) {
            pane.mKeyBindingActivation = service.activateContext(EDITOR_SCOPE);
        } else if (!enable && pane.mKeyBindingActivation != null) {
            service.deactivateContext(pane.mKeyBindingActivation);
            pane.mKeyBindingActivation = null;
        }
    }
}
