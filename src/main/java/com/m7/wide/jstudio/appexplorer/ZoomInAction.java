/*
 * Swing action with the localized "zoom.in" name and a zoom-in icon that enlarges the given JGo
 * view each time it runs.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.nwoods.jgo.JGoView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class ZoomInAction extends AbstractAction
{


    public ZoomInAction(JGoView view)
    {
        super(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "zoom.in"),
              null);
        super.putValue(SMALL_ICON,
                new ImageIcon(
                ImageCache.getImage(view, "zoomin.gif", ResourceKeys.baseClass())));
        mView = view;
    }


    public void actionPerformed( ActionEvent e )
    {
        // Dividing by 0.8 multiplies the scale by 1.25, so 1.0 goes to 1.25, then 1.5625.
        mView.setScale(mView.getScale()/.8);
    }


    JGoView mView;
}
