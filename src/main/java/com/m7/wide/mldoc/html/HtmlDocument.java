package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.CharsetFinder;
import com.m7.wide.mldoc.DefaultDocument;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.DocumentModifier;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.internal.HtmlCharsetFinder;
import com.m7.wide.webapp.WebApp;

/**
 * HTML document.
 *
 */
public class HtmlDocument extends DefaultDocument
{
    /** Document type string for HTML. */
    public static final String DOC_TYPE= "text/html";
    
    /**
     * Creates an HTML document with the given metadata.
     * @param metadata document metadata.
     * @param webApp web application within whose context this document will be used.
     * @throws DocumentException on errors creating from metadata.
     */
    public HtmlDocument(DocumentMetaData metadata, WebApp webApp) throws DocumentException
    {
        super(metadata, webApp);
    }

    
    /** Depth-first search for the first &lt;body&gt; tag below the given element. */
    private TagElem getBodyTag(DocumentElement root)
    {
    	// Searches depth-first and pre-order, so a matching child is returned before its own
    	// subtree is searched.
    	int count= root.getChildrenCount();
    	for (int i= 0; i < count; i++)
    	{
    		DocumentElement elem= root.getChild(i);
    		TagDefinition td= elem.getTagDefinition();
    		// Elements without a tag definition are never matched but are still searched. The name
    		// is compared ignoring case, so "BODY" also matches.
    		if (td != null && td.getName().equalsIgnoreCase("body"))
    			return (TagElem) elem;
    		elem= getBodyTag(elem);
    		if (elem != null)
    			return (TagElem) elem;
    	}
    	return null;
    }

    
    @Override
    protected DocumentModifier createModifier()
    {
        return new HtmlDocModifier(this);
    }


    /**
     * Document body tag, regardless of nesting.
     * For HTML the &lt;body&gt; tag is the root tag.
     * @return html document body tag.
     */
    @Override
    public TagElem getContentRootTag()
    {
        // Returns null when the tree has no body tag.
        return getBodyTag(getRootElement());
    }
    
    
    @Override
    protected CharsetFinder getCharsetFinder(byte[] docBytes)
    {
        // Charset detection works on the raw document bytes.
        return new HtmlCharsetFinder(docBytes, this);
    }
}
