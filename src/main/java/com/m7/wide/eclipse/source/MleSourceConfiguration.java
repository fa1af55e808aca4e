/*
 * Sets up an Eclipse source viewer for a markup document by mapping each mle-* partition type to
 * its own syntax-highlighting scanner, content-assist processor and double-click strategy. The
 * constructor decides once whether the document can be partitioned (a null document counts as
 * yes). That decision picks either the custom mle-* setup or the superclass defaults for
 * highlighting and content types. Content assist, reconciling and HTML information popups are
 * built only when a document is present. The constructor registers the configuration with the
 * source pane, and the content assistant is also handed to the pane's text editor.
 */
package com.m7.wide.eclipse.source;

import com.bea.workshop.common.ui.systemresources.ColorKey;
import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.eclipse.source.annotation.MleAnnotationHover;
import com.m7.wide.eclipse.source.annotation.MleTagTextHover;
import com.m7.wide.eclipse.source.completion.TagContentAssistProcessor;
import com.m7.wide.eclipse.source.syntaxhighlight.CssScanner;
import com.m7.wide.eclipse.source.syntaxhighlight.JavaScriptScaner;
import com.m7.wide.eclipse.source.syntaxhighlight.LanguageScriptScanner;
import com.m7.wide.eclipse.source.syntaxhighlight.MleEntityScanner;
import com.m7.wide.eclipse.source.syntaxhighlight.MlePartitionner;
import com.m7.wide.eclipse.source.syntaxhighlight.MleTagScanner;
import com.m7.wide.eclipse.source.syntaxhighlight.MleTextScanner;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.assist.DocSyntaxHilitePartitionner;

import java.lang.reflect.Constructor;

import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jdt.internal.ui.text.java.JavaDoubleClickSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;

/**
 * Source viewer configuration used for MLE documents.
 */

public class MleSourceConfiguration extends SourceViewerConfiguration
{
    private EclipseSourcePane        mSourcePane;
    private String                  mExtension;
    /**
     * May be null; then content assist, the reconciler and the information control creator are all
     * disabled (their getters return null).
     */
    private Document                mWideDoc;
    /**
     * Computed once in the constructor and never updated, so a document that changes later keeps
     * the original choice.
     */
    private boolean                 mHasPartitionner;
    private MleTagTextHover     mTextHover;
    /**
     * Cache for the reflectively created Java processor; it stays null until a creation attempt
     * succeeds.
     */
    private IContentAssistProcessor mJavaAssistantProcessor;
    private IPreferenceStore        mPreferenceStore;


    public MleSourceConfiguration(Document doc, EclipseSourcePane srcPane)
    {
        mSourcePane = srcPane;
        mWideDoc =  doc;
        // A null document skips the canHandle check and is treated as partitionable.
        mHasPartitionner = mWideDoc == null || MlePartitionner.canHandle(mWideDoc);
        mSourcePane.setMleSourceConfiguration(this);
    }


