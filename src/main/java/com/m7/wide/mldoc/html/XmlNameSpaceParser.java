package com.m7.wide.mldoc.html;

import com.m7.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A XmlNameSpaceParser instance associates prefixes to name spaces and optionally contains the
 * location of the XSD schema corresponding to name spaces.
 * 
 * Example:
 * <pre>
 * <div xmlns="http://www.w3.org/1999/xhtml" 
 *      xmlns:xs = "http://www.w3.org/2001/XMLSchema"
 *      xsi:schemaLocation="http://ml.example/ML ml.xsd http://www.w3.org/1999/xhtml XHTML1-s.xsd">
 * </div>
 * </pre>
 * In the example above, empty prefix is associated to http://www.w3.org/1999/xhtml.
 * XmlNameSpaceParser returns the following name spaces: 'http://www.w3.org/1999/xhtml',
 * 'http://www.w3.org/2001/XMLSchema'.
 * For each name space, XmlNameSpaceParser returns the associated prefix (maybe 'null') and
 * a reference to the associated schema (XSD file), if any.<br>
 */
public class XmlNameSpaceParser
{
	// mapping between name space and it's prefix
	private Map mPrefixMap = new HashMap();
	
	// mapping between name space and its schema
	private Map mSchemaLocationMap = new HashMap();
	
	/**
	 * Constructor
	 * @param attributes Map containing <attrName, attrStrValue> (both types are String)
	 */
	public XmlNameSpaceParser (Map attributes)
	{
		// The prefix map must be built first, because the schema location step reads it to bind a
		// lone location to the only declared name space.
		computePrefixMap(attributes);
		computeSchemaLocationMap(attributes);
	}

	/**
	 * Returns the name spaces
	 * @return a set of all name spaces (as String) declared with a prefix in this
	 * XmlNameSpaceParser instance
	 */	
	public Set getNameSpaces()
	{
		// Keys include name spaces bound to the default prefix, whose value is null. The set is a
		// view backed by the map, not a copy.
		return mPrefixMap.keySet();
	}
	
	/**
	 * Returns name space prefix
	 * @param nameSpace 
	 * @return prefix associated with name space, <code>null</code> if name space is associated
	 * with empty prefix or not defined in XmlNameSpaceParser instance
	 */
	public String getPrefix (String nameSpace)
	{
		// Returns null both for an unknown name space and for one with the default prefix; use
		// getNameSpaces().contains() to tell them apart.
		return (String) mPrefixMap.get(nameSpace);
	}
		
	/**
	 * Returns schema location
	 * @param nameSpace
	 * @return schema location as String
	 * (schema location = name space associated XSD)
	 */	
	public String getSchemaLocation (String nameSpace)
	{
		return (String) mSchemaLocationMap.get(nameSpace);
	}
	
	private void computePrefixMap (Map attributes)
	{
		Iterator iter = attributes.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String attrName = (String) entry.getKey();
			if ( !attrName.startsWith("xmlns") )
				continue;
				
			String ns = (String) entry.getValue();
			// Declarations with an empty value bind nothing and are skipped.
			if (ns == null || ns.length() == 0)
				continue;
				
			String prefix = null;
			int colonIndex = attrName.indexOf(':');
			// Plain "xmlns" and "xmlns:" both give a null prefix. Declarations with the "xsi"
			// prefix are left out of the name spaces.
			if (colonIndex > 0)
			{
				prefix = attrName.substring(colonIndex+1);
				if (prefix.length() == 0)
					prefix = null;
				else if (prefix.equals("xsi"))
					continue;
			}
			// Keyed by name space, so when two prefixes declare the same name space, the one met
			// last in the attributes' iteration order wins.
			mPrefixMap.put(ns, prefix);
		}
	}
	
	private void computeSchemaLocationMap (Map attributes)
	{
		String locationsStr = null;
		Iterator iter = attributes.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String attrName = (String) entry.getKey();
			// Only the literal attribute name "xsi:schemaLocation" is read, and the first match is
			// used.
			if (!attrName.equals("xsi:schemaLocation"))
				continue;
			
			locationsStr = (String) entry.getValue();
			break;
		}
		if (locationsStr == null || locationsStr.length() == 0)
			return;
			
		// If there are no name spaces associated with schemas (not default schema)
		// then the schema location string only contains the location of the schema. <br>
		// Example: <div xsi:schemaLocation="ml.xsd">
		locationsStr = StringUtil.collapseWhiteSpaces(locationsStr);
		List nsloc = StringUtil.strToList(locationsStr, ' ', true);
		// An even count is read as name space/location pairs, e.g. "ns1 a.xsd ns2 b.xsd" gives ns1
		// -> a.xsd and ns2 -> b.xsd. Any other odd count is ignored.
		if ( (nsloc.size() % 2) == 0 )
		{
			for (int i=0; i<nsloc.size(); i++)
			{
				String nameSpace = (String) nsloc.get(i);
				// The pre-increment moves onto the location, so the loop step lands on the next
				// name space.
				String location = (String) nsloc.get(++i);
				mSchemaLocationMap.put(nameSpace, location);
			}
		}
		else if (nsloc.size() == 1 && mPrefixMap.size() == 1)
		{
			// a single location is associated with the only declared name space
			mSchemaLocationMap.put(
					mPrefixMap.keySet().iterator().next(),
					nsloc.get(0) );
		}		
	}

}
