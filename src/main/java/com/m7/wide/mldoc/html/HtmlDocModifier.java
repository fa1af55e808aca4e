package com.m7.wide.mldoc.html;

import com.m7.wide.mldoc.DefaultDocModifier;
import com.m7.wide.mldoc.DefaultDocument;
import com.m7.wide.mldoc.DefaultElem;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.ReplaceEvent;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.html.internal.CopyPasteHandler;
import com.m7.wide.mldoc.html.internal.HtmlDocModifierUtil;
import com.m7.wide.mldoc.html.internal.LineSepHandler;
import com.m7.wide.mldoc.internal.MutableBoolean;
import com.m7.wide.mldoc.internal.MutableBooleanPool;
import com.m7.wide.mldoc.parser.Parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Element type values used here: 3 = start tag, 4 = end tag, 6 = implied split.
 * Tag definition category 2 = inline.
 */
public class HtmlDocModifier extends DefaultDocModifier  {

    public HtmlDocModifier(DefaultDocument doc) {
        super(doc);
    }

    private int mCaretOffset;
    private DocumentElement mTargetParent;

    /**
     * Smart merge-based replace operation, used
     * for replaces which won't produce a closed result
     *
     * The text around the replace range is reparsed together with the
     * replacement text, and the parsed elements are adjusted before
     * being applied to the document model
     *
     * Opened or closed tags in the selection range will be duplicated, they
     * should be closed and reopened in the replacement text as needed, in
     * order to preserve the original range operation when the result was
     * applied
     */
    private void internalReplace(Range targetRange, DocFragmentElem fragment, Range replaceRange) {
        //
        // We will scan the elements that intersect the replace range
        // to see what edits will be necessary on the model after the replace
        //
        List targetElems = getTargetElements(targetRange, fragment);

        //
        // Replaces inside tables that would produce invalid table content
        // use a brutal replace
        //
        if(!isValidReplace(targetRange, fragment, mTargetParent)) {
            mDocument.brutalReplace(targetRange, fragment);
            return;
        }


        if(needsBrutalReplace(targetElems)) {
            mDocument.brutalReplace(targetRange, fragment);
            return;
        }

        // With no children under the target parent, the target range itself is reparsed.
        Range replaceTotalRange = null;
        if(!targetElems.isEmpty()) {
            //
            // Get the target elements total range
            //
            replaceTotalRange = getElementsRange(targetElems);
        }
        else {
            replaceTotalRange = targetRange;
        }

        //
        // Get the fragment replacement text
        //
        StringBuffer sbFragment = fragment.getFragmentText();

        //
        // The caret offset is the original range offset plus the marker
        // range offset. Translate it relative to the total range as well
        //
        int caretOffset = replaceRange.mOffset + fragment.getMarkerRange().mOffset;
        // mCaretOffset is kept relative to the parser text, which starts at
        // replaceTotalRange.mOffset. For example, a replace at 120 with a marker at 5 and a total
        // range starting at 100 gives 125 - 100 = 25. Every replaceParserBuffer call shifts it in
        // these coordinates.
        mCaretOffset = caretOffset - replaceTotalRange.mOffset;

        //
        // If there are inline tags in the replace range to be closed
        // or tags to be reopened, duplicate them at the fragment position
        //
        balanceInlineTags(targetElems, targetRange, sbFragment, caretOffset - targetRange.mOffset);

        String strFragment = sbFragment.toString();

        //
        // Push the tags that start before the replace range end, but finish
        // after it. The tags are popped when matching end tags are found
        // in the parsed text
        //
        Stack openedTagsStack = new Stack();
        // Must read the original model before parsing, since the stack holds model elements that
        // are matched against parsed end tags.
        pushOpenedTags(targetElems, targetRange, openedTagsStack);

        //
        // Get the text to parse that is the replacement text +
        // the text of the total range before and after the replace range
        //
        StringBuffer sbParserText = getParserText(replaceTotalRange, targetRange, strFragment);

        //
        // Parse the text to be included in the replace operation
        //
        DocFragmentElem rootElem = parse(sbParserText);

        //
        // Scan the parsed replacement and adjust it:
        //
        // * implied tags get generated text
        //
        // * unmatched end tags of opened tags get a copy of their start tag,
        // other unmatched end tags are removed
        //
        // * empty inline tags are removed
        //
        // * element offsets are adjusted to the parser text
        //
        MutableBoolean removedItem = MutableBooleanPool.borrow();
        // Offsets restart at 0 because the parser text begins at the total range start. The call
        // rewrites sbParserText and mCaretOffset in place, so the caret translation below must
        // come after it.
        adjustParserElem(rootElem, 0, sbParserText, openedTagsStack, removedItem);
        MutableBooleanPool.free(removedItem);


        //
        // Translate the caret offset back to a document offset
        //
        mCaretOffset += replaceTotalRange.mOffset;

        ReplaceEvent evt = new ReplaceEvent(mDocument);
        evt.setBlockReplace(true);

        //
        // Set the text range that bounds
        // the target range and its main elements
        //
        evt.setRange(replaceTotalRange);

        //
        // The original replacement range
        //
        evt.setOriginalRange(replaceRange);

        //
        // The elements that will be removed from the original model
        //
        evt.setRemovedElements(targetElems);

        //
        // The elements that will be added to the model to compose
        // the model of the text in evt's range
        //
        evt.setAddedElements(rootElem);

        //
        // The parent of the elements that will be removed
        //
        evt.setParentElement(mTargetParent);

        //
        // The new text of the range
        //
        evt.setText(sbParserText.toString());

        //
        // Selection after the replace
        //
        evt.setSelectionRange(mCaretOffset, fragment.getMarkerRange().mLength);

        //
        // Replace the result over the model
        //
        replace(evt, null);
        // Cleared only after the event is applied, because adjustParserElem reads it through
        // checkPopOpenedTag.
        mTargetParent = null;
    }

