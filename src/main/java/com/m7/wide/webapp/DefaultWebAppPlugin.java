/*
 * Gives each WebAppPlugin method a do-nothing answer, so a plugin can extend this class and
 * override only what it supports. Only the metadata and owning web app passed to the constructor
 * are kept. Lookups for introspectors, localizers, validators, binders, handlers, providers, facet
 * versions and document types return null. Collection queries return empty immutable collections,
 * and isEnabled returns true.
 */
package com.m7.wide.webapp;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentBinder;
import com.m7.wide.mldoc.DocumentValidator;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;
import com.m7.wide.mldoc.generator.DocContentProvider;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Most web app plugins only implement some of the methods defined in the {@link WebAppPlugin} interface.
 * DefaultWebAppPlugin provides trivial implementations of all methods for the convenience of simpler plugins.
 */
public class DefaultWebAppPlugin implements WebAppPlugin
{
    public DefaultWebAppPlugin(WebAppPluginMetaData metaData, WebApp webApp)
    {
        mMetaData = metaData;
        mWebApp = webApp;
    }

    public WebAppPluginMetaData getMetaData()
    {
        return mMetaData;
    }

    public void initPlugin()
    {
    }

    public boolean isEnabled()
    {
        return true;
    }

    public void configurationChanged()
    {
        // Forwards to the owning web app, so a subclass that changes its own settings can call
        // this to let the web app react.
        getWebApp().pluginConfigurationChanged();
    }

    public String computeFacetVersion()
    {
        return null;
    }

    public WebApp getWebApp()
    {
        return mWebApp;
    }

    public String mapUrlToDocType(URL url)
    {
        return null;
    }

    public DataTypeIntrospector getTypeIntrospector()
    {
        return null;
    }

    public Localizer getLocalizer(Document referrerDoc)
    {
        // Null makes CompoundLocalizer leave this plugin out of its localizer set.
        return null;
    }

    public DocumentValidator getDocValidator(String namespaceUri)
    {
        return null;
    }

    public DocumentBinder getDocBinder(String namespaceUri)
    {
        return null;
    }

    public DocumentScriptingHandler[] getDocScriptingHandlers(String namespaceUri)
    {
        // Null rather than an empty array, so callers must check before iterating.
        return null;
    }

    public DocContentProvider getDocContentProvider()
    {
        return null;
    }

    public PluginTagLibHandler getTagLibHandler()
    {
        return null;
    }

    public List<ExternalVariable> getExternalVars(Document document)
    {
        // An empty list rather than null, so callers can iterate without a check; it is immutable,
        // so callers must copy it before adding.
        return Collections.emptyList();
    }

    public Map getImplicitVars(String scriptId)
    {
        // Empty immutable map, so a subclass that has implicit variables must return its own map
        // instead of adding to this one.
        return Collections.EMPTY_MAP;
    }

    public Collection getArtifactCollectors()
    {
        return Collections.EMPTY_LIST;
    }

    public List getNonAppDataTypePrefixes()
    {
        return Collections.EMPTY_LIST;
    }

    private WebAppPluginMetaData mMetaData;
    private WebApp mWebApp;
}
