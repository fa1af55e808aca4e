/*
 * Supplies HTML tag definitions by giving the base tag library a new HtmlTagLibReader on each
 * request; the web app argument is ignored.
 */
package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.TagLibReader;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

/**
   HTML tag structures reader.
*/
public class HtmlTagLibrary extends TagLibrary
{
  protected HtmlTagLibrary(URL url, WebApp webApp)
  {
    super(url, webApp);
  }

  public HtmlTagLibrary()
  {
  }
  
  protected TagLibReader getTagLibReader(WebApp webapp)
  {
    return new HtmlTagLibReader();
  }
}
