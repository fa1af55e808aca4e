package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;

public class DefaultAttrValueGenerator implements AttrValueGenerator {

    public String generateAttrValue(AttributeValue attrVal, DocumentElement elem) {
        int kind = attrVal.getKind();

        // DOC_ELEMENT: the value is bound to a document element
        if (kind != AttributeValue.DOC_ELEMENT) {
            return attrVal.getString();
        } else {
            DocumentElement bindElem = attrVal.getDocElement();
            // we make use of the generation system of the document to generate expression value.
            elem.getDocument().getGenerator().generate(bindElem, false);

            return bindElem.getText();
        }
    }
}
