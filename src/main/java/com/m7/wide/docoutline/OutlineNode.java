/*
 * Tree node that wraps one document element and derives its label, icon and tooltip from that
 * element's type. toString produces the displayed text: tag syntax for non-directive tags, a
 * localized label for server scripts, and truncated element text for other types. OutlineModel
 * builds these nodes, and OutlineLabelProvider reads the icon and tooltip through the protected
 * accessors.
 */
package com.m7.wide.docoutline;

import com.m7.util.StringUtil;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.docoutline.resources.ResourceKeys;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.tagedit.ElemToolTipText;
import com.m7.wide.tagedit.TagEditUtil;

import java.awt.Image;

import javax.swing.tree.DefaultMutableTreeNode;

// ***************************************************************
//  OutlineNode
// ---------------------------------------------------------------
/**
 * This is the DefaultMutableTreeNode for the outline view.
 *
 */
public class OutlineNode extends DefaultMutableTreeNode
{
    private DocumentElement mElement;

    /**
     * Length limit passed to StringUtil.truncate for text-based labels.
     */
    private static final int MAX_NODE_LEN = 256;
    private static final String SERVER_SCRIPT_OUTLINE_ICON = "server-script-outline.gif";
    

    public OutlineNode (DocumentElement elem)
    {
        mElement = elem;
    }


    public DocumentElement getElement()
    {
        return mElement;
    }


    /**
     * Always true here; OutlineModel.getElementToSelect consults it to decide whether choosing
     * this node selects its element.
     */
    public boolean isSyncSelection()
    {
        return true;
    }


    protected String getToolTipText()
    {
        String toolTipText = null;

        if (mElement != null)
        {
            toolTipText = new ElemToolTipText (mElement, false).toString();

            // An empty tooltip becomes null, so Swing shows no tooltip instead of an empty box.
            if (toolTipText.length() == 0)
            {
                toolTipText = null;
            }
        }

        return toolTipText;
    }


    /**
     * Only tag elements and server-script elements get icons; other types, or a lookup that finds
     * nothing, give null and the renderer keeps its default icon.
     */
    protected Image getImage()
    {
        int elemType = mElement.getType();
        Image image = null;

        if (elemType == DocumentElement.TAG_ELEMENT)
        {
            image = TagEditUtil.getElemImage (mElement);
        }
        else if (elemType == DocumentElement.SERVER_SCRIPT_ELEMENT)
        {
            image = ImageCache.getImage (mElement.getDocument(), SERVER_SCRIPT_OUTLINE_ICON,
                                         ResourceKeys.baseClass());
        }
        
        return image;
    }

    
    public String toString()
    {
        int elemType = mElement.getType();

        // The root gets an empty label.
        if (elemType == DocumentElement.ROOT_ELEMENT)
        {
            return "";
        }

        if ((elemType == DocumentElement.TAG_ELEMENT) ||
            (elemType == DocumentElement.END_TAG_ELEMENT))
        {
            // Tags and end tags are expected to have a tag definition.
            TagDefinition td = mElement.getTagDefinition();

            // Directive tags skip this branch and use their element text, since their display
            // depends on their content.
            if (!td.isDirective())
            {
                boolean isEndTag = (elemType == DocumentElement.END_TAG_ELEMENT);
                String prefix = mElement.getTagPrefix();
                StringBuffer buffer = new StringBuffer();

                // End tags are indented four spaces and wrapped in "</" and ">". For example,
                // prefix "c" and name "out" give "    </c:out>" for an end tag and "c:out" for a
                // start tag.
                if (isEndTag)
                {
                    buffer.append ("    ");
                    buffer.append ('<');
                    buffer.append ('/');
                }

                String name = td.getName();

                if ((prefix != null))
                {
                    buffer.append (prefix);
                    buffer.append (':');
                }

                buffer.append (name);

                if (isEndTag)
                {
                    buffer.append ('>');
                }

                return buffer.toString();
            }
        }
        else if (elemType == DocumentElement.SERVER_SCRIPT_ELEMENT)
        {
            return CoreResourceUtil.getInstance().getMessage (ResourceKeys.baseName(),
                                                              "outline.serverScript");
        }
        
        // Dealing with directives, text etc.
        String text = mElement.getText();

        // Null text shows as an empty label.
        if (text == null)
        {
            text = "";
        }
        
        text = StringUtil.truncate (text, MAX_NODE_LEN);

        return text;
    }
}
