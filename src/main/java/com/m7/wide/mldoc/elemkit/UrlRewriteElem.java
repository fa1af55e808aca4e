package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.AttributeValue;

/**
 * Implemented by elements holding a URL attribute value.
 */
public interface UrlRewriteElem
{
    /**
     * URL attribute value as held by the element.
     */
    public AttributeValue getUrlValue();
}
