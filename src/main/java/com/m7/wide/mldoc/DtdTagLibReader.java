package com.m7.wide.mldoc;

import com.m7.util.DebugUtil;
import com.m7.wide.ConfigException;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAny;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDContainer;
import com.wutka.dtd.DTDDecl;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEmpty;
import com.wutka.dtd.DTDEnumeration;
import com.wutka.dtd.DTDItem;
import com.wutka.dtd.DTDName;
import com.wutka.dtd.DTDParser;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  TagLibReader implementation that reads tag library definitions from 
 *  a XML DTD using a DTDParser. 
 *  
 */

public class DtdTagLibReader implements TagLibReader
{
    /**
     *  Create an instance TagLibReader that can read a tag library from an URL
     */
    
    public DtdTagLibReader()
    {
    }
    
    /* (non-Javadoc)
     * @see com.m7.wide.mldoc.TagLibReader#parse(java.net.URL)
     */
    public void parse (URL url)
        throws ConfigException
    {
        // A null URL is rejected before any parsing starts.
        if (url == null)
        {
            throw new ConfigException("Unable to load from no URL");
        }

         DTD dtd = null;
         
         try
         {
             DTDParser parser = new DTDParser(url);

             dtd = parser.parse();
             
         }
         catch (IOException ioe)
         {
             // The stack trace is printed only in debug builds. The cause is kept in the thrown
             // ConfigException in every build.
             if (DebugUtil.isDebugBuild())
             {
                 ioe.printStackTrace();
             }
             throw new ConfigException("Unable to load DTD URL " + url, ioe);
         }

         assert(dtd != null);
         /*
          * Now translate the DTD information into a list of TagDefinitions
          * this list will be returned by the subsequent call to 
          * getTagDefinitions()
          */
         processDtd(dtd);
    }
    /* (non-Javadoc)
     * @see com.m7.wide.mldoc.TagLibReader#getTagLibUniqueId()
     */
    public String getTagLibUniqueId ()
    {
        // Not supported for DTDs
        return null;
    }
    /* (non-Javadoc)
     * @see com.m7.wide.mldoc.TagLibReader#getDefaultPrefix()
     */
    public String getDefaultPrefix ()
    {
        // Not supported for DTDs
        return null;
    }
    /* (non-Javadoc)
     * @see com.m7.wide.mldoc.TagLibReader#getTagLibDescription()
     */
    public String getTagLibDescription ()
    {
        // Not supported for DTDs
        return null;
    }
    /* (non-Javadoc)
     * @see com.m7.wide.mldoc.TagLibReader#getTagDefinitions()
     */
    public Collection getTagDefinitions ()
    {
        // This is null until parse succeeds. Each parse replaces it.
        return mTagDefinitions;
    }
    
    /* (non-Javadoc)
     * @see com.m7.wide.mldoc.TagLibReader#getTagLibDisplayName()
     */
    public String getTagLibDisplayName()
    {
        // Not supported by DTDs
        return null;
    }

   /* (non-Javadoc)
    * @see com.m7.wide.mldoc.TagLibReader#getImplicitAttrName()
    */
   public String getImplicitAttrName()
   {
        // Not supported by DTDs
        return null;
    }


    private List mTagDefinitions;
    
    /**
     * Given a DTD, extract the tag information from it.
     */
    private void processDtd(DTD dtd)
    {
        // Each call starts a fresh list. Definitions follow the iteration order of the DTD's
        // element map.
        mTagDefinitions = new ArrayList();
        Iterator elements = dtd.elements.values().iterator();
        while (elements.hasNext())
        {
            DTDElement element = (DTDElement)elements.next();
            TagDefinition definition =  processElement(element);
            mTagDefinitions.add(definition);
        }
    }
    
