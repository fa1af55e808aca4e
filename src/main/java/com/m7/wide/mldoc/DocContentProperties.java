/*
 * Holds string properties for one document in a local map and falls back to the project properties
 * of the document's web app for any name not set locally. Typed getters read through the same
 * lookup and convert the string. The constants name validation settings under a common prefix.
 */
package com.m7.wide.mldoc;

import java.util.HashMap;
import java.util.Map;

public class DocContentProperties
{
  public DocContentProperties(Document document)
  {
    mDocument = document;
  }

  // ------------------------------------------------------------------------
  //                              Get/Set properties
  // ------------------------------------------------------------------------

  public String getProperty(String name)
  {
    String val = (String) mProps.get(name);
    // The fallback also applies when a name was stored with a null value, because the map lookup
    // then returns null too.
    if (val == null)
      val = mDocument.getWebApp().getProject().getProperty(name);
    return val;
  }

  public void setProperty(String name, String value)
  {
    mProps.put(name, value);
  }

  public void clear()
  {
    // Only local overrides are removed; later lookups go to the project properties.
    mProps.clear();
  }

  public boolean getBooleanProperty(String name)
  {
    return getBooleanProperty(name, false);
  }

  public boolean getBooleanProperty(String name, boolean defaultVal)
  {
    String strVal = getProperty(name);
    // The default is used only when neither level has the name; any value other than exactly
    // "true", for example "TRUE" or "yes", gives false.
    if (strVal == null)
      return defaultVal;
    else
      return strVal.equals("true");
  }

  public int getIntProperty(String name, int defaultVal)
  {
    String strVal = getProperty(name);
    // The default covers only an absent value; a value such as "abc" makes Integer.valueOf throw
    // NumberFormatException.
    if (strVal == null)
      return defaultVal;
    else
      return Integer.valueOf(strVal).intValue();
  }

  // ------------------------------------------------------------------------
  //                              Predefined names
  // ------------------------------------------------------------------------

  public static final String VALIDATION                    = "validation";
  /**
   * Each name is built from the prefix, so this one is "validation.unresolvedType".
   */
  public static final String UNRESOLVED_TYPE_VALIDATION    = VALIDATION+".unresolvedType";
  public static final String UNRESOLVED_VAR_VALIDATION     = VALIDATION+".unresolvedVar";
  public static final String MISSING_FILE_VALIDATION       = VALIDATION+".missingFile";
  public static final String COMPILATION                   = VALIDATION+".compile";
  public static final String RESOURCES_VALIDATION          = VALIDATION+".resources";

  // ------------------------------------------------------------------------
  //                              Private data members
  // ------------------------------------------------------------------------

  private Map mProps = new HashMap();
  private Document mDocument;
}
