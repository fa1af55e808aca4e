/*
 * Reads one .tld into fields that the getters then expose. parse must run before any getter, or
 * they return null, and each parse replaces the previous results. Element lookups go through
 * XmlUtil; where JSP versions name an element differently, text() tries the newer name first and
 * then the older one.
 */
package com.m7.wide.jsp;

import com.m7.util.XmlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagLibReader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads a JSP tag library descriptor (.tld, JSP 1.1 to 2.x element names): the library's uri,
 * short name, display name and description, and each tag with its body content and attributes
 * (name, required, run-time expression, type). The DOCTYPE is not read, so no DTD is fetched.
 */
public class TldTagLibReader implements TagLibReader
{
    public void parse(URL tagLibUrl) throws ConfigException
    {
        Element root;
        try
        {
            root = XmlUtil.parseWithoutDocType(tagLibUrl);
        }
        catch (IOException ex)
        {
            // An unreadable URL becomes a ConfigException that carries the URL;
            // getTagLibUrlFromNameSpace catches it and skips the file.
            throw new ConfigException("Unable to read the tag library " + tagLibUrl, ex);
        }

        mUri = XmlUtil.getTagText(root, "uri");
        mShortName = text(root, "short-name", "shortname");
        mDisplayName = XmlUtil.getTagText(root, "display-name");
        mDescription = text(root, "description", "info");

        // A new list is made on each parse, so reusing a reader does not pile up tags from earlier
        // files.
        mTags = new ArrayList();
        for (Iterator iter = XmlUtil.getElementsByTagNameShallow(root, "tag").iterator(); iter.hasNext();)
        {
            Element tag = (Element) iter.next();
            String name = XmlUtil.getTagText(tag, "name");
            // A tag without a name element is dropped entirely, together with its attributes.
            if (name == null)
                continue;
            TagDefinition td = new TagDefinition(name);
            // Only a body content of "empty", in any case, marks the tag empty. A missing element,
            // or JSP, scriptless or tagdependent, all give false.
            td.setEmpty("empty".equalsIgnoreCase(text(tag, "body-content", "bodycontent")));
            td.setDescription(text(tag, "description", "info"));
            for (Iterator attrs = XmlUtil.getElementsByTagNameShallow(tag, "attribute").iterator(); attrs.hasNext();)
            {
                Element attr = (Element) attrs.next();
                String attrName = XmlUtil.getTagText(attr, "name");
                // An attribute without a name is dropped; the tag's other attributes are still
                // read.
                if (attrName == null)
                    continue;
                TagAttribute ta = new TagAttribute(attrName);
                // A missing required or rtexprvalue element gives false, because isTrue(null) is
                // false.
                ta.setRequired(isTrue(XmlUtil.getTagText(attr, "required")));
                ta.setRuntimeExprValue(isTrue(XmlUtil.getTagText(attr, "rtexprvalue")));
                String type = XmlUtil.getTagText(attr, "type");
                // An attribute without a type element is typed java.lang.String.
                ta.setValueType(type != null ? type : String.class.getName());
                td.addAttribute(ta);
            }
            mTags.add(td);
        }
    }

    public String getTagLibUniqueId()
    {
        return mUri;
    }

    public String getDefaultPrefix()
    {
        return mShortName;
    }

    /**
     * The display name, else the short name.
     */
    public String getTagLibDisplayName()
    {
        return mDisplayName != null ? mDisplayName : mShortName;
    }

    public String getTagLibDescription()
    {
        return mDescription;
    }

    public Collection getTagDefinitions()
    {
        return mTags;
    }

    public String getImplicitAttrName()
    {
        return null;
    }

    /**
     * The text of the first of the two element names (the JSP 1.2 name, then the JSP 1.1 one).
     */
    private static String text(Element parent, String name, String oldName)
    {
        String text = XmlUtil.getTagText(parent, name);
        // For example, a JSP 1.1 descriptor that has only <shortname>x</shortname> still gives "x"
        // as the short name.
        return text != null ? text : XmlUtil.getTagText(parent, oldName);
    }

    /**
     * "true" or "yes", as a TLD writes it, in any case.
     */
    private static boolean isTrue(String value)
    {
        // For example, "TRUE" and "Yes" count as true, while "1", an empty text and null count as
        // false.
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    private String mUri;
    private String mShortName;
    private String mDisplayName;
    private String mDescription;
    private List mTags;
}
