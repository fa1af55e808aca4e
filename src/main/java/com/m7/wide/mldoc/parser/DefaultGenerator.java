package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;

import java.util.List;

/**
   Default Generator implementation, as helper to derived implementations,
   used to generate a tag text.
*/
public class DefaultGenerator implements Generator
{
  /**
     Constructs a new DefaultGenerator.
  */
  public DefaultGenerator()
  {
  }

  /**
     Generates the source code for a DocumentElement.
     @param elem element for which to generate the code
  */
  private void generateOne(DocumentElement elem)
  {
    int elemType = elem.getType();
    // Only tag and end-tag elements get generated text. Other elements keep the text they already
    // have.
    if (elemType == DocumentElement.TAG_ELEMENT)
      generateTag((TagElem)elem, true);
    else
      if (elemType == DocumentElement.END_TAG_ELEMENT)
        generateEndTag(elem);
  }

  /**
     Generates a text for an end tag element, derives the content from the
     element's tag prefix/tag name.
     The text is created as &lt;/tag_prefix:tag_name&gt;, or &lt;/tag_name&gt;
     if there is no prefix. For directives the "directive-" part of the name
     is removed and no prefix is written.
     @param elem element
  */
  private void generateEndTag(DocumentElement elem)
  {
    // Existing text is kept, so generate never overwrites parsed or edited text.
    if (elem.getText() != null)
      return; // text already generated

    StringBuffer buffer = new StringBuffer();
    buffer.append(START_END_TAG);
    appendTagName(elem, buffer);
    buffer.append(END_TAG);

    elem.setText(buffer.toString());
  }

  /**
     Appends the tag prefix (if not null) and tag name to a string buffer.
     @param elem tag element
     @param buffer string buffer
  */
  private void appendTagName(DocumentElement elem, StringBuffer buffer)
  {
    TagDefinition td = elem.getTagDefinition();
    String name = td.getName();
    // Directive names drop the "directive-" part and never get a prefix. For example,
    // "directive-include" is written as "include".
    if (td.isDirective())
      name = name.substring("directive-".length());
    else
    {
      String prefix = elem.getTagPrefix();
      if (prefix != null)
      {
        buffer.append(prefix);
        buffer.append(':');
      }
    }

    buffer.append(name);
  }

  /**
     Generates the source code for a DocumentElement and its contained elements.
     @param elem element for which to generate the code
     @param genChildren if true, the code for the element's child elements is
     generated recursively
  */
  public void generate(DocumentElement elem, boolean genChildren)
  {
    generateOne(elem);
    if (genChildren)
    {
      int childCount = elem.getChildrenCount();
      for (int i = 0; i < childCount; i++)
        generate(elem.getChild(i), true);
    }
  }

  /**
     Generates the text for a tag or a directive.
     The text includes the markers as follows:
     <dl compact>
     <dt>ordinary tag:</dt>
     <dd>&lt;tag_prefix:tag_name attr1="value1" attr2="value2" ...&gt;</dd>
     <dt>ordinary tag (self ended):</dt>
     <dd>&lt;tag_prefix:tag_name attr1="value1" attr2="value2" .../&gt;</dd>
     <dt>directive:</dt>
     <dd>&lt;%@ tag_name attr1="value1" ... %&gt;</dd>
     </dl>
     The tag prefix is missing if the tag has no prefix. An attribute value
     containing a double quote is enclosed in single quotes.
     @param elem element
     @param selfEnded if true, ordinary tags without children and end tag are
     generated as self-ended
  */
  public void generateTag(TagElem elem, boolean selfEnded)
  {
    if (elem.getText() != null)
      return; // text already generated

    TagDefinition td = elem.getTagDefinition();
    boolean realSelfEnded = false;
    String startTagStr, endTagStr;
    if (td.isDirective())
    {
      startTagStr = START_DIRECTIVE;
      endTagStr = END_DIRECTIVE;
      // Directives have no end tag, so they always count as self-ended.
      realSelfEnded = true;
    }
    else
    {
      startTagStr = START_TAG;
      if (!selfEnded)
        endTagStr = END_TAG;
      else
      {
        // A tag is written self-ended only if it has no children and no end tag element. Otherwise
        // it would lose its content or its closing tag.
        if (elem.getChildrenCount() == 0 && ElementUtil.getEndTag(elem) == null)
        {
          endTagStr = END_EMPTY_TAG;
          realSelfEnded = true;
        }
        else
          endTagStr = END_TAG;
      }
    }

    StringBuffer buffer = new StringBuffer();
    buffer.append(startTagStr);
    appendTagName(elem, buffer);
    List attributes = td.getAttributes();
    int count = attributes.size();
    // Attributes are written in tag-definition order. Values not named in the definition are not
    // written.
    for (int i = 0; i < count; i++)
    {
      TagAttribute ta = (TagAttribute)attributes.get(i);
      String attrName = ta.getName();
      AttributeValue attrVal = elem.getAttributeValue(attrName);
      if (attrVal != null)
      {
        char quote;
        String attrValStr = attrVal.getString();
        // A value containing a double quote is wrapped in single quotes. For example, a"b is
        // written as attr='a"b'.
        if (attrValStr.indexOf('"') >= 0)
          quote = '\'';
        else
          quote = '"';
        buffer.append(' ');
        buffer.append(attrName);
        buffer.append('=');
        buffer.append(quote);
        buffer.append(attrValStr);
        buffer.append(quote);
      }
    }
    buffer.append(endTagStr);

    elem.setText(buffer.toString());
    // The flag records the form that was actually written, which can differ from the selfEnded
    // argument.
    elem.setSelfEnded(realSelfEnded);
  }

  private static final String START_TAG = "<";
  private static final String END_TAG = ">";
  private static final String END_EMPTY_TAG = "/>";
  private static final String START_END_TAG = "</";
  private static final String START_DIRECTIVE = "<%@ ";
  private static final String END_DIRECTIVE = " %>";
}
