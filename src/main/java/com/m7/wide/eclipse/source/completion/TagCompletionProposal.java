/*
 * Wraps one content assistant proposal as an Eclipse completion proposal for the source view.
 * While the user types, the content assist popup calls validate to keep or drop this proposal. On
 * choice it calls apply, which replaces the proposal's range with its replacement string, and
 * getSelection, which places the caret. When a follow-up processor was given, apply also asks for
 * completion again, so a value can be picked right after an attribute name. The relevance passed
 * in ranks this proposal among the others.
 */
package com.m7.wide.eclipse.source.completion;

import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.mldoc.assist.ContentAssistantProposal;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wst.sse.ui.internal.contentassist.IRelevanceCompletionProposal;

/**
 * A document content assist proposal shown in the source view. Applying a
 * follow-up proposal (an attribute name, say) opens the proposals again, for
 * the value.
 */
public class TagCompletionProposal implements ICompletionProposal, ICompletionProposalExtension2,
        IRelevanceCompletionProposal {
    /**
     * Source of the replacement offset, length, text, cursor position and display string;
     * everything this proposal does reads from it.
     */
    private ContentAssistantProposal mProposal;
    private Image mImage;
    /**
     * Only tested for null: any non-null processor makes apply reopen content assist, and the
     * processor itself is never called here.
     */
    private IContentAssistProcessor mFollowUpProcessor;
    /**
     * May be null; when it or its text editor is missing, the viewer's own content assist
     * operation is used instead.
     */
    private EclipseSourcePane mSourcePane;
    private int mRelevance;

    public TagCompletionProposal(ContentAssistantProposal proposal, Image image,
            IContentAssistProcessor followUpProcessor, EclipseSourcePane srcPane, int relevance) {
        mProposal = proposal;
        mImage = image;
        mFollowUpProcessor = followUpProcessor;
        mSourcePane = srcPane;
        mRelevance = relevance;
    }

    public void apply(IDocument document) {
        try {
            // Uses the offsets computed with the proposals, not the caret: offset 10, length 3 and
            // text "table" turn the three characters from 10 into "table".
            document.replace(mProposal.getReplacementOffset(), mProposal.getReplacementLength(),
                    mProposal.getReplacementString());
        } catch (BadLocationException e) {
            // the document changed since the proposals were computed: nothing to replace
        }
    }

    public void apply(final ITextViewer viewer, char trigger, int stateMask, int offset) {
        // The text is replaced first so the follow-up completion sees the inserted text.
        apply(viewer.getDocument());
        if (mFollowUpProcessor != null) {
            // runs once this proposal popup has closed
            Display.getCurrent().asyncExec(new Runnable() {
                public void run() {
                    if (mSourcePane != null && mSourcePane.getTextEditor() != null) {
                        mSourcePane.getTextEditor().doCompletion();
                    } else if (viewer instanceof ITextOperationTarget) {
                        ((ITextOperationTarget) viewer).doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
                    }
                }
            });
        }
    }

    public void selected(ITextViewer viewer, boolean smartToggle) {
    }

    public void unselected(ITextViewer viewer) {
    }

    /** Matches while the text typed since the replacement offset starts the display string */
    public boolean validate(IDocument document, int offset, org.eclipse.jface.text.DocumentEvent event) {
        int start = mProposal.getReplacementOffset();
        // A caret moved before the replacement start, for instance by backspacing past it, drops
        // the proposal.
        if (offset < start) {
            return false;
        }
        try {
            // The text typed since the start: with start 10 and offset 13 these are the three
            // characters from 10 to 12.
            String typed = document.get(start, offset - start);
            // Case is ignored on both sides, so "TA" keeps a proposal shown as "table"; a match on
            // either the display or the replacement string is enough.
            return getDisplayString().toLowerCase().startsWith(typed.toLowerCase())
                    || mProposal.getReplacementString().toLowerCase().startsWith(typed.toLowerCase());
        } catch (BadLocationException e) {
            return false;
        }
    }

    /** The cursor goes where the proposal asks, else after the inserted text */
    public Point getSelection(IDocument document) {
        int cursor = mProposal.getCursorPosition();
        if (cursor < 0) {
            // The cursor position counts from the replacement offset, and a negative value means
            // none was asked for.
            cursor = mProposal.getReplacementString().length();
        }
        // With offset 10, replacement name="" and cursor 6, the caret lands at 16, between the
        // quotes; length 0 selects nothing.
        return new Point(mProposal.getReplacementOffset() + cursor, 0);
    }

    public String getAdditionalProposalInfo() {
        return mProposal.getProposalInfo();
    }

    public String getDisplayString() {
        return mProposal.getDisplayString();
    }

    public Image getImage() {
        return mImage;
    }

    public IContextInformation getContextInformation() {
        // No context information popup is offered for these proposals.
        return null;
    }

    public int getRelevance() {
        return mRelevance;
    }
}
