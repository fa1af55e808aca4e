/*
 * Shows an image element inline: it resolves the image URL from the ImageElem or from a named
 * attribute, loads it through ImageCache and paints it scaled to the content box. When no image is
 * available, a LabelImageView delegate measures and paints instead. mFlags keeps outcomes between
 * calls, and the ImageObserver callback clears the preparing bit and schedules a repaint on the
 * event thread. A double click opens the image URL in a marker; attribute changes reset the image,
 * delegate and flags.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.util.UrlUtil;
import com.m7.wide.Marker;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.ImageElem;
import com.m7.wide.mleditor.InlineTagView;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.internal.LabelImageView;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * View for the ImageElem, or a subclass that inherits behavior from
 * ImageElem to retrieve the image uri and retrieve/display the image.
 * <p>
 * If a subclass takes the image uri from a different attribute, it can
 * setImageUriAttrName() to control it.
 *
 */
public class ImageView extends InlineTagView
implements ImageObserver
{
	public ImageView(DocumentElement elem, LineView parent)
	{
		super(elem, parent);
	}

	public void setImageUriAttrName(String attrName)
	{
		mImageUriAttrName = attrName;
	}
    
    /**
     * With an attribute name set, that attribute's value is returned as is; otherwise the
     * ImageElem supplies it.
     */
    protected AttributeValue getImageUri()
    {
        if (mImageUriAttrName != null)
            return getElement().getAttributeValue(mImageUriAttrName);
        return ((ImageElem)getElement()).getImageUri();
    }

	protected URL getImageUrl()
	{
        // A fixed attribute value is resolved by the web app against the document's base URL; a
        // missing or non-fixed value gives null.
        if (mImageUriAttrName != null)
        {
            TagElem tag = (TagElem)getElement();
		    String uri = ElementUtil.getFixedUriAttrValue(tag,
                mImageUriAttrName);
            if (uri != null)
            {
                Document document = tag.getDocument();
			    return document.getWebApp().resolveUri(
				    document.getBaseUrl(), uri);
            }
            return null;
        }

        ImageElem elem = (ImageElem)getElement();
        return elem.getImageUrl();
    }

	/**
	 * Returns the cached image, or null once IMAGE_UNKNOWN is set, without retrying. File URLs
	 * always load synchronously. A non-fixed attribute value sets IMAGE_VAR and returns without
	 * marking unknown, so later calls check again.
	 */
	private Image getImage(boolean sync)
	{
		if (mImage != null || (mFlags & IMAGE_UNKNOWN) != 0)
			return mImage;

        TagElem tag = (TagElem)getElement();
		URL imageUrl = getImageUrl();
		if (imageUrl != null)
		{
			if (!sync && UrlUtil.isFileUrl(imageUrl))
				sync = true;
			mImage = ImageCache.getImage(tag.getDocument(), imageUrl, sync);
		}
		else
		{
            AttributeValue uri = getImageUri();
            if (uri == null)
            {
                mFlags |= IMAGE_UNKNOWN;
                return null;
            }
            if (ElementUtil.getFixedAttrValue(tag, uri) == null)
            {
                mFlags |= IMAGE_VAR;
                return null;
            }
			mImage = null;
		}

		if (mImage == null)
			mFlags |= IMAGE_UNKNOWN;

		return mImage;
	}

	/**
	 * Created lazily with the current image URI; elementAttributesModified discards it so a new
	 * URI is picked up.
	 */
	private InlineTagView getDelegateView()
	{
		if (mDelegateView == null)
		{
			mDelegateView = new LabelImageView(getElement(),
				(LineView)getParent(), getImageUri());
		}
		return mDelegateView;
	}

	public int getContentWidth()
	{
		// A non-negative inherited width is used as is; otherwise the image loads synchronously so
		// its real width is known, and the delegate's width serves when there is none.
		int imgWidth = super.getContentWidth();
		if (imgWidth >= 0)
			return imgWidth;

        Image image = getImage(true);
        if (image == null)
        {
            imgWidth = getDelegateView().getContentWidth();
        }
        else
        {
            imgWidth = image.getWidth(null);
        }
        return imgWidth;
	}

	public int getContentHeight()
	{
		// Same order as the width: inherited height, then the image, then the delegate.
		int imgHeight =super.getContentHeight();
		if (imgHeight >= 0)
			return imgHeight;

        Image image = getImage(true);
        if (image == null)
        {
            imgHeight = getDelegateView().getContentHeight();
        }
        else
        {
            imgHeight = image.getHeight(null);
        }
        return imgHeight;
	}

	public void paintContent(Rectangle contentBox, Graphics g)
	{
		Image image = getImage(false);
		// Loading here is asynchronous except for file URLs; a null image or an unknown mark lets
		// the delegate paint.
		if (image == null || (mFlags & IMAGE_UNKNOWN) != 0)
		{
            getDelegateView().paintContent(contentBox, g);
            return;
		}

		// While preparation is pending nothing is drawn; imageUpdate clears the bit and asks for a
		// repaint.
		if ((mFlags & IMAGE_PREPARING) != 0)
			return;

		int imgWidth = image.getWidth(null);
		int imgHeight = image.getHeight(null);
		// A negative size means the image data isn't loaded yet; prepareImage returns true only if
		// the image is already fully prepared, so it is drawn at once, otherwise this view waits
		// for callbacks.
		if (imgWidth < 0 || imgHeight < 0)
		{
			// Queue up a request to prepare the image.
			if (Toolkit.getDefaultToolkit().prepareImage(image,
				contentBox.width, contentBox.height, this))
			{
				g.drawImage(image, contentBox.x, contentBox.y,
					contentBox.width, contentBox.height, this);
			}
			else
			{
				mFlags |= IMAGE_PREPARING;
			}
		}
		else
		{
			g.drawImage(image, contentBox.x, contentBox.y,
				contentBox.width, contentBox.height, this);
		}
	}

	public void elementAttributesModified()
	{
		super.elementAttributesModified();

		mImage = null;
        mDelegateView = null;
		mFlags = 0;
	}

    public void handleMouseEvent(MouseEvent mouseEvent)
    {
        super.handleMouseEvent(mouseEvent);

		// Events mapped to another element and events the superclass already consumed are ignored.
		if (isMappedToDifferentElem())
			return;
		if (mouseEvent.isConsumed())
			return;

		if (mouseEvent.getID() == MouseEvent.MOUSE_CLICKED
            && mouseEvent.getClickCount() == 2)
        {
			URL url = getImageUrl();
			if (url != null)
			{
				// A marker of kind simple receives the image URL as location.url and opens it.
				Marker marker = new Marker("simple",
					getElement().getDocument().getWebApp());
				marker.setAttributeValue("location.url", url.toExternalForm());
				marker.open();
			}
		}
    }

	// ---- Callbacks

	public boolean imageUpdate(Image img, int infoflags, int x, int y,
		int width, int height)
	{
		// Error or abort marks the image unknown so the delegate paints from then on; a finished
		// frame or the full image only triggers a repaint.
		boolean repaint = false;

		if ((infoflags & (ERROR | ABORT)) != 0)
		{
			mFlags |= IMAGE_UNKNOWN;
			repaint = true;
		}
		else if ((infoflags & (FRAMEBITS | ALLBITS)) != 0)
		{
			repaint = true;
		}

		if (repaint)
		{
			mFlags &= ~IMAGE_PREPARING;
			// Once the view is detached or the root has no graphics, nothing is scheduled and
			// false stops further updates.
			if (getParent() == null || getRootView().getGraphics() == null)
				return false;

			// The repaint is posted to the Swing event thread because observer callbacks can
			// arrive on other threads.
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						ImageView.this.repaint();
					}
				});
		}

		// True keeps updates coming until all bits of the image have arrived.
		return (infoflags & ALLBITS) == 0;
	}

	private Image mImage;
	private String mImageUriAttrName;
    private InlineTagView mDelegateView;
	/**
	 * Bit set of IMAGE_UNKNOWN, IMAGE_VAR and IMAGE_PREPARING, cleared to 0 when attributes
	 * change.
	 */
	private byte mFlags;

	private static final byte IMAGE_UNKNOWN = 1;
    private static final byte IMAGE_VAR = 1 << 1;
	private static final byte IMAGE_PREPARING = 1 << 2;

}
