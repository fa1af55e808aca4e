package com.m7.wide.webapp;

import com.m7.wide.Marker;
import com.m7.wide.mldoc.TagLibrary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * WebApp's capabilities for handling taglibs is determined by its plugins and the capabilities of the
 * plugins. This class delegates all requests to the tag lib handlers of the enabled plugins.
 */
public class WebAppTagLibHandler
{
    public WebAppTagLibHandler(WebApp webApp)
    {
        mWebApp = webApp;
    }

    /**
     * Built lazily in plugin order and reused until pluginConfigurationChanged clears it. The
     * enabled state is read only at build time.
     */
    private PluginTagLibHandler[] getTagLibHandlers()
    {
        if(mPluginHandlers == null)
        {
            List handlers = new ArrayList();
            WebAppPlugin[] plugins = mWebApp.getPlugins();
            int n = plugins.length;
            for(int i = 0; i < n; i++)
            {
                PluginTagLibHandler handler = plugins[i].getTagLibHandler();
                if(handler != null)
                    handlers.add(handler);
            }

            // Handlers of disabled plugins are dropped next, before the array is kept.
            mPluginHandlers = (PluginTagLibHandler[]) handlers.toArray(
                new PluginTagLibHandler[handlers.size()]);

            // keep only the handlers of enabled plugins
            for(Iterator iter = handlers.iterator(); iter.hasNext();)
            {
                PluginTagLibHandler handler = (PluginTagLibHandler) iter.next();
                if(!handler.getPlugin().isEnabled())
                    iter.remove();
            }

            mPluginHandlers = (PluginTagLibHandler[]) handlers.toArray(
                new PluginTagLibHandler[handlers.size()]);
        }

        return mPluginHandlers;
    }

    /**
     * The union over all handlers; the set drops duplicate URLs and keeps no order.
     */
    public Collection getAvailableTagLibUrls(String docType)
    {
        PluginTagLibHandler[] handlers = getTagLibHandlers();

        Collection taglibs = new HashSet();
        for(int i = 0; i < handlers.length; i++)
            taglibs.addAll(handlers[i].getAvailableTagLibUrls(docType));
        return taglibs;
    }

    /*
     * Given a namespace, returns the URL of the taglib file to be used.
     *
     * @param docType         document type, for example, "jsp"
     * @param nameSpace       namespace
     * @param schemaLocation  schema location
     *
     * @return                taglib URL (null if one is not found)
     */
    public URL getTagLibUrlFromNameSpace(String docType, String nameSpace, String schemaLocation)
    {
        PluginTagLibHandler[] handlers = getTagLibHandlers();
        int n = handlers.length;

        for(int i = 0; i < n; i++)
        {
            URL url = handlers[i].getTagLibUrlFromNameSpace(docType, nameSpace, schemaLocation);
            if(url != null)
                return url;
        }

        return null;
    }

    /*
     * Given a taglib URL, returns the URL of the taglib-extra-info (tlei) file.
     *
     * @param tagLibUrl   taglib URL
     *
     * @return    the URL of the taglib-extra-info (tlei) file (null if one is not found)
     */
    public URL getTagLibExtraInfoUrl(URL tagLibUrl, String tagLibUniqueId, String docType)
    {
        PluginTagLibHandler[] handlers = getTagLibHandlers();
        int n = handlers.length;
        for(int i = 0; i < n; i++)
        {
            URL url = handlers[i].getTagLibExtraInfoUrl(tagLibUrl, tagLibUniqueId, docType);
            if(url != null)
                return url;
        }

        return null;
    }

    public TagLibrary createTagLibrary(URL url)
    {
        PluginTagLibHandler[] handlers = getTagLibHandlers();
        int n = handlers.length;
        for(int i = 0; i < n; i++)
        {
            TagLibrary taglib = handlers[i].createTagLibrary(url);
            if(taglib != null)
                return taglib;
        }

        return null;
    }

    /**
     * A listener already present (by equals) is not added twice, so it is notified once.
     */
    public void addTagLibChangeListener(TagLibChangeListener listener)
    {
        if(!mListeners.contains(listener))
            mListeners.add(listener);
    }

    /**
     * NOTE: it is OK to remove a listener that was not already added.
     */
    public void removeTagLibChangeListener(TagLibChangeListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Listeners are called in the order they were added.
     */
    public void tagLibChanged(URL url)
    {
        int n = mListeners.size();
        for(int i = 0; i < n; i++)
        {
            TagLibChangeListener listener = (TagLibChangeListener) mListeners.get(i);
            listener.tagLibChanged(url, mWebApp);
        }
    }

    public Marker getTagMarker(TagLibrary tagLib, String tagName)
    {
        PluginTagLibHandler[] handlers = getTagLibHandlers();
        int n = handlers.length;
        for(int i = 0; i < n; i++)
        {
            Marker marker = handlers[i].getTagMarker(tagLib, tagName);
            if(marker != null)
                return marker;
        }

        return null;
    }

    public Marker getTagAttrMarker(TagLibrary tagLib, String tagName, String attrName)
    {
        PluginTagLibHandler[] handlers = getTagLibHandlers();
        int n = handlers.length;
        for(int i = 0; i < n; i++)
        {
            Marker marker = handlers[i].getTagAttrMarker(tagLib, tagName, attrName);
            if(marker != null)
                return marker;
        }

        return null;
    }

    /**
     * Only handlers built into the cache are told, so disabled ones are not; clearing the cache
     * makes the next request rebuild from current plugin state.
     */
    public void pluginConfigurationChanged()
    {
        if(mPluginHandlers != null)
        {
            for(int i = 0; i < mPluginHandlers.length; i++)
                mPluginHandlers[i].pluginConfigurationChanged();
        }

        mPluginHandlers = null;
    }

    private List mListeners = new ArrayList();
    private WebApp mWebApp;
    private PluginTagLibHandler[] mPluginHandlers;
}
