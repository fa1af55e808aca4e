package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;

/**
 * An AttrValParser is responsible for parsing an attribute value to an expression. In a document, an attribute value
 * can be converted to an expression object.
 *
 * The as an attribute value may not necessary be one of datatypes supported by mlDoc (e.g. string, reference, number,
 * tag, etc.), in generally, we store the raw string content of the attribute, and the parsing is performed lazily.
 */
public interface AttrValueParser {

    /**
     * The parameter <code>elem</code> may not necessary be one of the parent elements of the element to which the
     * attribute belongs to. In other words, it may not necessary in teh tree of mlDoc.
     *
     * @param attrValue value to be parsed, it must be a String-type AttributeValue.
     */
    public void parseAttrValue(AttributeValue attrValue, String attrName, DocumentElement elem);

}
