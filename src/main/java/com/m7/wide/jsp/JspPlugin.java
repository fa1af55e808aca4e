/*
 * Supplies the JSP parts of a web app plugin. The scripting handlers and the document binder are
 * offered only for the JSP document type, while the tag library handler and the JDT type
 * introspector serve the whole web app.
 */
package com.m7.wide.jsp;

import com.m7.wide.jsp.scripting.JspScriptingHandler;
import com.m7.wide.mldoc.DocumentBinder;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.webapp.DataTypeIntrospector;
import com.m7.wide.webapp.DefaultWebAppPlugin;
import com.m7.wide.webapp.PluginTagLibHandler;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppPluginMetaData;

/**
 * The JSP plugin of Java web apps (data/webapps/jsp/jsp.wapmd): the scripting elements, tag
 * libraries (.tld) and variable binding of JSP pages, and the Java types of the project.
 */
public class JspPlugin extends DefaultWebAppPlugin
{
    /** The document type of JSP pages (jsp.dmd). */
    public static final String JSP_DOC_TYPE = "text/jsp";

    public JspPlugin(WebAppPluginMetaData metaData, WebApp webApp)
    {
        super(metaData, webApp);
    }

    public DocumentScriptingHandler[] getDocScriptingHandlers(String docType)
    {
        // Any other document type gets null, not an empty array.
        return JSP_DOC_TYPE.equals(docType) ? JspScriptingHandler.createHandlers() : null;
    }

    public PluginTagLibHandler getTagLibHandler()
    {
        // Created on first request and then kept, so every caller shares one handler.
        if (mTagLibHandler == null)
            mTagLibHandler = new JspTagLibHandler(this);
        return mTagLibHandler;
    }

    public DocumentBinder getDocBinder(String docType)
    {
        return JSP_DOC_TYPE.equals(docType) ? new JspDocBinder(getMetaData().getPluginType()) : null;
    }

    public DataTypeIntrospector getTypeIntrospector()
    {
        // A new introspector on each call; it holds only the web app.
        return new JdtTypeIntrospector(getWebApp());
    }

    private PluginTagLibHandler mTagLibHandler;
}
