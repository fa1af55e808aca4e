/*
 * List cell renderer that displays URL values as text, either relative to the project folder or as
 * the web application's absolute URI, chosen once by the constructor flag. It keeps
 * DefaultListCellRenderer's colours and borders and replaces only the label text.
 */
package com.m7.wide.jstudio.util;

import com.m7.util.UrlUtil;
import com.m7.wide.webapp.WebApp;

import java.awt.Component;
import java.net.URL;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class UrlListRenderer extends DefaultListCellRenderer
{
    private WebApp mWebApp;
    private boolean mIsProjectRelative;

    public UrlListRenderer(WebApp webApp)
    {
        this(webApp, false);
    }
    
    public UrlListRenderer(WebApp webApp, boolean projectRelative)
    {
        mWebApp = webApp;
        mIsProjectRelative = projectRelative;
    }
    
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus)
    {
        // The superclass sets the selection colours and focus border first; only the text is
        // replaced afterwards.
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        String uri;
        if (mIsProjectRelative)
        {
            // Every list value must be a URL, or this cast throws ClassCastException.
            uri = UrlUtil.makeRelative(mWebApp.getProject().getProjectFolderUrl(), (URL) value);            
        }
        else
        {
            uri = mWebApp.makeAbsoluteUri((URL) value);
        }
        label.setText(uri);

        return label;
    }
}
