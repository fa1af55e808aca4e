/*
 * Static helpers for the converter: one picks an unused output file name beside the source file,
 * and the others find a tag's name and whether an element is an HTML input button.
 */
package com.m7.wide.jstudio.converter;

import com.m7.util.FileUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagDefinition;

import java.io.File;

public class ConvertUtil
{
    private ConvertUtil()
    {
    }

    /**
     * Tries name.ext, then name+modifier.ext, then name+modifier1.ext up to name+modifier199.ext,
     * and returns the first that does not exist. With "page.html", a null extension and modifier
     * "_new", it tries page.html, page_new.html, page_new1.html and so on. If all 201 candidates
     * exist it returns null.
     */
    static File getNewFile(File file, String extension, String modifier)
    {
        String name = FileUtil.removeFileExtension(file.getName());
        // A null extension keeps the source file's own extension.
        if (extension == null)
        {
            extension = FileUtil.getFileExtension(file.getName());
        }
        String parent = file.getParentFile().getAbsolutePath();
        for (int i = -1; i < 200; i++)
        {
            StringBuffer buf = new StringBuffer(parent);
            buf.append(File.separatorChar);
            buf.append(name);
            if (i > -1)
            {
                buf.append(modifier);
            }
            if (i > 0)
            {
                buf.append(i);
            }
            buf.append("."); //$NON-NLS-1$
            buf.append(extension);
            File newFile = new File(buf.toString());
            if (!newFile.exists())
            {
                return newFile;
            }
        }
        assert false;
        return null;
    }

    /**
     * @param elem
     *            DocumentElement.
     * @return Tag name or <code>null</code> if not a tag.
     */
    public static String getTagName(DocumentElement elem)
    {
        TagDefinition td = elem.getTagDefinition();
        if (td != null)
        {
            return td.getName();
        }
        return null;
    }

    /**
     * @param type
     *            Type of the INPUT tag.
     * @return True if button.
     */
    public static boolean isHtmlButton(String type)
    {
        if ("button".equalsIgnoreCase(type)) //$NON-NLS-1$
        {
            return true;
        }
        if ("submit".equalsIgnoreCase(type)) //$NON-NLS-1$
        {
            return true;
        }
        if ("reset".equalsIgnoreCase(type)) //$NON-NLS-1$
        {
            return true;
        }
        if ("image".equalsIgnoreCase(type)) //$NON-NLS-1$
        {
            return true;
        }
        return false;
    }

    /**
     * @param elem
     *            DocumentElement.
     * @return True if HTML button.
     */
    public static boolean isHtmlButton(DocumentElement elem)
    {
        // Only input tags can be buttons; an input with no type attribute is checked as the empty
        // string and so is not a button.
        String tagName = getTagName(elem);
        if ("input".equalsIgnoreCase(tagName)) //$NON-NLS-1$
        {
            AttributeValue value = elem.getAttributeValue("type"); //$NON-NLS-1$
            String type = value == null ? "" : value.getString(); //$NON-NLS-1$
            return isHtmlButton(type);
        }
        return false;
    }
}
