package com.m7.wide.eclipse.source;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;

/**
 * Implemented by source configurations that replace WTP content assist and hyperlink detection. It
 * gives the replacements access to the WTP behavior they displaced.
 */
public interface IWTPProxySourceConfiguration {
    /**
     * get original content assistant in the WTP code
     * @param contentType
     */
    public IContentAssistProcessor getOriginalContentAssistant(String contentType);
    
    
    /**
     * get original hyperlink detectors in the WTP code 
     */
    public IHyperlinkDetector[] getOriginalHyperlinkDetectors(ITextViewer sourceViewer);
}
