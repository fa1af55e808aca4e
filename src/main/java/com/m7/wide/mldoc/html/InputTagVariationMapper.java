/*
 * Maps an input tag to a named variation by its type attribute, and back again.
 * computeVariationName picks the variation from parsed attributes, and initTag writes the matching
 * type into a newly created element of that variation. The view hooks return null or do nothing,
 * leaving the choice of view to other code.
 */
package com.m7.wide.mldoc.html;

import com.m7.util.MapUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagVariationMapper;
import com.m7.wide.mleditor.ElemView;

import java.util.Map;

/**
   Provides support for "input" tag. Defines several tag variations for various input types
   and initializes empty "input" tags according to external hints given at creation time.
*/
public class InputTagVariationMapper implements TagVariationMapper
{
  public String computeVariationName(String tagName, Map attributes)
  {
    // The type key is looked up ignoring case and its value is compared ignoring case, so
    // TYPE="Submit" yields input-button; a missing, empty or text type yields input-text, and an
    // unrecognized type returns null.
    String inputType = (String)MapUtil.getIgnoreCase(attributes, "type");

    if ((inputType == null) || (inputType.length() == 0) ||
        (inputType.equalsIgnoreCase("text")))
    {
      return INPUT_TEXT;
    }
    else if ((inputType.equalsIgnoreCase("submit")) ||
             (inputType.equalsIgnoreCase("button")) ||
             (inputType.equalsIgnoreCase("reset")))
    {
      return INPUT_BUTTON;
    }
    else if (inputType.equalsIgnoreCase("hidden"))
    {
      return INPUT_HIDDEN;
    }
    else if (inputType.equalsIgnoreCase("image"))
    {
      return INPUT_IMAGE;
    }
    else if (inputType.equalsIgnoreCase("checkbox"))
    {
      return INPUT_CHECKBOX;
    }
    else if (inputType.equalsIgnoreCase("radio"))
    {
      return INPUT_RADIO;
    }
    else if (inputType.equalsIgnoreCase("password"))
    {
      return INPUT_PASSWORD;
    }
    else if (inputType.equalsIgnoreCase("file"))
    {
      return INPUT_FILE;
    }
    else
    {
      return null;
    }
  }

  /**
   * Reverses computeVariationName, but loses detail: input-button always becomes type "button", so
   * an input parsed as submit or reset is recreated as a button.
   */
  public void initTag(TagElem elem)
  {
    String inputType;
    String variationName = elem.getTagDefinition().getVariationName();

    if (variationName.equals(INPUT_TEXT))
    {
      inputType = "text";
    }
    else if (variationName.equals(INPUT_HIDDEN))
    {
      inputType = "hidden";
    }
    else if (variationName.equals(INPUT_IMAGE))
    {
      inputType = "image";
    }
    else if (variationName.equals(INPUT_CHECKBOX))
    {
      inputType = "checkbox";
    }
    else if (variationName.equals(INPUT_RADIO))
    {
      inputType = "radio";
    }
    else if (variationName.equals(INPUT_PASSWORD))
    {
      inputType = "password";
    }
    else if (variationName.equals(INPUT_FILE))
    {
      inputType = "file";
    }
    else if (variationName.equals(INPUT_BUTTON))
    {
      inputType = "button";
    }
    else
    {
      // Any other variation name trips the assertion; with assertions off, the type attribute is
      // left unset.
      assert false;
      return;
    }
    
    elem.setAttributeValue("type", new AttributeValue(inputType));
  }

  public String computeViewClassName(TagElem elem)
  {
    return null;
  }

  public Class computeViewClass(TagElem elem)
  {
    return null;
  }

  public void initView(ElemView view)
  {
  }

  /**
   * initTag only recognizes a definition whose variation name equals one of these strings.
   */
  private static final String INPUT_TEXT = "input-text";
  private static final String INPUT_PASSWORD = "input-password";
  private static final String INPUT_CHECKBOX = "input-checkbox";
  private static final String INPUT_RADIO = "input-radio";
  private static final String INPUT_FILE = "input-file";
  private static final String INPUT_HIDDEN = "input-hidden";
  private static final String INPUT_IMAGE = "input-image";
  private static final String INPUT_BUTTON = "input-button";
}