    /**
     * Given a DTD element, return the TagDefinition for it.
     */
    private TagDefinition processElement(DTDElement element)
    {
        TagDefinition definition = new TagDefinition(reusable(element.getName()));
        Iterator attributes = getAttributes(element).iterator();
        while (attributes.hasNext())
        {
            DTDAttribute attribute = (DTDAttribute)attributes.next();
            TagAttribute tagAttribute = processAttribute(attribute);
            definition.addAttribute(tagAttribute);
        }
        /*
         * now also get information about the child elements and the content
         * to see if the tag is a container that just holds areas, or
         * a container that holds other tags, or a void tag.
         */
        DTDItem item = element.getContent();
        // Nested names stay null for EMPTY and ANY content, which leaves nesting unrestricted. A
        // non-null list restricts it.
        List nestedTagNames = null;
        if (item instanceof DTDEmpty)
        {
            definition.setEmpty(true);
        }
        else
        {
             definition.setEmpty(false);
             /*
              * DTDAny means that the according to the DTD, any tag can be a 
              * nested tag for this tag type.  We don't process this case, to 
              * preserve this flexibility.
              */
             if (!(item instanceof DTDAny))
             {
                 nestedTagNames = new ArrayList();
                 processChildTags(item, nestedTagNames);
                 if (nestedTagNames.isEmpty())
                 {
                     // Content with no child element names, for example character data only, gets
                     // category 4.
                     definition.setCategory(4);
                 }
             }
        }
        definition.setNestedTagNames(nestedTagNames);
        return (definition);
    }
    
    /**
     * Given a DTD element, extract all the attributes into a collection
     * and sort them by name to get a deterministic ordering.
     */
    private Collection getAttributes(DTDElement element)
    {
        List attributes = new ArrayList();
        Iterator iter = element.attributes.values().iterator();
        while (iter.hasNext())
        {
            DTDAttribute attribute = (DTDAttribute)iter.next();
            attributes.add(attribute);
        }
        
        // Sorting by name keeps the attribute order the same across runs, since the map order is
        // not.
        Collections.sort(attributes, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    return ((DTDAttribute)o1).getName().compareTo
                        (((DTDAttribute)o2).getName());
                }
            });
        return (attributes);
    }
    /**
     * Given a DTD attribute, create the corresponding TagAttribute.
     * An example : 
     * <!ATTLIST include
     *           file CDATA #REQUIRED>
     */
    private TagAttribute processAttribute(DTDAttribute attribute)
    {
        TagAttribute tagAttribute = 
            new TagAttribute(reusable(attribute.getName()));
        if (DTDDecl.REQUIRED == attribute.getDecl())
        {
            tagAttribute.setRequired(true);
        }
        // CDATA and ID attributes are both typed as String.
        if (CDATA_TYPE.equals(attribute.getType()) ||
            ID_TYPE.equals(attribute.getType()))
        {
            tagAttribute.setValueType(reusable(String.class.getName()));
        }
        /*
         * Enumerated types keep their values and are typed as strings;
         * any other type gets no value type.
         */
        else if (attribute.getType() instanceof DTDEnumeration)
        {
            DTDEnumeration dtdEnumeration = 
                (DTDEnumeration)attribute.getType();
            String[] items = dtdEnumeration.getItems();
            List enumeratedValues = new ArrayList(items.length);
            for (int i = 0; i < items.length; i++)
            {
                enumeratedValues.add(reusable(items[i]));
            }
            tagAttribute.setEnumeration(enumeratedValues);
            tagAttribute.setValueType(reusable(String.class.getName()));
        }
        else
        {
            // Other attribute types get no value type at all.
            tagAttribute.setValueType(null);
        }
        return (tagAttribute);
    }

    /** 
     * Given a DTD Item, collect the tag names of all of the child nodes
     * (if any) of the item (deeply).
     */
    private void processChildTags(DTDItem item, Collection tagNames)
    {
        /*
         * If the item is not a container (which is handled below), return.
         */
        if (!(item instanceof DTDContainer))
        {
            return;
        }
        DTDContainer dtdContainer = (DTDContainer)item;
        Iterator items = dtdContainer.getItemsVec().iterator();
        while (items.hasNext())
        {
            DTDItem subItem = (DTDItem)items.next();
            // Nested groups are flattened into one list. A name used more than once in the content
            // model appears more than once.
            if (subItem instanceof DTDName)
            {
                DTDName dtdName = (DTDName)subItem;
                tagNames.add(reusable(dtdName.value));
            }
            else if (subItem instanceof DTDContainer)
            {
                processChildTags(subItem, tagNames);
            }
        }
    }
    
    /*
     * Share equal strings to save memory on large DTDs.
     */
    private String reusable(String s)
    {
        // null passes through without touching the map.
        if (s == null)
        {
            return (s);
        }
        // Returns the first instance stored for an equal string. The map lives as long as this
        // reader, so it grows with every distinct name read.
        String rs = (String)mReusableMap.get(s);
        if (rs == null)
        {
            mReusableMap.put(s,s);
            rs = s;
        }
        return (rs);
    }
    
    private Map mReusableMap = new HashMap();
    
    private static final String CDATA_TYPE = "CDATA";
    private static final String ID_TYPE = "ID";
}
