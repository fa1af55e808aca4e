package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;

import java.net.URL;

/** HTML BASE element. */
public class BaseElem extends TagElem {

	public BaseElem(Document doc) {
		super(doc);
	}

	protected void setAdopted(boolean isAdopted) {
		super.setAdopted(isAdopted);
		if (!isAdopted)
			return;

		String uri = ElementUtil.getFixedAttrValue(this, "href");
		if (uri == null)
			return;

		// A trailing slash makes an href whose last segment names no file act as a directory: with
		// "a/b", "x.gif" resolves to "a/b/x.gif", not "a/x.gif". An href naming a file, as
		// "a/page.html", stays as it is, so "x.gif" resolves to "a/x.gif".
		if (!uri.endsWith("/") && uri.indexOf('.', uri.lastIndexOf('/') + 1) < 0)
			uri += '/';

		Document document = getDocument();
		URL url = document.getWebApp().resolveUri(document.getDocumentUrl(), uri);
		// No href or a failed resolution leaves the base URL unchanged.
		if (url != null)
			document.setBaseUrl(url);
	}
}
