package com.m7.wide.mldoc;

import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mldoc.internal.FragmentBuilder;
import com.m7.wide.mldoc.parser.MlEntities;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Localizer;
import com.m7.wide.webapp.MethodReference;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *  Static utility methods that operate on markup Documents.
 *
 */
public class DocumentUtil
{
    /**
     * Gets the source code text for the given Document.
     * <p>
     * This differs from the normal document text, in that the text for all
     * external code blocks is excluded.
     * 
     * @param doc a Document
     * @return the original source code text for <code>doc</code>
     */

    public static CharacterContent getDocSourceText(Document doc)
    {
        // The document text includes the text of external code blocks, so every length here is in
        // document coordinates.
        int totalLen = doc.getLength();

        // A null list means the document has no external blocks, and the text is returned
        // unchanged.
        List xRanges = doc.getExternalRanges();

        if (xRanges == null)
        {
            return doc.getText();
        }

        int count = xRanges.size();

        // The result size is the total length minus every external block. For example, a
        // 20-character document with one block at offset 5, length 4 gives 16 characters.
        int localLen = totalLen;
        for (int i = 0; i < count; i++)
        {
            ExternalRangeInfo xRange = (ExternalRangeInfo)xRanges.get(i);
            localLen -= xRange.mExternalRange.mLength;
        }

        CharacterContent result = new CharacterContent(localLen);

        // The ranges must be sorted by offset and must not overlap. Each pass copies the gap from
        // the end of the previous block up to the start of the next one.
        int lastOffset = 0;
        for (int i = 0; i < count; i++)
        {
            Range r = ((ExternalRangeInfo)xRanges.get(i)).mExternalRange;
            result.append(doc.getText(lastOffset, r.mOffset - lastOffset));
            lastOffset = r.mOffset + r.mLength;
        }

        // This copies the tail after the last block. With the example above, that is offsets 9 to
        // 20.
        result.append(doc.getText(lastOffset, doc.getLength() - lastOffset));

        return result;
    }

    /**
     * Encodes the source text with the document's charset. If the charset is null or not
     * supported, it uses the platform default charset instead.
     */
    public static byte[] getDocSourceBytes(Document doc)
    {
        String str = getDocSourceText(doc).toString();
        String charsetName = doc.getCharsetName();
        if (charsetName != null)
        {
            try
            {
                return str.getBytes(charsetName);
            }
            catch (UnsupportedEncodingException ex)
            {
                // This only logs the problem. Execution then falls through to the default charset,
                // so the caller still gets bytes.
                LogMgr.getInfoLogger().error("charset not found: '" +
                    charsetName + "'");
            }
        }
        return str.getBytes();
    }

    /**
     * Converts a Document range, which excludes external blocks, to its
     * corresponding range in the source Document (which includes external
     * blocks).
     */

