/*
 * Gives the same composition as its parent with a different overlay picture. That picture is
 * loaded once into a static field when the class is initialised, and getWebImageData is overridden
 * so the parent's drawing code uses it.
 */
package com.m7.wide.eclipse.jstudio;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

public class OverlayInaccessibleImageIconDescriptor extends OverlayImageIconDescriptor
{
  private static final ImageDescriptor WEB_IMAGE = Plugin.getImageDescriptor("webInaccessible.gif");
  private static final ImageData WebImageData = WEB_IMAGE.getImageData();
  
  public OverlayInaccessibleImageIconDescriptor(Image baseImage)
  {
    super(baseImage);
  }
  
  protected ImageData getWebImageData()
  {
    return WebImageData;
  }
}