    /**
     * Duplicates closed Tags intersecting the replacement range
     * and do the same with opened tags, inserting into a given position
     * in the replacement fragment
     */
    private void balanceInlineTags(List targetElems, Range targetRange, StringBuffer sbReplace, int offset) {
        List closedTags = new ArrayList();
        List openedTags = new ArrayList();

        int len = targetElems.size();
        for(int i = 0; i < len; i++) {
            DocumentElement elem = (DocumentElement) targetElems.get(i);
            getInlineTags(elem, targetRange, closedTags, openedTags);
        }

        len = closedTags.size();
        for(int i = 0; i < len; i++) {
            DocumentElement elem = (DocumentElement) closedTags.get(i);
            String strTag = elem.getText();
            // Each tag is inserted after the previous one, keeping list order. End tags whose
            // start lies before the range are written first, then start tags whose end lies after
            // it, so the fragment re-closes and re-opens them.
            sbReplace.insert(offset, strTag);
            offset += strTag.length();
        }

        len = openedTags.size();
        for(int i = 0; i < len; i++) {
            DocumentElement elem = (DocumentElement) openedTags.get(i);
            String strTag = elem.getText();
            sbReplace.insert(offset, strTag);
            offset += strTag.length();
        }
    }

    /**
     * Returns the list of opened and closed tags that intersect
     * a given range in the target fragment nodes
     */
    private void getInlineTags(DocumentElement elem, Range targetRange, List closedTags, List openedTags) {
        int type = elem.getType();

        if(type == DocumentElement.TAG_ELEMENT) {
            //
            // Opened inline tags are the ones that start inside the
            // replacement range and whose end is outside of it
            //
            if(elem.getTagDefinition().getCategory() == TagDefinition.INLINE_CATEGORY
               && DocModifierUtil.isElemInRange(elem, targetRange)) {

                // A start tag with no end tag is never treated as opened.
                DocumentElement endTag = ElementUtil.getEndTag(elem);
                if(endTag != null && !DocModifierUtil.isElemInRange(endTag, targetRange)) {
                    openedTags.add(elem);
                }
            }

            // Only start tags are descended into.
            int count = elem.getChildrenCount();
            for(int i = 0; i < count; i++) {
                DocumentElement child = elem.getChild(i);
                getInlineTags(child, targetRange, closedTags, openedTags);
            }
        }

        else if(type == DocumentElement.END_TAG_ELEMENT) {
            //
            // Closed inline tags are the ones whose start is outside the
            // replacement range
            //
            if(elem.getTagDefinition().getCategory() == TagDefinition.INLINE_CATEGORY
               && DocModifierUtil.isElemInRange(elem, targetRange)) {

                DocumentElement startTag = ElementUtil.getStartTag(elem);
                if(startTag != null && !DocModifierUtil.isElemInRange(startTag, targetRange)) {
                    closedTags.add(elem);
                }
            }
        }
    }

