/*
 * Builds an icon by drawing a base image and then laying a small overlay picture over it, which
 * CompositeImageDescriptor does through drawCompositeImage and getSize. The overlay comes from
 * getWebImageData, so a subclass can swap the picture without changing how it is placed. The
 * composite is the size of the base image, read once in the constructor. getImage creates the SWT
 * Image on its first call and returns that same instance after that.
 */
package com.m7.wide.eclipse.jstudio;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class OverlayImageIconDescriptor extends CompositeImageDescriptor
{
  private Image baseImage;

  private Point sizeOfImage;
  
  private static final int TOP_LEFT= 0;
  private static final int TOP_RIGHT= 1;
  private static final int BOTTOM_LEFT= 2;
  private static final int BOTTOM_RIGHT= 3;
  
  private static final ImageDescriptor WEB_IMAGE = Plugin.getImageDescriptor("web.gif");
  private static final ImageData WebImageData = WEB_IMAGE.getImageData();
  
  private Image mOverlayedImage;
  
  public OverlayImageIconDescriptor(Image baseImage)
  {
    this.baseImage = baseImage;
    // The size is taken once from the base image's bounds, and getSize reports it, so the
    // composite canvas always matches the base image.
    sizeOfImage = new Point(baseImage.getBounds().width, baseImage.getBounds().height);
  }
  
  protected ImageData getWebImageData()
  {
    return WebImageData;
  }

  protected void drawCompositeImage(int width, int height)
  {
    drawImage(baseImage.getImageData(), 0, 0);
    int location = OverlayImageIconDescriptor.TOP_LEFT;
    // Nothing is overlaid when there is no overlay data; location is set to TOP_LEFT just above,
    // so only the first case draws.
    if (getWebImageData() != null)
    {
      switch (location)
      {
        case OverlayImageIconDescriptor.TOP_LEFT:
        {
          drawImage(getWebImageData(), 0, 0);
          break;
        }
        
        case OverlayImageIconDescriptor.TOP_RIGHT:
        {
          // The overlay's right edge is lined up with the base's: a 16-wide base with a 7-wide
          // overlay puts the overlay at x = 16 - 7 = 9.
          drawImage(getWebImageData(), sizeOfImage.x - getWebImageData().width, 0);
          break;
        }
        
        case OverlayImageIconDescriptor.BOTTOM_LEFT:
        {
          drawImage(getWebImageData(), 0, sizeOfImage.y - getWebImageData().height);
          break;
        }
        case OverlayImageIconDescriptor.BOTTOM_RIGHT:
        {
          drawImage(getWebImageData(), sizeOfImage.x - getWebImageData().width, sizeOfImage.y - getWebImageData().height);
          break;
        }
      }
    }
  }

  protected Point getSize()
  {
    return sizeOfImage;
  }
  
  public Image getImage()
  {
    if (mOverlayedImage == null)
    {
      // createImage runs only while nothing is cached, so repeated calls share one Image instead
      // of building a new one each time.
      mOverlayedImage = createImage();
      return mOverlayedImage;
    }
    else
    {
      return mOverlayedImage;
    }
  }
}