    public static Range docToSourceRange(Document doc,
          Range docRange, Range srcRange)
    {
        // Offsets in doc count external text and source offsets do not. Without external blocks
        // the two coordinate systems are the same.
        List xRanges = doc.getExternalRanges();
        if (xRanges == null)
        {
            srcRange.setRange(docRange);
            return srcRange;
        }

        // The offset stays -1 until the first piece of docRange is located. It is only set once,
        // so later pieces add to len alone.
        int offset = -1;
        int len = 0;

        int lastOffset = 0;
        // xLenTotal is the length of all external text before the current point. Subtracting it
        // turns a document offset into a source offset.
        int xLenTotal = 0;
        int count = xRanges.size();

        // Borrowed from the pool, this range must go back to RangePool.free before returning. It
        // is used here to hold each gap between external blocks.
        Range tempRange = RangePool.borrow();
        for (int i = 0; i < count; i++)
        {
            ExternalRangeInfo xri = (ExternalRangeInfo)xRanges.get(i);
            Range xRange = xri.mExternalRange;
            tempRange.setRange(lastOffset, xRange.mOffset - lastOffset);

            // If docRange lies wholly inside this gap, it is used as is, so an edge offset shared
            // with a block still counts as inside.
            boolean lastRangeIntersects = tempRange.contains(docRange);
            if (lastRangeIntersects)
            {
                /*
                 * docRange start/end appear at the edge of the last external
                 * range and the current one. Inclusion of one or the other
                 * depends on the forward flag. We already know it's within
                 * the source range bounds though, so set temp range to
                 * document range.
                 */
                tempRange.setRange(docRange);
            }
            if (lastRangeIntersects ||
                  docRange.intersection(tempRange, tempRange))
            {
                if (offset < 0)
                {
                    offset = tempRange.mOffset - xLenTotal;
                }
                len += tempRange.mLength;
                // This stops the owner element's length from being added again below when docRange
                // also touches this block.
                lastRangeIntersects = true;
            }

            // docRange falls inside external text, which has no source text of its own. It is
            // mapped to the element string that owns that text instead.
            if (xRange.contains(docRange) || xRange.intersects(docRange))
            {
                if (offset < 0)
                {
                    offset = xri.mOwnerElemRange.mOffset - xLenTotal;
                }

                if (!lastRangeIntersects)
                {
                    len += xri.mOwnerElemRange.mLength;
                }
            }
            lastOffset = xRange.mOffset + xRange.mLength;
            xLenTotal += xRange.mLength;
        }

        // This handles the gap after the last external block, up to the end of the document.
        tempRange.setRange(lastOffset, doc.getLength() - lastOffset);
        boolean contains = tempRange.contains(docRange);
        if (contains)
        {
             tempRange.setRange(docRange);
        }
        if (contains || docRange.intersection(tempRange, tempRange))
        {
            if (offset < 0)
            {
                offset = tempRange.mOffset - xLenTotal;
            }
            len += tempRange.mLength;
        }

        // docRange overlapped nothing, so an empty range at offset 0 is returned.
        if (offset < 0)
        {
            srcRange.setRange(0, 0);
        }
        else if (len == 0)
        {
            // A collapsed range keeps the forward bias of docRange, so the caret side is
            // preserved.
            srcRange.setRange(offset, docRange.mIsForwardBias);
        }
        else
        {
            srcRange.setRange(offset, len);
        }

        RangePool.free(tempRange);

        return srcRange;
    }

    /**
     * srcRange is in source coordinates. The result grows wherever it touches an element string,
     * so that the element's external text is covered too.
     */
    public static Range sourceToDocRange(Document doc,
          Range srcRange, Range docRange)
    {
        docRange.setRange(srcRange);

        List xRanges = doc.getExternalRanges();
        if (xRanges == null)
        {
            return docRange;
        }

        // All three borrowed ranges are freed before the method returns.
        Range elemDocRange = RangePool.borrow();
        Range elemSrcRange = RangePool.borrow();
        Range xion = RangePool.borrow();
        
        int count = xRanges.size();
        for (int i = 0; i < count; i++)
        {
            ExternalRangeInfo xri = (ExternalRangeInfo)xRanges.get(i);

            /*
             * Iterate through the document ranges for the external elements
             * and see which ones overlap the source range. If any, we need
             * to skip the entire element string, such as 
             * "$test;" or "${format date $test}".
             */
            int elemDocOffset = xri.mOwnerElemRange.mOffset;
            int elemLen = xri.mOwnerElemRange.mLength;
            
            elemDocRange.setRange(elemDocOffset, elemLen);
            // This maps the element string into source coordinates so it can be compared with
            // srcRange.
            docToSourceRange(doc, elemDocRange, elemSrcRange);

            if (srcRange.intersection(elemSrcRange, xion))
            {
                /*
                 * Source range intersects with this external code range.
                 * Adjust buffer range to skip external code text.
                 */
                docRange.mLength += (elemLen + xri.mExternalRange.mLength -
                    xion.mLength);
            }
            else if (srcRange.mOffset >= elemSrcRange.mOffset + elemSrcRange.mLength)
            {
                /*
                 * Source range starts after external element - adjust doc
                 * range start offset accordingly.
                 */
                docRange.mOffset += xri.mExternalRange.mLength;
            }
        }
        
        RangePool.free(elemDocRange);
        RangePool.free(elemSrcRange);
        RangePool.free(xion);

        return docRange;
    }

