package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.assist.DocumentScriptingHandler;

/**
 * Parses attribute values. A value is first offered to the document's scripting handlers as an expression; otherwise,
 * if it starts with '<', the entire value string is scanned as an in-line tag (VALUE="<img .../>"); otherwise it is
 * kept as a raw string.
 */
public class DefaultAttrValueParser implements AttrValueParser {

    public void parseAttrValue(AttributeValue attrValue, String attrName, DocumentElement elem) {
        String text = attrValue.getString();

        // Order matters: expressions take priority over in-line tags, which take priority over raw
        // strings.
        boolean parsed = parseAsExpression(attrValue, attrName, elem);

        if (!parsed)
            parsed = parseAsTag(attrValue, elem);

        if (!parsed) {// all neither. i.e. a raw string.
            // The text is captured before parsing and set back as a plain string value.
            attrValue.set(text);
        }
    }


    private boolean parseAsExpression(AttributeValue attrValue, String attrName, DocumentElement elem) {
        String text = attrValue.getString();
        int len = text.length();
        Document document = elem.getDocument();
        DocumentScriptingHandler[] parsers = document.getScriptingHandlers();
        int count = parsers.length;

        // The first handler that returns an element wins, so the handler order decides how
        // ambiguous text is read.
        for (int i = 0; i < count; i++) {
            DocumentElement expr = parsers[i].parse(text, 0, len, document, elem, attrName);
            if (expr != null) {
                attrValue.set(expr);

                return true;
            }
        }

        return false;
    }

    /**
     * Scans the value as an in-line tag; on success the value is set to an attribute-value tag element carrying the
     * scanned attributes.
     */
    private boolean parseAsTag(AttributeValue attrValue, DocumentElement elem) {
        String text = attrValue.getString();

        // The length check guards charAt on an empty value, which stays a raw string.
        if ((text.length() != 0) && (text.charAt(0) == '<')) {
            ScannerTagInfo scannerInfo = Scanner.scanTag(text, elem.getDocument());

            // tag type 0: opening tag; element type 3: attribute-value tag
            if ((scannerInfo.getTagType() == ScannerTagInfo.START_TAG) && (scannerInfo.getPrefix() != null)) {
                TagElem attrValTag = (TagElem)elem.getDocument().createTagElement(3,
                        scannerInfo.getPrefix(), scannerInfo.getName());

                // Keeps the "<x/>" form so that generation can reproduce the original text.
                if (scannerInfo.getIsEmpty())
                    attrValTag.setSelfEnded(true);

                ParserUtil.setStrAttributeValues(attrValTag, scannerInfo.getAttributes());

                attrValue.set(attrValTag);

                return true;// succeeded.
            }
        }

        return false;
    }

}