    /**
     * Match open tags sequentially
     */
    private void pushOpenedTags(List targetElems, Range targetRange, Stack openedTagsStack) {
        int len = targetElems.size();
        for(int i = 0; i < len; i++) {
            DocumentElement elem = (DocumentElement) targetElems.get(i);

            //
            // Stop at the first tag starting after the range
            //
            if(elem.getType() == DocumentElement.TAG_ELEMENT) {
                if(!checkPushOpenedTag(elem, targetRange, openedTagsStack)) {
                    break;
                }
            }
        }
    }
    /**
     * Find the opened tags whose end is outside
     * the replacement range
     */
    private boolean checkPushOpenedTag(DocumentElement tagElem, Range targetRange, Stack openedTagsStack) {
        // Exclusive end of the target range.
        int targetRangeEnd = targetRange.mOffset + targetRange.mLength;

        //
        // Started after the target range
        //
        if(tagElem.getModelOffset() >= targetRangeEnd) {
            // Returning false stops the whole scan, including the parents' remaining siblings,
            // since all later elements start after the range too.
            return false;
        }

        DocumentElement endTag = ElementUtil.getEndTag(tagElem);
        if(endTag != null) {
            int endTagOffset = endTag.getModelOffset();
            // The tag stays open past the range end, so the parser text will hold its end tag with
            // no start tag. Outer tags are pushed before inner ones and so are popped last.
            if(endTagOffset >= targetRangeEnd) {
                openedTagsStack.push(tagElem);
            }
        }

        int len = tagElem.getChildrenCount();
        for(int i = 0; i < len; i++) {
            DocumentElement elem = tagElem.getChild(i);

            if(elem.getType() == DocumentElement.TAG_ELEMENT) {
                if(!checkPushOpenedTag(elem, targetRange, openedTagsStack)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks if the last element in the stack should be closed
     * at parserEndTagElem or not
     */
    private DocumentElement checkPopOpenedTag(DocumentElement parserEndTagElem, Stack openedTagsStack) {
        // Entries that don't match are discarded, not put back, so a later end tag can no longer
        // close them.
        while(!openedTagsStack.isEmpty()) {
            DocumentElement openedTag = (DocumentElement) openedTagsStack.pop();

            //
            // If the end tag does not close the last opened tag, skip it
            //
            if(!ElementUtil.isSameTag(openedTag, parserEndTagElem)) {
                continue;
            }

            //
            // Inline tags can be closed anyway
            //
            if(openedTag.getTagDefinition().getCategory() != TagDefinition.INLINE_CATEGORY) {
                //
                // An end tag placed in the fragment root is compared
                // against the target parent
                //
                DocumentElement openedTagParent = openedTag.getParent();
                DocumentElement endTagParent = parserEndTagElem.getParent();

                if(endTagParent instanceof DocFragmentElem) {
                    // An end tag at the fragment root has the fragment as its parent, so the
                    // element whose children are being replaced stands in for it.
                    endTagParent = mTargetParent;
                }

                //
                // If the parent of the start and the end tags are not the
                // same, don't match the tags (except for inline tags)
                //
                if(!ElementUtil.isSameTag(openedTagParent, endTagParent)) {
                    // The popped tag stays off the stack even when its parents differ.
                    return null;
                }
            }

            return openedTag;
        }

        return null;
    }

    private int adjustParserElem(DocumentElement parserElem, int offset, StringBuffer parserTextBuffer,
                                 Stack openedTagsStack, MutableBoolean resultRemovedItem) {
        // One flag is shared by the whole recursion. It is cleared on entry and set at the end, so
        // after each call it reports only whether that element was removed.
        resultRemovedItem.value = false;

        boolean remove = false;

        int parserElemType = parserElem.getType();

        DefaultElem parserParent = (DefaultElem) parserElem.getParent();

        if(parserElemType == DocumentElement.TAG_ELEMENT || parserElemType == DocumentElement.END_TAG_ELEMENT) {
            // Implied tags have no text in the parser buffer. Their text is generated and inserted
            // at the current offset so that later offsets line up.
            if(parserElem.isImplied()) {
                parserElem.setImplied(false);
                //
                // The implied tag (supplied by the parser) is not part of the parser text
                // and therefore should be added to it so we can provide coherent offset
                // values for the element
                //
                mDocument.getGenerator().generate(parserElem, false);
                replaceParserBuffer(parserTextBuffer, offset, offset, parserElem.getText());
            }
            else {
                //
                // If this is an unmatched end tag, reopen the matching opened tag
                // before the elements it should enclose
                //
                if(parserElemType == DocumentElement.END_TAG_ELEMENT && ElementUtil.getStartTag(parserElem) == null) {
                    DocumentElement openedTagOriginalEl = checkPopOpenedTag(parserElem, openedTagsStack);
                    if(openedTagOriginalEl != null) {

                        DocumentElement firstRemovedSibling = getOpenedTagFirstChild(openedTagOriginalEl, parserElem);
                        if(firstRemovedSibling != null) {
                            int firstSiblingOffset = firstRemovedSibling.getModelOffset();

                            String strOpenedTag = openedTagOriginalEl.getText();
                            int strOpenedTagLen = strOpenedTag.length();

                            // The copy gets the tag's text length at the first moved sibling's
                            // position. The original model element is not touched.
                            openedTagOriginalEl = openedTagOriginalEl.clone(false);
                            openedTagOriginalEl.setModelOffset(firstSiblingOffset);
                            openedTagOriginalEl.setModelLength(strOpenedTagLen);

                            // The reopened tag text is written before the first enclosed sibling,
                            // and the caret shifts if it lies at or after that point.
                            replaceParserBuffer(parserTextBuffer, firstSiblingOffset, firstSiblingOffset, strOpenedTag);

                            // The end tag and everything after it now sit behind the inserted
                            // start tag text.
                            offset += strOpenedTagLen;

                            DocumentElement currSibling = firstRemovedSibling;
                            DocumentElement lastSibling;
                            // Moves every sibling from firstRemovedSibling up to, but not
                            // including, the end tag into the clone. These siblings were already
                            // positioned by earlier iterations, so they are shifted by the
                            // inserted tag length instead of being recomputed. The loop relies on
                            // parserElem being reachable through next siblings, which holds
                            // because getOpenedTagFirstChild walked back from it.
                            do {
                                lastSibling = currSibling;
                                currSibling = lastSibling.getNextSibling();

                                parserParent.removeChild(lastSibling, false);
                                incrementElemOffsets(lastSibling, strOpenedTagLen);
                                openedTagOriginalEl.appendChild(lastSibling);

                            } while(currSibling != parserElem);

                            // The reopened start tag goes just before the end tag. The end tag
                            // stays a sibling of its start tag, as elsewhere in the model.
                            parserParent.insertChildBefore(openedTagOriginalEl, parserElem);
                        }
                        else {
                            // An unmatched end tag with nothing to enclose is dropped.
                            remove = true;
                        }
                    }
                    else {
                        // An unmatched end tag that closes no opened tag is dropped.
                        remove = true;
                    }
                }
                else if(parserElemType == DocumentElement.TAG_ELEMENT && checkEmptyInline((TagElem) parserElem)) {
                    //
                    // Remove empty inline tags, like <i><b></b></i>,
                    // from the result fragment
                    //
                    remove = true;
                }
            }
        }

        if(remove) {
            parserParent.removeChild(parserElem, false);
            // The whole subtree length is removed. offset is not advanced, so the next sibling
            // takes the freed position.
            replaceParserBuffer(parserTextBuffer, offset, offset + ElementUtil.getTotalElemLen(parserElem), "");
        }
        //
        // If we should maintain this tag, increase the offset and adjust the children
        //
        else {
            //
            // Adjust it's position in the model, for the replaced text
            //
            parserElem.setModelOffset(offset);

            // offset moves past this element's own text only; its children are laid out right
            // after it.
            offset += parserElem.getModelLength();

            int count = parserElem.getChildrenCount();

            // Children are copied first because the loop removes end tags and inserts reopened
            // tags into this element's child list while iterating.
            DocumentElement[] children = new DocumentElement[count];

            for(int i = 0; i < count; i++) {
                children[i] = parserElem.getChild(i);
            }

            for(int i = 0; i < count; i++) {
                DocumentElement elem = children[i];

                offset = adjustParserElem(elem, offset, parserTextBuffer, openedTagsStack, resultRemovedItem);


                //
                // Removed a start tag in the middle of children
                // see if we should remove the matching end tag too
                //
                if(resultRemovedItem.value && elem.getType() == DocumentElement.TAG_ELEMENT && i < count - 1) {
                    DocumentElement endTag = children[i + 1];
                    if(endTag.getType() == DocumentElement.END_TAG_ELEMENT
                       && ElementUtil.isSameTag(elem, endTag)) {

                        //
                        // Remove the end tag because its matching start element was removed
                        //
                        ((DefaultElem) parserElem).removeChild(endTag, false);

                        replaceParserBuffer(parserTextBuffer, offset, offset + endTag.getModelLength(), "");

                        //
                        // Skip the end tag
                        //
                        i++;
                    }
                }
            }
        }

        resultRemovedItem.value = remove;

        return offset;
    }

    /**
     * When a replacement is done in the parsing buffer, its length
     * will probably change, and the current caret position should be
     * adjusted accordingly. This is the point where the new caret
     * position will be calculated, using the replacement position
     * and its length difference to replacement text length
     */
    private void replaceParserBuffer(StringBuffer parserTextBuffer, int replaceOffset, int replaceEnd, String replaceText) {
        // Only a caret at or after the replaced span's end moves. A caret equal to an insertion
        // point moves too, so inserted text lands before it. Example: caret 25, inserting "<b>" at
        // 10 gives 28. Removing [30,37) leaves 25.
        parserTextBuffer.replace(replaceOffset, replaceEnd, replaceText);

        if(mCaretOffset >= replaceEnd) {
            mCaretOffset += replaceText.length() - (replaceEnd - replaceOffset);
        }
    }

    /**
     * Checks if a tag is a closed inline tag with no content, or
     * whose only content is another empty inline tag
     */
    private boolean checkEmptyInline(TagElem tagElem) {
        if(tagElem.getTagDefinition().getCategory() != TagDefinition.INLINE_CATEGORY
           || ElementUtil.getEndTag(tagElem) == null) {
            return false;
        }

        int childrenCount = tagElem.getChildrenCount();
        // For example, the inner tag of <i><b></b></i>.
        if(childrenCount == 0) {
            return true;
        }
        else if(childrenCount == 2) {
            DocumentElement child = tagElem.getChild(0);
            if(child.getType() == DocumentElement.TAG_ELEMENT && ElementUtil.getEndTag(child) != null) {
                return checkEmptyInline((TagElem) child);
            }
        }

        return false;
    }

    private DocumentElement getOpenedTagFirstChild(DocumentElement openedTag, DocumentElement parserEndTag) {
        int originalTagChildCount = openedTag.getChildrenCount();

        if(originalTagChildCount == 0) {
            return null;
        }

        DocumentElement firstRemovedSibling = null;
        int siblingIndex = 0;

        DocumentElement currSibling = parserEndTag.getPrevSibling();
        while(currSibling != null) {
            int currSiblingType = currSibling.getType();

            if(currSiblingType == DocumentElement.TAG_ELEMENT || currSiblingType == DocumentElement.END_TAG_ELEMENT) {
                // The index of the matched original child becomes the new count, so the next
                // parser tag is matched only against earlier children. Example: with tag children
                // at 0 and 2, a match at 2 makes the next search start at 1.
                originalTagChildCount = matchTags(currSibling, openedTag, originalTagChildCount - 1);

                if(originalTagChildCount < 0) {
                    break;
                }
            }

            // Non-tag siblings are always accepted. Tag siblings are accepted only while they
            // match the original tag's children from the back.
            firstRemovedSibling = currSibling;
            siblingIndex++;

            currSibling = currSibling.getPrevSibling();
        }

        //
        // Avoid moving an implied split as a first element
        //
        if(firstRemovedSibling != null) {
            // A leading implied split is stepped over toward the end tag. If every collected
            // sibling is a split, nothing is moved.
            while(firstRemovedSibling.getType() == DocumentElement.WHITE_ELEMENT) {
                if(--siblingIndex == 0) {
                    firstRemovedSibling = null;
                    break;
                }

                firstRemovedSibling = firstRemovedSibling.getNextSibling();
            }
        }

        return firstRemovedSibling;
    }

    private int matchTags(DocumentElement parserTag, DocumentElement openedTag, int originalTagChildCount) {
        int parserTagType = parserTag.getType();

        // Non-tag children are skipped. Only the last tag child at or below the index is compared,
        // and any mismatch ends matching with -1.
        for(int i = originalTagChildCount; i >= 0; i--) {
            DocumentElement child = openedTag.getChild(i);
            int childType = child.getType();

            if(childType != DocumentElement.TAG_ELEMENT && childType != DocumentElement.END_TAG_ELEMENT) {
                continue;
            }

            return (childType == parserTagType
                    && ElementUtil.isSameTag(child, parserTag)) ? i : -1;
        }

        return -1;
    }

    private DocFragmentElem parse(StringBuffer sbParserText) {
        Parser parser = mDocument.getParser();
        parser.getEventHandler().setImplyTags(false);
        parser.parse(sbParserText.toString(), true);
        return parser.getEventHandler().getRootElement();
    }

    private StringBuffer getParserText(Range totalRange, Range targetRange, String replaceText) {
        // Capacity of the final text. Example: total 40, target 10, replacement 6 gives 36.
        StringBuffer sbReturn = new StringBuffer(totalRange.mLength - targetRange.mLength + replaceText.length());

        //
        // First add the text up to the start of the replace range
        // including its start tags
        //
        Range firstRange = new Range(totalRange.mOffset, targetRange.mOffset - totalRange.mOffset);
        sbReturn.append(mDocument.getText(firstRange.mOffset, firstRange.mLength));

        //
        // Append the replacement text
        //
        sbReturn.append(replaceText);

        //
        // Last, append the remaining text after the target range
        // including its end tags
        //
        int lastRangeOffset = targetRange.mOffset + targetRange.mLength;
        Range lastRange = new Range(lastRangeOffset, totalRange.mOffset + totalRange.mLength - lastRangeOffset);
        sbReturn.append(mDocument.getText(lastRange.mOffset, lastRange.mLength));

        return sbReturn;
    }

    private List getTargetElements(Range range, DocFragmentElem fragment) {
        DocumentElement startElem = DocumentUtil.offsetToElement(mDocument, range.mOffset);
        DocumentElement targetParent = null;

        //
        // An existing element, find the parent covering the range
        //
        if(startElem != null) {
            if(range.mLength != 0) {
                // The range end is exclusive, so the last covered character is at end - 1.
                DocumentElement endElem = DocumentUtil.offsetToElement(mDocument, range.mOffset + range.mLength - 1);
                if(startElem == endElem) {
                    targetParent = startElem.getParent();
                }
                else {
                    targetParent = ElementUtil.getCommonElement(startElem, endElem);
                }
            }
            else {
                // An insert at the very start of an end tag belongs inside that tag, so its start
                // tag becomes the parent.
                if(startElem.getType() == DocumentElement.END_TAG_ELEMENT && range.mOffset == startElem.getModelOffset()) {
                    DocumentElement startTag = ElementUtil.getStartTag(startElem);
                    if(startTag != null) {
                        targetParent = startTag;
                    }
                    else {
                        targetParent = startElem.getParent();
                    }
                }
                else {
                    targetParent = startElem.getParent();
                }
            }
        }
        //
        // No element at the offset
        //
        else {
            targetParent = mDocument.getContentRootTag();
        }

        targetParent = getBlockElem(targetParent);

        // May climb further when a fragment tag can't be placed inside the block.
        targetParent = getTargetParent(fragment, targetParent);
        int count = targetParent.getChildrenCount();
        List list = new ArrayList(count);
        for(int i = 0; i < count; i++) {
            list.add(targetParent.getChild(i));
        }

        // Read later by isValidReplace, checkPopOpenedTag and the replace event.
        mTargetParent = targetParent;

        return list;
    }

    private DocumentElement getTargetParent(DocFragmentElem fragment, DocumentElement targetParent) {
        String tagPrefix = targetParent.getTagPrefix();
        // Prefixed tags are never climbed past.
        if(tagPrefix != null) {
            return targetParent;
        }

        TagDefinition targetTagDef = targetParent.getTagDefinition();
        // The climb always stops at body.
        if(targetTagDef.getName().equalsIgnoreCase("body")) {
            return targetParent;
        }

        int count = fragment.getChildrenCount();
        if(count == 0) {
            return targetParent;
        }

        for(int i = 0; i < count; i++) {
            DocumentElement elem = fragment.getChild(i);
            if(elem.getType() != DocumentElement.TAG_ELEMENT) {
                continue;
            }

            TagDefinition td = elem.getTagDefinition();
            // Tags with an empty definition never force a climb.
            if(!td.isEmpty()) {
                if(!HtmlParserUtil.canBeInside(mDocument, td.getName(), elem.getTagPrefix(), targetTagDef.getName(), targetParent.getTagPrefix())) {
                    //
                    // Check one level up
                    //
                    return getTargetParent(fragment, targetParent.getParent());
                }
            }
        }

        return targetParent;
    }

    private DocumentElement getBlockElem(DocumentElement targetParent) {
        assert targetParent != null && targetParent.getType() == DocumentElement.TAG_ELEMENT;

        // Climbs to the nearest non-inline ancestor. The cast requires every ancestor visited to
        // be a tag element.
        while(isInline((TagElem) targetParent)) {
            targetParent = targetParent.getParent();
        }

        return targetParent;
    }

    private static void incrementElemOffsets(DocumentElement elem, int offset) {
        elem.setModelOffset(elem.getModelOffset() + offset);
        int count = elem.getChildrenCount();
        for(int i = 0; i < count; i++) {
            DocumentElement child = elem.getChild(i);
            incrementElemOffsets(child, offset);
        }
    }

    private boolean isInlineClosedRange(Range targetRange) {
        // A pure insertion counts as inline-closed.
        if(targetRange.mLength == 0) {
            return true;
        }

        List closedElems = getProperlyClosedElems(mDocument, targetRange);
        // null means the range crosses a tag boundary.
        if(closedElems == null) {
            return false;
        }

        int len = closedElems.size();
        for(int i = 0; i < len; i++) {
            DocumentElement elem = (DocumentElement) closedElems.get(i);
            if(elem.getType() == DocumentElement.TAG_ELEMENT && !isInline((TagElem) elem)) {
                return false;
            }
        }

        return true;
    }

    private Range expandInlineRange(Range targetRange) {
        List closedElems = getProperlyClosedElems(mDocument, targetRange);
        if(closedElems == null || closedElems.isEmpty()) {
            return null;
        }
        Range lastRange = null;

        //
        // Expand the range to the enclosing inline tags
        // whose content it covers
        //
        DocumentElement elem = ((DocumentElement) closedElems.get(0)).getParent();
        while(elem != null
              && elem.getType() == DocumentElement.TAG_ELEMENT
              && elem.getTagDefinition().getCategory() == TagDefinition.INLINE_CATEGORY
              && DocModifierUtil.rangeContainsTagContent(lastRange != null ? lastRange : targetRange, (TagElem) elem)) {

            if(lastRange == null) {
                lastRange = new Range();
            }

            lastRange.setRange(elem.getModelOffset(), ElementUtil.getTotalElemLen(elem));
            elem = elem.getParent();
        }

        return lastRange;
    }

    private boolean isInlineClosedFragment(DocFragmentElem fragment) {
        int count = fragment.getChildrenCount();
        for(int i = 0; i < count; i++) {
            DocumentElement elem = fragment.getChild(i);
            if(elem.getType() != DocumentElement.TAG_ELEMENT) {
                continue;
            }

            //
            // Tags without children or with an end tag
            //
            if(elem.getChildrenCount() == 0 || ElementUtil.getEndTag(elem) != null) {
                //
                // the element must be inline
                //
                if(!isInline((TagElem) elem)) {
                    return false;
                }
            }
            //
            // Not a closed tag
            //
            else {
                return false;
            }
        }

        return true;
    }

    private boolean isValidReplace(Range targetRange, DocFragmentElem fragment, DocumentElement targetParent) {
        //
        // Only edits inside a table or its direct children
        // are restricted
        //
        if(!ElementUtil.isSameTag(targetParent, null, "table")
           && !HtmlParserUtil.isTableDirectChild(targetParent)) {

            return true;
        }

        //
        // No source fragment, just a removal: the range may only
        // hold whole TRs
        //
        if(fragment.getChildrenCount() == 0) {
            List closedElems = getProperlyClosedElems(mDocument, targetRange);
            if(closedElems == null) {
                return false;
            }
            else {
                int len = closedElems.size();
                for(int i = 0; i < len; i++) {
                    DocumentElement elem = (DocumentElement) closedElems.get(i);
                    int type = elem.getType();

                    // A removal may cover only whole tr elements and end tags. Any other element
                    // makes it invalid.
                    if(type == DocumentElement.TAG_ELEMENT) {
                        if(!ElementUtil.isSameTag(elem, null, "tr")) {
                            return false;
                        }
                    }
                    else if(type != DocumentElement.END_TAG_ELEMENT) {
                        return false;
                    }
                }

                return true;
            }
        }
        //
        // Source fragment, must contain table row or cell tags
        //
        else {
            return HtmlDocModifierUtil.hasChildTag(fragment, new String[] {"tr", "td", "th"}, new String[] {"table"});
        }
    }

    private static List getProperlyClosedElems(Document doc, Range range) {
        if(range.isEmpty()) {
            // An empty range yields an empty list, not null, so callers treat it as closed.
            return Collections.EMPTY_LIST;
        }

        int rangeEnd = range.mOffset + range.mLength;

        DocumentElement startElem = DocumentUtil.offsetToElement(doc, range.mOffset);
        DocumentElement endElem = DocumentUtil.offsetToElement(doc, rangeEnd - 1);

        //
        // Not contained in the same parent
        //
        if(startElem.getParent() != endElem.getParent()) {
            return null;
        }

        List outElems = new ArrayList();
        DocumentElement currElem = startElem;

        while(true) {
            outElems.add(currElem);

            int type = currElem.getType();

            if(type == DocumentElement.TAG_ELEMENT) {
                DocumentElement endTag = ElementUtil.getEndTag(currElem);

                //
                // The tag is closed
                //
                if(endTag != null) {
                    // A tag whose end tag is at or after the range end isn't closed inside the
                    // range.
                    if(endTag.getModelOffset() >= rangeEnd) {
                        return null;
                    }

                    // Jumps over the tag's content to its end tag, so the end tag itself is not
                    // added.
                    if(currElem != endElem) {
                        currElem = endTag;
                    }
                }
            }
            else if(type == DocumentElement.END_TAG_ELEMENT) {
                DocumentElement startTag = ElementUtil.getStartTag(currElem);
                // An end tag whose start lies before the range makes the range unclosed.
                if(startTag != null && startTag.getModelOffset() < range.mOffset) {
                    return null;
                }
            }

            if(currElem == endElem) {
                break;
            }

            currElem = currElem.getNextSibling();
        }

        return outElems;
    }

    /**
     * Checks if an element is rendered inline
     */
    private boolean isInline(TagElem elem) {
        return ElementUtil.isInlineRendering(elem);
    }

    private boolean needsBrutalReplace(DocumentElement elem) {
        // One external or reparse-on-modify element anywhere in the subtree forces a brutal
        // replace.
        if(elem.isExternal() || elem instanceof TagElem && ((TagElem) elem).reparseOnModify()) {
            return true;
        }

        int count = elem.getChildrenCount();
        for(int i = 0; i < count; i++) {
            if(needsBrutalReplace(elem.getChild(i))) {
                return true;
            }
        }

        return false;
    }

    private boolean needsBrutalReplace(List elems) {
        int count = elems.size();
        for(int i = 0; i < count; i++) {
            if(needsBrutalReplace((DocumentElement) elems.get(i))) {
                return true;
            }
        }

        return false;
    }

    private boolean isRangeInBody(Range range) {
        DocumentElement contentRoot = mDocument.getContentRootTag();

        //
        // The range starts at an implied content root
        //
        int contentRootOffset = contentRoot.getModelOffset();
        // The body's own offset counts only when it is implied and so has no start tag text.
        if(range.mOffset == contentRootOffset && contentRoot.isImplied()) {
            return true;
        }
        
        //
        // The range's offset is in some position inside the body range
        //
        if(range.mOffset > contentRootOffset
           && range.mOffset <= (contentRootOffset + contentRoot.getTotalModelLength())) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void doReplace(Range targetRange, DocFragmentElem fragment, Range replaceRange) {
        // Checked before the body test, so such fragments are always replaced brutally.
        if(needsBrutalReplace(fragment)) {
            mDocument.brutalReplace(targetRange, fragment);
            return;
        }

        //
        // Outside the body, the default replace is used
        //
        if(!isRangeInBody(targetRange)) {
            super.doReplace(targetRange, fragment, replaceRange);
            return;
        }

        // Both sides are inline-closed, so the default incremental replace is used.
        if(isInlineClosedRange(targetRange) && isInlineClosedFragment(fragment)) {
            //
            // On a removal, expand the range to the enclosing
            // inline tags whose content it covers
            //
            if(!targetRange.isEmpty() && fragment.getChildrenCount() == 0) {
                Range expandedRange = expandInlineRange(targetRange);
                if(expandedRange != null) {
                    // The fragment is empty, so the marker is reset to an empty range at its start
                    // for the widened range.
                    fragment.setMarkerRange(new Range(0, 0));
                    targetRange = expandedRange;
                }
            }

            super.doReplace(targetRange, fragment, replaceRange);
            return;
        }

        internalReplace(targetRange, fragment, replaceRange);
    }

    @Override
    public void doReplace(Range range, String text) {
        //
        // Outside the body, the default replace is used
        //
        if(!isRangeInBody(range)) {
            super.doReplace(range, text);
            return;
        }

        //
        // Can do normal incremental replace because
        // the range is inline
        //
        if(isInlineClosedRange(range)) {
            //
            // On a removal, expand the range to the enclosing
            // inline tags whose content it covers
            //
            if(!range.isEmpty() && text.length() == 0) {
                Range expandedRange = expandInlineRange(range);
                if(expandedRange != null) {
                    range = expandedRange;
                }
            }
            super.doReplace(range, text);
            return;
        }

        DocFragmentElem fragment = new DocFragmentElem(mDocument);
        int len = text.length();
        // Empty text leaves an empty fragment, making this a pure removal.
        if(len != 0) {
            DocumentElement newTextElem = DocumentUtil.createTextElem(mDocument, text);
            fragment.appendChild(newTextElem);
        }

        //
        // The caret should be placed just after the inserted text,
        // as a zero length range in the last position of the fragment
        //
        fragment.setMarkerRange(new Range(len, 0));

        // The same range serves as target and replace range.
        internalReplace(range, fragment, range);
    }

    @Override
    public void replaceByLineSeparator(Range range, boolean shiftKey) {
        LineSepHandler lineSepHandler = new LineSepHandler(this);
        lineSepHandler.replaceByLineSeparator(range, shiftKey);
    }

    @Override
    public DocFragmentElem copy(Range range) {
        DocFragmentElem fragment = super.copy(range);
        CopyPasteHandler handler = new CopyPasteHandler(mDocument);
        handler.adjustCopyFragment(fragment, range);
        return fragment;
    }

    @Override
    public void doPaste(Range range, DocFragmentElem fragment) {
        CopyPasteHandler handler = new CopyPasteHandler(mDocument);
        handler.adjustPasteFragment(fragment, range);
        super.doPaste(range, fragment);
    }
}