    /**
     * Gets the Locale used for resource lookup in the given Document.
     * 
     * @param doc a Document
     * @return the Locale used for this Document.
     * 
     */

    public static Locale getDocLocale(Document doc)
    {
        Locale locale = doc.getResourceLocale();
        if (locale == null)
        {
            // If the document names no resource locale, the web application's default locale is
            // used.
            locale = doc.getWebApp().getDefaultLocale();
        }
        return locale;
    }

    /**
     * Create a new TextElem.
     */

    public static DocumentElement createTextElem(Document doc, String text)
    {
        DocumentElement textElem = doc.createElement(5);
        textElem.setText(text);
        return textElem;
    }

    public static DocumentElement createCommentElem(Document doc, String text)
    {
        DocumentElement textElem =
            doc.createElement(7);
        textElem.setText(text);
        return textElem;
    }

    public static DocumentElement createEndTagElem(TagElem tag)
    {
        return tag.getDocument().createTagElement(
            4,
            tag.getTagPrefix(), tag.getTagDefinition().getName());
    }

    /**
     * Gets the line separator string to use with the given Document. This is
     * the system line separator.
     * <p>
     * 
     * @return the line separator string
     * 
     */

    public static String getLineSeparator(Document doc)
    {
        // doc is not used here. Every document gets the system line separator.
        return LINE_SEP;
    }

    /**
     * Find the Variable for an instance variable name at a given offset in a
     * Document.
     * 
     * @param document instance Document
     * @param offset offset into the given Document
     * @param varName the variable name to search for
     * @return the Variable definition if an instance reference with the given
     *         name exists, null otherwise
     */

    public static Variable findVariable(Document document, int offset,
          String varName)
    {
        assert varName != null;

        VariableIterator iter = new VariableIterator(document);
        iter.setOffset(offset);
        iter.setVarName(varName);

        if (!iter.hasNext())
            return null;

        // Only the first variable the iterator yields for this name and offset is returned.
        return iter.nextVar();
    }

    public static ValueReference createValueRef(Document document, int offset,
          String varName, String fieldName)
    {
        return createRef(document, offset, varName, fieldName, null);
    }

    public static ValueReference createValueRef(Document document, int offset,
          String valRefStr)
    {
        assert valRefStr != null;
        String varName;
        String fieldName = null;

        // Splits at the first dot only. For example, "user.address.city" gives the variable "user"
        // and the field "address.city". With no dot, the field name is null.
        int dotIndex = valRefStr.indexOf('.');
        if (dotIndex < 0)
        {
            varName = valRefStr;
        }
        else
        {
            varName = valRefStr.substring(0, dotIndex);
            fieldName = valRefStr.substring(dotIndex + 1);
        }

        return createValueRef(document, offset, varName, fieldName);
    }

    public static MethodReference createMethodRef(Document document, int offset,
          String varName, String fieldName, String methodName)
    {
        assert methodName != null;
        // This cast holds because createRef builds a MethodReference whenever methodName is not
        // null.
        return (MethodReference)createRef(document, offset, varName, fieldName,
            methodName);
    }

    /*
     * Create a ValueRef instance based on a variable name.
     * 
     * @param document
     * @param offset offset into given document
     * @param varName the variable name
     * @param fieldName the field name
     * @return a ValueReference, or a MethodReference if a method name is
     *         given; the variable is marked unknown if it could not be resolved
     */

