/*
 * Swing action with the localized "zoom.normal" name and a zoom icon that puts the given JGo view
 * back to its natural scale, undoing any zoom steps.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.nwoods.jgo.JGoView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class ZoomNormalAction extends AbstractAction
{


    public ZoomNormalAction(JGoView view)
    {
        super(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "zoom.normal"),
              null);
        super.putValue(SMALL_ICON,
            new ImageIcon(
            ImageCache.getImage(view, "zoom.gif", ResourceKeys.baseClass())));
        mView = view;
    }


    public void actionPerformed( ActionEvent e )
    {
        // A scale of 1 shows the document at its actual size whatever zoom steps came before.
        mView.setScale(1d);
    }


    JGoView mView;
}
