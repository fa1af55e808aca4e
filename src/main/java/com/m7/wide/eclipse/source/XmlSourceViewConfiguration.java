/*
 * Replaces content assist and hyperlinking in the WTP XML viewer with this package's own
 * components while keeping the originals available. For the two default XML partition types, the
 * tag content-assist processor is installed and plain XML processors are kept in a map. For
 * hyperlinks, only MleHyperlinkDetector is installed, and the superclass detectors are cached for
 * later lookup.
 */
package com.m7.wide.eclipse.source;

import com.m7.wide.eclipse.source.completion.TagContentAssistProcessor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.wst.xml.ui.StructuredTextViewerConfigurationXML;
import org.eclipse.wst.xml.ui.internal.contentassist.XMLContentAssistProcessor;

public class XmlSourceViewConfiguration extends StructuredTextViewerConfigurationXML implements
        IWTPProxySourceConfiguration
{

    /**
     * Maps partition type to a plain XMLContentAssistProcessor. It is filled only when a default
     * partition is configured, and each such call replaces both entries.
     */
    private Map mOriginalContentAssistans = new HashMap();

    private IHyperlinkDetector[] mSuperDetectors;

    protected IContentAssistProcessor[] getContentAssistProcessors(ISourceViewer sourceViewer, String partitionType)
    {
        // The default partitions get the tag assist processor; the original XML
        // processors are kept so they can be looked up by partition type.
        if (partitionType == "org.eclipse.wst.sse.ST_DEFAULT"
            || partitionType == "org.eclipse.wst.xml.XML_DEFAULT")
        {
            mOriginalContentAssistans.put("org.eclipse.wst.sse.ST_DEFAULT", new XMLContentAssistProcessor());
            mOriginalContentAssistans.put("org.eclipse.wst.xml.XML_DEFAULT", new XMLContentAssistProcessor());

            // The processor gets this configuration as its proxy, with null in place of the
            // document and pane.
            return new IContentAssistProcessor[]
                { new TagContentAssistProcessor(null, sourceViewer, null, this) };
        }
        return super.getContentAssistProcessors(sourceViewer, partitionType);

    }

    public IContentAssistProcessor getOriginalContentAssistant(String type)
    {
        // Returns null for any type that has not yet been filled in.
        return (IContentAssistProcessor) mOriginalContentAssistans.get(type);
    }

    public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer)
    {

        // Superclass detectors are computed once and cached; the viewer itself sees only
        // MleHyperlinkDetector, which receives this configuration so it can reach the cached
        // originals.
        if (mSuperDetectors == null)
        {
            mSuperDetectors = super.getHyperlinkDetectors(sourceViewer);
        }
        return new IHyperlinkDetector[]
            { new MleHyperlinkDetector(sourceViewer, this) };
    }

    public IHyperlinkDetector[] getOriginalHyperlinkDetectors(ITextViewer sourceViewer)
    {
        if (mSuperDetectors == null)
        {
            // Shares the same cache, so whichever method runs first fills it.
            mSuperDetectors = super.getHyperlinkDetectors((ISourceViewer) sourceViewer);
        }
        return mSuperDetectors;
    }

}
