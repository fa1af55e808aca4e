/*
 * Declares what one web-app capability gives the tooling: its metadata and owning web app, hooks
 * for initialization, enablement and configuration changes, and, for each document type string, a
 * validator, a binder and scripting handlers. mapUrlToDocType gives the type string that the
 * per-type getters take, so a caller maps a page first and then asks for its handlers. A null from
 * mapUrlToDocType means the plugin does not handle that page.
 */
package com.m7.wide.webapp;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentBinder;
import com.m7.wide.mldoc.DocumentValidator;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.generator.DocContentProvider;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A capability of a web app (HTML, JSP, a framework...), described by a .wapmd file and created by
 * WebAppFactory with a (WebAppPluginMetaData, WebApp) constructor.
 */
public interface WebAppPlugin
{
    WebAppPluginMetaData getMetaData();

    void initPlugin();

    boolean isEnabled();

    void configurationChanged();

    WebApp getWebApp();

    /**
     * Returns the document type of the page at url, or null if this plugin does not map it.
     */
    String mapUrlToDocType(URL url);

    DataTypeIntrospector getTypeIntrospector();

    Localizer getLocalizer(Document referrerDoc);

    DocumentValidator getDocValidator(String docType);

    DocumentBinder getDocBinder(String docType);

    DocumentScriptingHandler[] getDocScriptingHandlers(String docType);

    DocContentProvider getDocContentProvider();

    PluginTagLibHandler getTagLibHandler();

    List<ExternalVariable> getExternalVars(Document document);

    Map getImplicitVars(String scriptId);

    Collection getArtifactCollectors();

    List getNonAppDataTypePrefixes();
}
