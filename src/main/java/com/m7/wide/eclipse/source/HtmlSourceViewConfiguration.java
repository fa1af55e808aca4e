/*
 * Configures HTML source viewers so that the default HTML partition gets a
 * TagContentAssistProcessor and every hyperlink request goes to an MleHyperlinkDetector. The
 * standard HTML assist processor and the superclass's hyperlink detectors are kept aside and
 * exposed through IWTPProxySourceConfiguration. This configuration is passed to both replacements,
 * giving them access to those originals.
 */
package com.m7.wide.eclipse.source;

import com.m7.wide.eclipse.source.completion.TagContentAssistProcessor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.wst.html.ui.StructuredTextViewerConfigurationHTML;
import org.eclipse.wst.html.ui.internal.contentassist.HTMLContentAssistProcessor;

public class HtmlSourceViewConfiguration extends StructuredTextViewerConfigurationHTML implements
        IWTPProxySourceConfiguration{

    /**
     * Maps a partition type to the WTP processor replaced for it. It is filled only while
     * getContentAssistProcessors handles the HTML default partition, so lookups before that return
     * null.
     */
    private Map mOriginalContentAssistans = new HashMap();

    /**
     * Superclass detectors, fetched once by whichever of the two hyperlink methods runs first and
     * reused afterwards.
     */
    private IHyperlinkDetector[] mSuperDetectors;

    protected IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer,
            String partitionType) {
        
        if(partitionType == "org.eclipse.wst.html.HTML_DEFAULT"){
            // Each call stores a new HTMLContentAssistProcessor, replacing the previous one.
            mOriginalContentAssistans.put("org.eclipse.wst.html.HTML_DEFAULT", new HTMLContentAssistProcessor());
            return new IContentAssistProcessor[]{
                    new TagContentAssistProcessor(null,sourceViewer,null,this)                    
            };
        }
        
        // Every other partition keeps the stock HTML processors and records nothing.
        return super.getContentAssistProcessors(sourceViewer, partitionType);
    }
    /* (non-Javadoc)
     * @see com.m7.wide.eclipse.source.IWTPProxySourceConfiguration#getOriginalContentAssistant(java.lang.String)
     */
    public IContentAssistProcessor getOriginalContentAssistant(String contentType) {
        return (IContentAssistProcessor)mOriginalContentAssistans.get(contentType);
    }

    /* (non-Javadoc)
     * @see com.m7.wide.eclipse.source.IWTPProxySourceConfiguration#getOriginalHyperlinkDetectors(org.eclipse.jface.text.ITextViewer)
     */
    public IHyperlinkDetector[] getOriginalHyperlinkDetectors(ITextViewer sourceViewer) {
        if(mSuperDetectors==null){
            mSuperDetectors = super.getHyperlinkDetectors((ISourceViewer)sourceViewer);
        }
        return mSuperDetectors;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getHyperlinkDetectors(org.eclipse.jface.text.source.ISourceViewer)
     */
    public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
        if(mSuperDetectors==null){
            mSuperDetectors = super.getHyperlinkDetectors(sourceViewer);
        }
        // A new detector array is built on every call, while the cached superclass detectors
        // remain available to getOriginalHyperlinkDetectors.
        return new IHyperlinkDetector[]{new MleHyperlinkDetector(sourceViewer,this)};
    }
    
}
