package com.m7.wide.mldoc.xml;

import com.m7.util.UrlUtil;
import com.m7.wide.mldoc.CharsetFinder;
import com.m7.wide.mldoc.DefaultDocument;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.parser.ParserEventHandler;
import com.m7.wide.webapp.WebApp;

import java.util.List;

/**
* XmlDocument is a default Document implementation for XML documents.<BR><BR>
*
*/
public class XmlDocument extends DefaultDocument
{
    /** Document type for Xml */
    public final static String DOC_TYPE = "text/xml";
    
    /** 
     * Constructor that initializes the base class by passing the metadata
     * info to it.
     */
    public XmlDocument(DocumentMetaData metadata, WebApp webApp)
    {
        super(metadata, webApp);
    }

	public TagLibrary getTagLib()
    {
    	// This is the binding looked up with a null prefix; null means no library.
    	TagLibBinding tlb = DocumentUtil.getTagLibBinding(this, (String)null);
        if (tlb == null)
            return null;
        return tlb.getTagLibrary(); 
    }
    
    public String getTagLibFileName()
    {
		// Check if this document has only ONE tag lib and return the file name
		List bindingList = getTagLibBindings();
		// Exactly one binding is required. Zero or several bindings give null, even when one of
		// them would match.
		if (bindingList.size() == 1)
		{
			TagLibBinding tlbinding = (TagLibBinding)bindingList.get(0);
			return UrlUtil.getUrlFileName(tlbinding.getTagLibrary().getUrl());
		}
		
		// No lib or more libs => return null
		return null;
    }
    

    /**
     * XML documents always report version 0.
     */
    public int getVersion() { return 0; }
    
    protected ParserEventHandler createParserEventHandler()
    {
    	// Plugs in the XML-specific parsing and charset detection in place of the base behaviour.
    	return new XmlParserEventHandler(); 
    }

    protected CharsetFinder getCharsetFinder(byte[] docBytes)
    {
    	return new XmlCharsetFinder(docBytes, this);
    }
	
}
