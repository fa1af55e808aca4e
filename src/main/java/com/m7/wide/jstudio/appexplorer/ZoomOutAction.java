/*
 * Swing action that zooms a JGo view out: its label comes from the resource bundle and its icon
 * from the image cache, and each invocation shrinks the view's scale.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.nwoods.jgo.JGoView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class ZoomOutAction extends AbstractAction
{
   JGoView mView;

   public ZoomOutAction(JGoView view)
      {
         super(NitroxResourceUtil.getInstance().getMessage(
	       ResourceKeys.baseName(), "zoom.out"), null);
         super.putValue(AbstractAction.SMALL_ICON, new ImageIcon(ImageCache.getImage(view, "zoomout.gif", ResourceKeys.baseClass())));
         mView = view;
      }

   /**
    * Each call multiplies the current scale by 0.8, so the effect compounds: two clicks from 1.0
    * give 0.8 and then 0.64, and no lower bound is applied.
    */
   public void actionPerformed(ActionEvent e)
      {
         // make things a little smaller
         mView.setScale(mView.getScale() * 0.8);
      }
}
