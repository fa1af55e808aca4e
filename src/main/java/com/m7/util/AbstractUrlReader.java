/*
 * Base for reading from a URL: the constructor stores the URL, asks the environment which plugin
 * owns it, and looks up that plugin's class loader, which the getters return.
 */
package com.m7.util;

import com.m7.wide.WideEnv;
import com.m7.wide.webapp.WebAppPluginMetaData;

import java.net.URL;

public class AbstractUrlReader
{
    // -------------------------------------------------------------------------
    // Constructor.
    
    
    protected AbstractUrlReader(URL url)
    {
        mUrl = url;
        mOwnerPlugin = WideEnv.getEnv().determinePlugin(url);
        // This lookup is passed the plugin resolved just above, so the two lines must stay in this
        // order.
        mOwnerPluginLoader = WebAppPluginMetaData.getWebAppPluginClassLoader(
            mOwnerPlugin);
    }
    
    
    // -------------------------------------------------------------------------
    // Public methods.

    
    public String getOwnerPlugin()
    {
        return mOwnerPlugin;
    }

    
    public ClassLoader getOwnerPluginLoader()
    {
        return mOwnerPluginLoader;
    }

    
    protected URL mUrl;
    
    private String mOwnerPlugin;
    private ClassLoader mOwnerPluginLoader;
}
