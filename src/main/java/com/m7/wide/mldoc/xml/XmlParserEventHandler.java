package com.m7.wide.mldoc.xml;

import com.m7.util.UrlUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.html.HtmlParserEventHandler;
import com.m7.wide.mldoc.parser.Scanner;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class XmlParserEventHandler extends HtmlParserEventHandler
{
    /**
     * If the document has no valid tag library attached, the default tag library
     * is added.
     */
    private void checkAddDefaultTagLib()
    {
		// Get the default tag lib url if set. Return if not set
		URL defaultTagLibUrl = getDocument().getMetaData().getDefaultTaglibUrl();
		// When no default library is configured, nothing is ever added.
		if (defaultTagLibUrl == null)
			return;
			
		// Return if the document has a valid tag library attached to it
        List bindings = getDocument().getTagLibBindings();
        int n = bindings.size();
        for (int i=0 ; i<n ; i++)
        {
        	TagLibBinding tlb = (TagLibBinding)bindings.get(i);
        	// A binding whose library is missing or invalid does not count, so a document with
        	// only broken libraries still gets the default.
        	if (tlb.getTagLibrary() != null && !tlb.getTagLibrary().isInvalid())
        		return;
        }
        
        // Attach the default tag library to the document
        addTagLib(defaultTagLibUrl, null);

    }
    
    public DocumentElement doHandleComment(int offset, int len)
    {
    	DocumentElement elem = null;
    	
        // This text is the raw source, which covers the <?xml ?> prolog, DOCTYPE and CDATA as well
        // as real comments.
        String text = getSourceCode().substring(offset, offset+len);
        
        Document document = getDocument();
        
        // Get encoding attribute from <?xml > prolog
        if (text.startsWith("<?xml"))
        {
            // The charset changes only when the prolog declares an encoding; the prolog is still
            // passed on to the base handling.
            String charsetName = XmlCharsetFinder.getCharsetFromXmlTag(text, document);
            if (charsetName != null)
            	document.setCharsetName(charsetName);
        }
        
        // Get the tag library declared in the DOCTYPE tag if no tag library was already added
        else
        {
            List bindings = document.getTagLibBindings();
            // A DOCTYPE library is used only when no binding exists yet, so an earlier declaration
            // takes precedence.
            if (bindings.isEmpty() && Scanner.isDocTypeTag(text))
            {
                String tlUri = Scanner.getDocTypeUri(text);
                if (tlUri != null)
                {
                	// The URI is resolved against the document URL. One that cannot be
                	// resolved is ignored.
                	URL tlUrl = UrlUtil.resolveUri(document.getDocumentUrl(), tlUri);
                	if (tlUrl != null)
                        addTagLib(tlUrl, null);
                }
            }
            else if (Scanner.isCData(text))
            {
        		elem = createElement(5, offset, len);	// CDATA element
            }
        }
        
        // Anything not turned into a CDATA element falls back to the HTML comment handling.
        if (elem == null)
        	elem = super.doHandleComment(offset, len);
        	
        return elem;
    }
    
    /**
     * Load tag libraries specified in namespace attributes, only if no tag library
     * was already added to the document.
     */
    protected void addTagLibsFromNameSpace(String tagName, Map attributes)
    {
        // Load the namespace's tag library only if no tag library was already added
        if (getDocument().getTagLibBindings().isEmpty())
        {
            // The default library is tried right after the namespaces, so it is added only when
            // they bound nothing valid.
            super.addTagLibsFromNameSpace(tagName, attributes);
            
            // Load the default tag library if no tag lib was declared
            checkAddDefaultTagLib();
        }
	}
    
    /**
     * This also covers documents without namespace attributes. A second call adds nothing once a
     * valid library is bound.
     */
    public boolean endDocument()
    {
        // Load the default tag library if no tag lib was declared
        checkAddDefaultTagLib();
        return super.endDocument();
    }

}
