/*
 * Image elements resolve their image URI against the document's base URL through the web app;
 * fileChanged adds bit 8 to the superclass result when the changed file is that image.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

import java.net.URL;

public abstract class ImageElem extends TagElem
{
	public ImageElem(Document doc)
	{
		super(doc);
	}

	public abstract AttributeValue getImageUri();

	public URL getImageUrl()
	{
		AttributeValue uri = getImageUri();
		if (uri == null)
			return null;

		// A null here, like a missing attribute, means the element has no URL.
		String uriStr = ElementUtil.getFixedUriAttrValue(this, uri);
		if (uriStr == null)
			return null;

		Document document = getDocument();
		return document.getWebApp().resolveUri(document.getBaseUrl(), uriStr);
	}

	public int fileChanged(URL url)
	{
		int action = (url.equals(getImageUrl())) ? 8 : 0;
		return super.fileChanged(url) | action;
	}
}
