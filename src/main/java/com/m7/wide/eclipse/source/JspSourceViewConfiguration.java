/*
 * Configures JSP source viewers. For EL, directive, Java scriptlet, delimiter and HTML default
 * partitions it returns a TagContentAssistProcessor in place of the WTP processors. It records
 * those WTP processors per partition type so callers can fetch them through
 * IWTPProxySourceConfiguration. Hyperlinks go through an MleHyperlinkDetector, while the
 * superclass detectors are cached and offered as the originals.
 */
package com.m7.wide.eclipse.source;

import com.m7.wide.eclipse.source.completion.TagContentAssistProcessor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jst.jsp.ui.StructuredTextViewerConfigurationJSP;
import org.eclipse.jst.jsp.ui.internal.contentassist.JSPContentAssistProcessor;
import org.eclipse.jst.jsp.ui.internal.contentassist.JSPELContentAssistProcessor;
import org.eclipse.jst.jsp.ui.internal.contentassist.JSPJavaContentAssistProcessor;

public class JspSourceViewConfiguration extends StructuredTextViewerConfigurationJSP implements
        IWTPProxySourceConfiguration {

    /**
     * Maps a partition type to the WTP processor replaced for it. It stays empty until
     * getContentAssistProcessors handles one of the listed partitions, so earlier lookups return
     * null.
     */
    private Map mOriginalContentAssistans = new HashMap();

    private IHyperlinkDetector[] mSuperDetectors;

    protected IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer,
            String partitionType) {
        if(partitionType == "org.eclipse.jst.jsp.SCRIPT.JSP_EL"
                || partitionType == "org.eclipse.jst.jsp.SCRIPT.JSP_EL2"){
                // Both EL partition types record a new JSPELContentAssistProcessor under their own
                // key only.
                mOriginalContentAssistans.put(partitionType, new JSPELContentAssistProcessor());
                return new IContentAssistProcessor[]{
                        new TagContentAssistProcessor(null,sourceViewer,null,this)                    
                };
        }
        if(partitionType == "org.eclipse.jst.jsp.JSP_DIRECTIVE"
           || partitionType == "org.eclipse.jst.jsp.SCRIPT.JAVA" 
           || partitionType == "org.eclipse.jst.jsp.SCRIPT.DELIMITER"
           || partitionType == "org.eclipse.wst.html.HTML_DEFAULT"){
                // Order matters: the entry for the requested type is written first, then the three
                // fixed entries overwrite it. A SCRIPT.JAVA request first stores
                // JSPContentAssistProcessor, then the next put replaces it with
                // JSPJavaContentAssistProcessor. A JSP_DIRECTIVE request leaves four entries:
                // directive and HTML default map to JSPContentAssistProcessor, and Java and
                // delimiter map to JSPJavaContentAssistProcessor.
                mOriginalContentAssistans.put(partitionType, new JSPContentAssistProcessor());
                mOriginalContentAssistans.put("org.eclipse.jst.jsp.SCRIPT.JAVA", new JSPJavaContentAssistProcessor());
                mOriginalContentAssistans.put("org.eclipse.jst.jsp.SCRIPT.DELIMITER", new JSPJavaContentAssistProcessor());
                mOriginalContentAssistans.put("org.eclipse.wst.html.HTML_DEFAULT", new JSPContentAssistProcessor());
                return new IContentAssistProcessor[]{
                        new TagContentAssistProcessor(null,sourceViewer,null,this)                    
                };
        }
        // Any other partition keeps the stock JSP processors and records nothing.
        return super.getContentAssistProcessors(sourceViewer, partitionType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.m7.wide.eclipse.source.IWTPProxySourceConfiguration#getOriginalContentAssistant(java.lang.String)
     */
    public IContentAssistProcessor getOriginalContentAssistant(String contentType) {
        return (IContentAssistProcessor) mOriginalContentAssistans.get(contentType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.m7.wide.eclipse.source.IWTPProxySourceConfiguration#getOriginalHyperlinkDetectors(org.eclipse.jface.text
     * .ITextViewer)
     */
    public IHyperlinkDetector[] getOriginalHyperlinkDetectors(ITextViewer sourceViewer) {
        // Casts to ISourceViewer for the superclass call. The cached array is shared with
        // getHyperlinkDetectors, so whichever runs first fetches it.
        if (mSuperDetectors == null) mSuperDetectors = super
                .getHyperlinkDetectors((ISourceViewer) sourceViewer);
        return mSuperDetectors;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.text.source.SourceViewerConfiguration#getHyperlinkDetectors(org.eclipse.jface.text.source
     * .ISourceViewer)
     */
    public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
        if (mSuperDetectors == null) mSuperDetectors = super
                .getHyperlinkDetectors(sourceViewer);
        // Only the MleHyperlinkDetector is returned; the WTP detectors are reached through
        // getOriginalHyperlinkDetectors.
        return new IHyperlinkDetector[] {
                new MleHyperlinkDetector(sourceViewer, this)
        };
    }

}
