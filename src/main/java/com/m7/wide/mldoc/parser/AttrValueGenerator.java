package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;

/**
 * A AttrValueGenerator is used by the document generator to converts an attribute value object back to a string. An
 * AttrValParser is normally responsible for converting a string back to an attribute value object. Generally speaking,
 * in the case that an attribute value is generated from an string, after generation we should get the original str.
 */
public interface AttrValueGenerator {

    /**
     * The parameter <code>elem</code> may not necessary be one of the parent elements of the element to which the
     * attribute belongs to. In other words, it may not necessary in teh tree of mlDoc.
     */
    public String generateAttrValue(AttributeValue attrVal, DocumentElement elem);

}
