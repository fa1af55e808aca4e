/*
 * Reads HTML tag definitions through the XSD-based reader, then gives each tag a numeric category
 * based on what it may contain, and gives some categories a layout format. Containment is probed
 * with two sample tags: h1 for block content and b for inline content.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagFormat;
import com.m7.wide.mldoc.XsdTagLibReader;

import java.util.Collection;
import java.util.Iterator;

/**
   Reads HTML structure from XML file.
*/
public class HtmlTagLibReader extends XsdTagLibReader
{
  /**
   * Category 2, category 4 and any other value keep whatever format the definition already had.
   */
  private void setTagFormat(TagDefinition td, int category)
  {
    if (category == 1)
    {
      td.setFormat(HTML_CONTAINER_FORMAT);
    }
    else if (category == 3)
    {
      td.setFormat(HTML_BLOCK_FORMAT);
    }
    else if (category == 5)
    {
      td.setFormat(HTML_CUSTOM_FORMAT);
    }
  }

  protected boolean isHtml()
  {
    return true;
  }

  public Collection getTagDefinitions()
  {
    int category;
    Collection tags = super.getTagDefinitions();

    String SOME_BLOCK_TAG = "h1".toLowerCase();
    String SOME_INLINE_TAG = "b".toLowerCase();

    for (Iterator iter = tags.iterator(); iter.hasNext(); )
    {
      TagDefinition td = (TagDefinition)iter.next();

      // A tag with no nested tags at all gets category 4 without probing.
      if (!td.hasNestedTags())
      {
        category = 4;
      }
      else
      {
        boolean canHaveBlock = td.hasNestedTag(SOME_BLOCK_TAG);
        boolean canHaveInline = td.hasNestedTag(SOME_INLINE_TAG);
        
        // Allowing both kinds gives 1; inline-only gives 3 when the tag has an align attribute or
        // is address or pre, and 2 otherwise; no inline content gives 5, whatever the h1 probe
        // says.
        if (canHaveInline)
        {
          if (canHaveBlock)
          {
            category = 1;
          }
          else
          {
            String tagName = td.getName();

            if ((td.getAttribute("align") != null) ||
                tagName.equalsIgnoreCase("address") ||
                tagName.equalsIgnoreCase("pre"))
            {
              category = 3;
            }
            else
            {
              category = 2;
            }
          }
        }
        else
        {
          category = 5;
        }
      }
      td.setCategory(category);
      
      setTagFormat(td, category);
    }

    return tags;
  }

  private static final TagFormat HTML_CONTAINER_FORMAT =
    new TagFormat(TagFormat.BEFORE_AFTER_BREAK, TagFormat.WRAP_INDENT);
  private static final TagFormat HTML_BLOCK_FORMAT = HTML_CONTAINER_FORMAT;
  private static final TagFormat HTML_CUSTOM_FORMAT =
    new TagFormat(TagFormat.BEFORE_INSIDE_AFTER_BREAK, TagFormat.WRAP_INDENT);
}
