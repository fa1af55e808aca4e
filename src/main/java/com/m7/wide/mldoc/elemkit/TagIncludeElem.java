/*
 * Include element whose target URI and its static or run-time kind are set per tag through the tag
 * definition's element parameters, not fixed in code.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.ElementUtil;

/**
 * An include tag (such as jsp:include or jsp:directive.include) whose URI is the value of the
 * attribute named by the tag's "uri-attribute" element parameter. The "static-include" parameter
 * set to "false" makes it a run-time include, whose text is not merged into the page.
 */
public class TagIncludeElem extends IncludeElem
{
	private static final String URI_ATTR_PARAM = "uri-attribute";
	private static final String STATIC_PARAM = "static-include";

	public TagIncludeElem(Document doc)
	{
		super(doc);
	}

	public String getIncludeUri()
	{
		String attrName = (String) getTagDefinition().getElementParams().get(URI_ATTR_PARAM);
		return (attrName != null) ? ElementUtil.getFixedAttrValue(this, attrName) : null;
	}

	public boolean isStaticInclude()
	{
		// Only the exact string "false" makes the include run-time. An absent parameter, "true" or
		// "FALSE" all mean static.
		return ! "false".equals(getTagDefinition().getElementParams().get(STATIC_PARAM));
	}
}
