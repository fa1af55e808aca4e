package com.m7.wide.mldoc.css;

import com.m7.wide.mldoc.DocumentElement;

import java.util.Map;

/** Provides CSS style information for document elements.
  */
public interface DocumentStyle
{
    /** Returns computed cascade style for an element node.
      */
    CssStyle getElemCascadeStyle (DocumentElement node);

    /** Returns a map of possible style classes for an element name.
      */
    Map getPossibleStyleClasses (String elementName);

    /**
     * Style looked up by element name alone, unlike the per-node cascade of getElemCascadeStyle.
     */
    CssStyle getTagCssStyle (String elementName);
}