    private static ValueReference createRef(Document document, int offset,
          String varName, String fieldName, String methodName)
    {
        assert varName != null;

        /*
         * If variable declaration not found, create ValueRef that has
         * variable of unspecified type.
         */
        Variable var = findVariable(document, offset, varName);
        boolean isUnknown = false;
        if (var == null)
        {
            // A variable that cannot be resolved gets a placeholder of unspecified type. It is
            // flagged below so callers can tell it apart from a declared variable.
            var = new Variable(varName, DataType.getUnspecifiedType(), Variable.AT_BEGIN_SCOPE);
            isUnknown = true;
        }

        ValueReference varRef;
        if (methodName == null)
        {
            varRef = new ValueReference(var, fieldName);
        }
        else
        {
            varRef = new MethodReference(var, fieldName, methodName);
        }

        if (isUnknown)
        {
            varRef.setUnknownVar();
        }

        return varRef;
    }

    /**
     * Gets the string value for a given resource property.
     * 
     * @param doc containing Document - if the locale is not specified in this
     *            document, the default locale for the web application is used
     * @param bundleBaseName the bundle name of resource to look up
     * @param key the key of resource to look up
     * @return the String value of property, or null if not found
     */

    public static String getResourceValue(Document doc, String bundleBaseName,
            String key, String pluginType)
    {
        // A null key, a missing localizer, a missing bundle and a missing key all give null rather
        // than an exception.
        if (key == null)
        {
            return null;
        }

        Localizer localizer =
            doc.getCompoundLocalizer()
                    .getLocalizerByPluginType(pluginType);
        if (localizer != null)
        {
            ResourceBundle bundle =
                localizer.getResourceBundle(bundleBaseName, getDocLocale(doc));

            if (bundle != null)
            {
                try
                {
                    String rsrcText = bundle.getString(key);
                    // Resource text is passed through entity decoding before it is returned.
                    return MlEntities.decode(rsrcText);
                }
                catch (MissingResourceException ex)
                {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Lookup binding for a given prefix within a document.
     * 
     * @param doc the document
     * @param prefix the tag library prefix
     * @return the TagLibBinding for this prefix, or null if a binding with this
     *         prefix has not been declared in the Document
     */

    public static TagLibBinding getTagLibBinding(Document doc, String prefix)
    {
        List bindingList = doc.getTagLibBindings();
        int count = bindingList.size();
        // Searches from the end, so the most recently added binding for a prefix wins over an
        // earlier one.
        for (int i = count - 1; i >= 0; i--)
        {
            TagLibBinding tlb = (TagLibBinding)bindingList.get(i);
            if (tlb.isSamePrefix(prefix))
            {
                return tlb;
            }
        }
        return null;
    }

    public static TagLibBinding getDirectiveTagLibBinding(Document doc,
            String tagName)
    {
        List bindingList = doc.getTagLibBindings();
        int count = bindingList.size();
        // Searches forward and only considers implicit bindings. The first one whose library
        // defines tagName is returned.
        for (int i = 0; i < count; i++)
        {
            TagLibBinding tlbinding = (TagLibBinding)bindingList.get(i);
            if ((tlbinding.isImplicit()) &&
                (tlbinding.getTagLibrary().getTagDefinition(tagName) != null))
            {
                return tlbinding;
            }
        }
        return null;
    }

    /**
     * Lookup binding for a given tag library URL.
     * 
     * @param doc the document
     * @param url the tag library URL
     * @return the TagLibBinding for this URL, or null if a binding with this
     *         URL has not been declared in the Document
     */

    public static TagLibBinding getTagLibBinding(Document doc, URL url)
    {
        List bindingList = doc.getTagLibBindings();
        int count = bindingList.size();
        // Searches from the end, so the latest binding for the same library URL wins.
        for (int i = count - 1; i >= 0; i--)
        {
            TagLibBinding tlb = (TagLibBinding)bindingList.get(i);
            if (url.equals(tlb.getTagLibrary().getUrl()))
            {
                return tlb;
            }
        }
        return null;
    }

    /**
     * Lookup binding for a given tag library unique id.
     * 
     * @param doc the document
     * @param uid the tag library unique id
     * @return the TagLibBinding for this tag library, or null if a binding with
     *         this unique id has not been declared in the Document
     */

    public static TagLibBinding getTagLibBindingByUniqueId(Document doc,
            String uid)
    {
        List bindingList = doc.getTagLibBindings();
        int count = bindingList.size();
        for (int i = count - 1; i >= 0; i--)
        {
            TagLibBinding tlb = (TagLibBinding)bindingList.get(i);
            if (uid.equals(tlb.getTagLibrary().getUniqueId()))
            {
                return tlb;
            }
        }
        return null;
    }

    public static String getTagPrefixByUniqueId(Document document, String uid)
    {
        TagLibBinding tlb = getTagLibBindingByUniqueId(document, uid);
        if (tlb != null)
        {
            return tlb.getPrefix();
        }
        return null;
    }

    /**
     * Get list of available tag library URLs for a document. The web
     * application's tag library handler is consulted to determine the
     * available set of taglib URLs for the document type. In addition, any
     * implicit taglibs are appended to this list.
     * <p>
     * 
     * @param doc Document whose available tag library URLs are returned
     * @param addDynaImplicit if true, the taglibs of any implicit bindings in
     *        the document are included among the implicit taglibs
     * @return a List of available tag library URLs
     */

    public static List getAvailableTagLibUrls(Document doc,
            boolean addDynaImplicit)
    {
        /*
         * Start with the implicit taglibs declared as part of the document
         * meta data.
         */
        List implicitUrls =
            doc.getMetaData().getImplicitTagLibUrls();

        /*
         * If the document includes any implicit taglib bindings, add them to
         * the set of available implicit taglib urls.
         */
        if (addDynaImplicit)
        {
            /*
             * Copy the list before adding to it.
             */
            implicitUrls = new ArrayList(implicitUrls);

            // Only implicit bindings are added here, and only URLs that are not already in the
            // list.
            Iterator iter = doc.getTagLibBindings().iterator();
            while (iter.hasNext())
            {
                TagLibBinding tlb = (TagLibBinding)iter.next();
                if (tlb.isImplicit())
                {
                    URL url = tlb.getTagLibrary().getUrl();
                    if (!implicitUrls.contains(url))
                    {
                        implicitUrls.add(url);
                    }
                }
            }
        }

        Collection appUrls =
            doc.getWebApp().getTagLibHandler().getAvailableTagLibUrls(
                doc.getMetaData().getDocumentType());

        // Application URLs come first, followed by implicit ones. Duplicates between the two
        // groups are not removed.
        List result = new ArrayList(implicitUrls.size() + appUrls.size());
        result.addAll(appUrls);
        result.addAll(implicitUrls);

        return result;
    }

    /**
     * Create a new TagElem based on a tag definition name and taglib URL
     */

    public static TagElem createTagElement(Document doc, String tagName,
          URL taglibUrl)
    {
        /*
         * If the taglib for this tag is already bound to a prefix, use that for
         * the tag.
         */
        String prefix;
        TagLibBinding tlBinding = getTagLibBinding(doc, taglibUrl);
        if (tlBinding != null)
        {
            prefix = tlBinding.getPrefix();
        }
        else
        {
            /*
             * Prefix not currently mapped in document. Map in new prefix and
             * node.
             */
            try
            {
                // When a library is not yet bound, it is bound under its default prefix. The
                // binding is marked transient.
                TagLibrary tlib = TagLibrary.getTagLibrary(taglibUrl, doc);
                prefix = tlib.getDefaultPrefix();
                assert prefix != null;
                tlBinding = new TagLibBinding(tlib, prefix);

                tlBinding.setTransient(true);
                doc.addTagLibBinding(tlBinding);
            }
            catch (ConfigException ex)
            {
                // If the library cannot be loaded, the failure is logged and the element is still
                // created, with a null prefix.
                LogMgr.getUnhandledExceptionLogger().warn(
                    "TagLibrary.getTagLibrary", ex);
                prefix = null;
            }
        }

        return doc.createTagElement(prefix, tagName);
    }

    /**
     * Create a new tag based on a tag definition name and taglib unique id
     */

    public static TagElem createTagByUniqueId(Document document,
            String taglibUid, String tagName)
    {
        TagFinder.TagId tagId =
            TagFinder.getTagByTaglibUid(document, taglibUid, tagName);
        // Returns null if the taglib or tag cannot be found.
        if (tagId == null)
        {
            return null;
        }
        return createTagElement(document, tagId.mTagName, tagId.mTagLibUrl);
    }
    
    /**
     * Get the include element that includes the source code associated
     * with a given external element.
     * 
     * @param elem external element to get include element for
     * @return static include element associated with source code for element,
     *      or null if there is none
     */
    
    public static IncludeElem getIncludingElem(DocumentElement elem)
    {
        assert(elem.isExternal());
        
        Document document = elem.getDocument();
        int elemOffset = elem.getModelOffset();

        IncludeElem includeElem = null;

        /*
         * Get an iterator all elements from the beginning of document up to
         * the external element.
         */
        Range range = new Range(0, elemOffset);
        ElementIterator iter = document.getElementIterator(range, 
            ElementIterator.SHOW_TAGS, null);

        while (iter.hasNext())
        {
            DocumentElement iterElem = iter.nextElement();
            
            if (iterElem instanceof IncludeElem &&
                    ((IncludeElem)iterElem).isStaticInclude())
            {
                IncludeElem iterIncludeElem = (IncludeElem)iterElem;
                int includeOffset = iterIncludeElem.getModelOffset();
                // A static include covers its own element text plus the text it includes.
                int endIncludeOffset = includeOffset +
                    ElementUtil.getTotalElemLen(iterIncludeElem) + 
                    iterIncludeElem.getIncludeLen();

                // The comparisons are strict, so an element at the include's own offset or at its
                // end offset is not counted as inside it.
                if (elemOffset > includeOffset && 
                        elemOffset < endIncludeOffset)
                {
                    /*
                     * We've found an include element that surrounds the external
                     * elem in question. Other include elements could also
                     * surround this element, so keep processing until an
                     * include element following the external element in
                     * question, or until the end of the list, to find the
                     * deepest surrounding element.
                     */
                    includeElem = iterIncludeElem;
                }
                else if (includeOffset > elemOffset)
                {
                    /*
                     * We've reached the first include element past the external
                     * element, we can stop searching.
                     */
                    break;
                }
            }
        }
        
        return includeElem;
    }

    /**
     * Find the document element containing an offset in the model.
     * 
     * If the offset matches the beginning offset of an element that wraps other
     * elements, the wrapper element is returned.
     * <p>
     * 
     * Content and block level elements with an offset equal to the end offset
     * of the document element are considered to be part of the element. This is
     * useful for determining which node is current while typing text at the end
     * of an existing document element.
     * <p>
     * 
     * @param doc document to look in
     * @param offset offset to get element for
     * 
     * @return DocumentElement containing offset, or null if the offset is > the
     *         end offset of the root element
     */

    public static DocumentElement offsetToElement(Document doc, int offset)
    {
        return offsetToElement(offset, doc.getRootElement(), false);
    }

    public static DocumentElement offsetToElement(Document doc, int offset,
            boolean favorContent)
    {
        return offsetToElement(offset, doc.getRootElement(), favorContent);
    }
    
    /**
     * Private helper method for public offsetToElement implementation.
     * 
     * @param offset offset to search for into element
     * @param elem element / subtree to search within
     * @param favorContent if true, then closer content elements are favored
     */

    private static DocumentElement offsetToElement(int offset,
        DocumentElement elem, boolean favorContent)
    {
        // Depth-first search. The first matching element on the way down is returned, so a wrapper
        // that starts at the offset wins over its children.
        int elemType = elem.getType();
        
        /*
         * We want to "transparently" snap through fragment elements and
         * only work with their children.
         */
        if (elemType != DocumentElement.ROOT_ELEMENT)
        {
            int elemOffset = elem.getModelOffset();
            int elemEndOffset = elemOffset + elem.getModelLength();

            /*
             * Content element types also match an offset at their end.
             */
            if (favorContent &&
                 (elemType == DocumentElement.TEXT_ELEMENT ||
                  elemType == DocumentElement.WHITE_ELEMENT ||
                  elemType == DocumentElement.ENTITY_ELEMENT ||
                  elemType == DocumentElement.COMMENT_ELEMENT ||
                  elemType == DocumentElement.SERVER_SCRIPT_ELEMENT ||
                  elemType == DocumentElement.EXPRESSION_ELEMENT)
                )
            {
                if (offset >= elemOffset && offset <= elemEndOffset)
                {
                    if (elemType != DocumentElement.TEXT_ELEMENT &&
                        offset == elemEndOffset)
                    {
                        /*
                         * If a non-text element's end offset is discovered,
                         * then we check to see if the element has a text
                         * sibling that should be returned in its place.
                         */
                        DocumentElement nextSibling = elem.getNextSibling();
                        
                        if (nextSibling != null && 
                            nextSibling.getType() == DocumentElement.TEXT_ELEMENT)
                        {
                            return nextSibling;
                        }
                    }

                    return elem;
                }
            }
            else if (offset >= elemOffset && offset < elemEndOffset)
            {
                return elem;
            }
        }

        int childrenCount = elem.getChildrenCount();
        for (int i = 0; i < childrenCount; i++)
        {
            DocumentElement childElem = elem.getChild(i);

            // When the offset equals the next sibling's start, this child is still tried first.
            // That lets a content element claim its own end offset when favorContent is set.
            if (i < (childrenCount - 1))
            {
                DocumentElement sibling = elem.getChild(i + 1);
                /*
                 * Skip this child if the offset lies past the start of the
                 * next sibling.
                 */
                if (offset > sibling.getModelOffset())
                    continue;
            }

            DocumentElement result =
                offsetToElement(offset, childElem, favorContent);

            if (result != null)
                return result;
        }

        return null;
    }

    /**
     * Find the TagElem containing an offset in the model.
     * 
     * If the offset matches the beginning offset of an element that wraps other
     * elements, the wrapper element is returned.
     * 
     * Text and other "content" elements are treated as if they are part of the
     * tag they are directly enclosed in.
     * 
     * @param document document to look in
     * @param offset offset to get element for
     * 
     * @return the tag at the given offset, or null if there is no tag at that
     *         offset
     */

    public static TagElem offsetToTag(Document document, int offset)
    {

        DocumentElement elem = offsetToElement(document, offset);
        if (elem == null)
        {
            return null;
        }
        
        if (!(elem instanceof TagElem))
        {
            DocumentElement startTag;
            // An end tag is mapped back to its start tag. A bare end tag with no start tag falls
            // to the parent check instead.
            if (elem.getType() == DocumentElement.END_TAG_ELEMENT &&
                (startTag = ElementUtil.getStartTag(elem)) != null)
            {
                /*
                 * We're at the end of an element. Return the start tag.
                 */
                return (TagElem)startTag;
            }
            else
            {
                /*
                 * We're positioned within a non-tag. Choose the parent start
                 * tag as the preferred tag.
                 */
                DocumentElement parent = elem.getParent();
                return (parent instanceof TagElem) ? (TagElem)parent : null;
            }
        }
        else
        {
            return (TagElem)elem;
        }
    }
    
    /**
     * Get the parent of the element at the given position. For an end tag,
     * its start tag is returned.
     * 
     * @param document Document to find parent element in
     * @param offset offset to list element parent for
     * 
     * @return the element that is the parent of the element at the given position
     */
    
    public static DocumentElement offsetToParent(Document document, int offset)
    {
        DocumentElement elem = offsetToElement(document, offset);
        if (elem == null)
        {
            return null;
        }
        
        DocumentElement startTag;
        if (elem.getType() == DocumentElement.END_TAG_ELEMENT &&
            (startTag = ElementUtil.getStartTag(elem)) != null)
        {
            return startTag;
        }
        return elem.getParent();
    }
    
    /**
     * Find the tag nearest to the given offset that is of a certain type. 
     * This is accomplished by trying to get the element for the given offset.
     * If that element is not of the desired type, preceding and then following
     * siblings are searched for the desired tag type.
     *  
     * @param document document to get nearest tag in
     * @param offset offset to start searching from
     * @param tagClass type of tag to search for
     * 
     * @return the nearest TagElem around the given offset that matches the
     *  given tag type, or null
     */
    
    public static TagElem findNearestTag(Document document, int offset, 
            Class tagClass)
    {
        DocumentElement nearElem = offsetToElement(document, offset);
        if (nearElem == null)
        {
            return null;
        }

        /*
         * We've now got a document element from our given offset. We
         * look for the nearest matching tag from that element first looking
         * back within the document.
         */
        DocumentElement candidate = nearElem;
        while (candidate != null)
        {
            // Walks backward through preceding siblings. Elements of type 6 are stepped over, and
            // any other non-tag type ends the backward search.
            if (candidate.getType() == DocumentElement.TAG_ELEMENT)
            {
                /*
                 * If we've found a matching tag, we're done.
                 * 
                 * If we've found another tag before the starting element,
                 * we don't keep looking.
                 */
                if (tagClass.isInstance(candidate))
                {
                    return (TagElem)candidate;
                }
                else if (candidate != nearElem)
                {
                    break;
                }
            }
            else if (candidate.getType() == DocumentElement.END_TAG_ELEMENT)
            {
                // startTag may be null here. In that case isInstance is false and the search stops
                // at the else branch.
                TagElem startTag = ElementUtil.getStartTag(candidate);
                if (tagClass.isInstance(startTag))
                {
                    return startTag;
                }
                else if (startTag != null && startTag.getChildrenCount() != 0)
                {
                    /*
                     * Step into the tag's body, starting from its last
                     * child.
                     */
                    candidate =
                        startTag.getChild(startTag.getChildrenCount() - 1);
                    continue;
                }
                else
                {
                    /*
                     * We hit the start of a block. No candidate can be above
                     * this block.
                     */
                    break;
                }
            }
            else if (candidate.getType() != DocumentElement.WHITE_ELEMENT)
            {
                break;
            }
            candidate = candidate.getPrevSibling();
        }

        /*
         * At this point, we didn't find the desired element going backwards.  
         * Check to see if there is such an element in front of us within the
         * same tag
         */
        candidate = nearElem.getNextSibling();
        // The forward search ends at the first tag it meets, whether or not that tag matches.
        while (candidate != null)
        {
            if (candidate instanceof TagElem)
            {
                return tagClass.isInstance(candidate) ? 
                            (TagElem)candidate : null;
            }
            else if (candidate.getType() != DocumentElement.WHITE_ELEMENT)
            {
                break;
            }
            candidate = candidate.getNextSibling();
        }
        
        return null;
    }

    /**
     * Creates and returns a copy of a Range of a given source Document. This
     * convenience method will collect the DocumentElements within range and
     * add them to the output fragment.
     * 
     * @param document Document to copy range from
     * @param range DocFragmentElem range
     * @return a static DocFragmentElement with top level elements that make up
     *         the given range
     */

    public static DocFragmentElem cloneRangeFragment(Document document,
          Range range)
    {
        FragmentBuilder fb = new FragmentBuilder(document);

        // An empty range yields an empty fragment without creating an iterator.
        if (range.mLength != 0)
        {
            ElementIterator iter =
                document.getElementIterator(range, ElementIterator.SHOW_ALL, null);
    
            while (iter.hasNext())
            {
                DocumentElement elem = (DocumentElement)iter.next();
    
                fb.addAdoptedElem(elem, range);
            }
        }

        return fb.getFragment();
    }

    /*
     * Constants.
     */

    private static final String LINE_SEP = System.getProperty("line.separator");
}
