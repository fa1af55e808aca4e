package com.m7.wide.jstudio.action;

import com.m7.util.UrlUtil;
import com.m7.wide.UrlMarker;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.webapp.WebApp;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;

/**
 * Action that, when run, opens a document described by a URL.
 */
@SuppressWarnings("serial")
public class OpenURLAction extends AbstractAction
{
    //
    // Data
    //
    
    /** URL of the file that the action opens. */
    private URL mUrl;
    
    /** Web app with which the web app file is associated. */
    private WebApp mWebApp;
    
    //
    // Constructor
    //
    
    /**
     * Create an action that opens the file described by the URL
     * for web app file.
     */
    public OpenURLAction(URL url, WebApp webApp)
    {
        this(url, webApp, null);
    }
    
    /**
     * Create an action that opens the file described by the URL
     * for web app file, using the given prefix for the action name.
     * 
     * @param prefix prefix to put before the file name, to get final text
     * used for the action name
     */
    public OpenURLAction(URL url, WebApp webApp, String prefix)
    {
        mUrl = url;
        mWebApp = webApp;
        
        String fileName = UrlUtil.getUrlFileName(url);
        String name;
        // Without a prefix, the name comes from the localized pattern with the file name as its
        // argument. A prefix is simply concatenated, e.g. "Open " + "x.jsp".
        if (prefix == null) {
            name = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.actionsBaseName(),
                "action.openUrl.name",
                fileName);
        } else {
            name = prefix + fileName;
        }
        putValue(NAME, name);
        
        // The tooltip prefers the web-app-absolute URI. When that is null it falls back to a path
        // relative to the project folder.
        String uri = webApp.makeAbsoluteUri(url);
        if (uri == null) {
            uri = UrlUtil.makeRelative(
                webApp.getProject().getProjectFolderUrl(),
                url);
        }
        putValue(SHORT_DESCRIPTION, uri);
    }
    
    //
    // AbstractAction implementation
    //
    
    public void actionPerformed(ActionEvent event)
    {
        // The URL and web app are turned into an editor location only when the action fires.
        WideEnv.getEnv().openEditor(new UrlMarker(
            mUrl,
            mWebApp).getLocation());
    }
}
