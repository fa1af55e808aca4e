/*
 * Binds a .tld URL to the web app as a tag library. Its contents are read by a new TldTagLibReader
 * each time the base class asks for a reader.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.TagLibReader;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

/**
 * A tag library read from a JSP tag library descriptor (.tld).
 */
public class JspTagLibrary extends TagLibrary
{
    JspTagLibrary(URL url, WebApp webApp)
    {
        super(url, webApp);
    }

    protected TagLibReader getTagLibReader(WebApp webapp)
    {
        return new TldTagLibReader();
    }
}