    /**
     * @see SourceViewerConfiguration#getPresentationReconciler(ISourceViewer)
     */
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer)
    {
        // Each mle-* type gets one DefaultDamagerRepairer that acts as both damager and repairer,
        // so a changed region is re-scanned by the same scanner that colours it.
        if (mHasPartitionner)
        {
            // A new reconciler and new scanners are built on every call, because each scanner
            // helper constructs a fresh instance.
            PresentationReconciler reconciler = new PresentationReconciler();
            DefaultDamagerRepairer dr;

            // Tags...

            dr = new DefaultDamagerRepairer(getTagScanner());
            reconciler.setDamager(dr, "mle-tag");
            reconciler.setRepairer(dr, "mle-tag");

            // Entities ...

            dr = new DefaultDamagerRepairer(getEntityScanner());
            reconciler.setDamager(dr, "mle-entity");
            reconciler.setRepairer(dr, "mle-entity");

            // Text ...

            dr = new DefaultDamagerRepairer(getTextScanner());
            reconciler.setDamager(dr, "mle-text");
            reconciler.setRepairer(dr, "mle-text");

            // Style ...

            dr = new DefaultDamagerRepairer(getCssScanner());
            reconciler.setDamager(dr, "mle-style");
            reconciler.setRepairer(dr, "mle-style");

            // Non-code javascript...

            dr = new DefaultDamagerRepairer(getJavaScriptScanner());
            reconciler.setDamager(dr, "mle-javascript");
            reconciler.setRepairer(dr, "mle-javascript");


            // Language script

            dr = new DefaultDamagerRepairer(getLanguageScriptScanner(mWideDoc));
            reconciler.setDamager(dr, "mle-language-script");
            reconciler.setRepairer(dr, "mle-language-script");

            return reconciler;
        }

        // Without the partitioner the viewer falls back to the default single-type reconciler.
        return super.getPresentationReconciler(sourceViewer);
    }

    /**
     * @see SourceViewerConfiguration#getDefaultPrefixes(ISourceViewer, String)
     */
    public String[] getDefaultPrefixes(ISourceViewer sourceViewer, String contentType)
    {
        return super.getDefaultPrefixes(sourceViewer, contentType);
    }

    /**
     * @see SourceViewerConfiguration#getIndentPrefixes(ISourceViewer, String)
     */
    public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType)
    {
        assert(false);
        return null;
    }



    /**
     * @see SourceViewerConfiguration#getContentAssistant(ISourceViewer)
     */
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
    {
        if (mWideDoc == null)
            return null;

        mWideDoc.getMetaData().isHtml();

        // Auto-activation and auto-insert are enabled here and again below; the second setting is
        // the one left in effect.
        ContentAssistant assistant = new ContentAssistant();

        assistant.enableAutoActivation(true);
        assistant.enableAutoInsert(true);

        TagContentAssistProcessor proc;

        // Four separate processors with identical arguments are created, one each for mle-tag,
        // mle-text, mle-entity and mle-language-script; mle-style and mle-javascript get none. The
        // last argument is null because there is no proxy configuration in this setup.
        proc = new TagContentAssistProcessor(mWideDoc, sourceViewer, mSourcePane, null);
        assistant.setContentAssistProcessor(proc, "mle-tag");

        proc = new TagContentAssistProcessor(mWideDoc, sourceViewer, mSourcePane, null);
        assistant.setContentAssistProcessor(proc, "mle-text");

        proc = new TagContentAssistProcessor(mWideDoc, sourceViewer, mSourcePane, null);
        assistant.setContentAssistProcessor(proc, "mle-entity");

        proc = new TagContentAssistProcessor(mWideDoc, sourceViewer, mSourcePane, null);
        assistant.setContentAssistProcessor(proc, "mle-language-script");

        // Now tweak more presentation details

        assistant.setAutoActivationDelay(700);
        assistant.enableAutoActivation(true);
        assistant.enableAutoInsert(true);
        // Light pink background (RGB 255, 235, 235) shared by the context-information popup and
        // the proposal list.
        Color c = new ColorKey(0xFF, 0xEB, 0xEB).getColor();
        assistant.setContextInformationPopupBackground(c);
        assistant.setProposalSelectorBackground(c);

        // Additional proposal info is shown through the HTML-rendering creator defined below.
        assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
        // Also stores the assistant on the pane's text editor, so the editor can reach the same
        // instance the viewer uses.
        mSourcePane.getTextEditor().setAssistant(assistant);

        return assistant;
    }

    /**
     * @see SourceViewerConfiguration#getReconciler(ISourceViewer)
     */
    public IReconciler getReconciler(ISourceViewer sourceViewer)
    {
        if (mWideDoc == null)
            return null;

        // The false flag makes the reconciler non-incremental, so the strategy is handed the whole
        // document rather than only the changed region.
        MLEReconcilingStrategy reconcileStrategy = new MLEReconcilingStrategy(mSourcePane);
        MonoReconciler         reconciler        = new MonoReconciler(reconcileStrategy, false);

        // The delay before reconciling comes from the main editor's source-sync setting, not a
        // fixed value.
        int delay = mSourcePane.getMainEditorPart().getEditor().getSourceSyncDelay();

        reconciler.setDelay(delay);

        return reconciler;
    }

    public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer)
    {
        if (mWideDoc == null)
            return null;

        // Each popup is a DefaultInformationControl whose text is rendered through an HTML
        // presenter, so processors can return HTML-formatted info.
        return new IInformationControlCreator()
        {
            public IInformationControl createInformationControl(Shell parent)
            {
                return new DefaultInformationControl(parent, 0, new HTMLTextPresenter(true));
            }
        };
    }

    /**
     * @see SourceViewerConfiguration#getConfiguredContentTypes(ISourceViewer)
     * This list is used primarily by the SourceViewer instance to compute partitions.
     */
    public String[] getConfiguredContentTypes(ISourceViewer sourceViewer)
    {
        // Must list the same types the partitioner produces, because the viewer only sets up
        // per-type services for the types returned here.
        if (mHasPartitionner)
            return DocSyntaxHilitePartitionner.sLegalContentTypes;

        return super.getConfiguredContentTypes(sourceViewer);
    }

    /**
     * @see SourceViewerConfiguration#getDoubleClickStrategy(ISourceViewer, String)
     */
    public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType)
    {
        // Only tag, entity and language-script partitions get custom selection; all other types
        // use the superclass strategy.
        if ("mle-tag".equals(contentType))
            return new TagDoubleClickStrategy(mWideDoc);

        if ("mle-entity".equals(contentType))
            return new EntityDoubleClickStrategy();

        if ("mle-language-script".equals(contentType))
        {
            // Language-script regions use JDT's Java selector, so double-clicks select Java-style
            // identifiers and bracketed ranges.
            return new JavaDoubleClickSelector();
        }

        return super.getDoubleClickStrategy(sourceViewer, contentType);
    }


    private ITokenScanner getTextScanner()
    {
        return new MleTextScanner();
    }

    private ITokenScanner getEntityScanner()
    {
        return new MleEntityScanner();
    }

    private ITokenScanner getTagScanner()
    {
        return new MleTagScanner(mWideDoc);
    }

    private ITokenScanner getJavaScriptScanner()
    {
        return new JavaScriptScaner();
    }

    private ITokenScanner getLanguageScriptScanner(Document doc)
    {
        return new LanguageScriptScanner(doc);
    }

    private ITokenScanner getCssScanner()
    {
        return new CssScanner();
    }

    /**
     * Returns a new MleAnnotationHover for every call, whatever the viewer.
     */
    public org.eclipse.jface.text.source.IAnnotationHover getAnnotationHover(
            org.eclipse.jface.text.source.ISourceViewer sourceViewer)
    {
        return new MleAnnotationHover();
    }

    @Override
    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType)
    {
        // No text hover is offered for any content type.
        return null;
    }

    /**
     * if the java assist should handle the language script partitions
     * return the java content assist processor
     * otherwise return null
     */
    public IContentAssistProcessor getJavaAssistantInstance(ISourceViewer sourceViewer)
    {
        // Creation is attempted only for documents of type text/jsp and only while nothing is
        // cached.
        if (this.mJavaAssistantProcessor == null
            && "text/jsp".equals(mWideDoc.getMetaData().getDocumentType()))
        {

            try
            {
                // The processor class is looked up by name in the com.m7.nitrox.jsp plugin and
                // must have a constructor taking (Document, ISourceViewer, EclipseSourcePane).
                @SuppressWarnings("unchecked")
                Constructor ctr = PluginAwareClassFinder
                    .getClass("com.m7.wide.jsp.eclipse.source.completion.java.JavaContentAssistProcessor",
                        "com.m7.nitrox.jsp").getConstructor(
                            new Class[]
                                { Document.class, ISourceViewer.class, EclipseSourcePane.class });
                this.mJavaAssistantProcessor = (IContentAssistProcessor) ctr.newInstance(new Object[]
                    { mWideDoc, sourceViewer, mSourcePane });
            }
            catch (Throwable t)
            {
                // Any failure, including a missing class or constructor, is only logged; the field
                // stays null, so null is returned and the next call tries again.
                LogMgr.getUnhandledExceptionLogger().error(t);
            }
        }
        return mJavaAssistantProcessor;
    }

    public int getTabWidth(ISourceViewer sourceViewer)
    {
        assert(false);
        return 0;
    }
}
