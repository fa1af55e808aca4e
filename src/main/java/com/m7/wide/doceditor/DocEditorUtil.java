/*
 * Edits are gated by canEdit, which checks read-only state and the included ranges recorded on the
 * document, showing a message dialog for the first reason found. Both replace methods copy the
 * range, let the pane adjust it through preReplace, and then hand the edit to the document's
 * modifier. The lookups find the innermost tag or element holding a range by walking up from the
 * element at the range start. updateActions sets each editor action's state before running the
 * state computers.
 */
package com.m7.wide.doceditor;

import com.m7.wide.CoreResourceUtil;
import com.m7.wide.Location;
import com.m7.wide.WideEnv;
import com.m7.wide.action.ActionManager;
import com.m7.wide.action.ActionStateComputer;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.doceditor.resources.ResourceKeys;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.ExternalRangeInfo;
import com.m7.wide.mldoc.PreReplaceInfo;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.IncludeElem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for the editing actions: edit checks, replaces through the pane, the tags and elements
 * under a range, action states.
 */
public class DocEditorUtil {

    private DocEditorUtil() {
    }

    /**
     * Tells whether the range of the document may be edited, and says why when it may not: the
     * document is read-only, the range touches content included from another file, or it takes
     * part of an include directive without the content it includes.
     */
    public static boolean canEdit(Document doc, Range range) {
        // Read-only is checked first, so its message wins over any include message.
        if (doc.isReadOnly()) {
            showMessage(ResourceKeys.DOC_READ_ONLY);
            return false;
        }
        List xRanges = doc.getExternalRanges();
        // A null list counts as no includes.
        int count = (xRanges == null) ? 0 : xRanges.size();
        for (int i = 0; i < count; i++) {
            ExternalRangeInfo xri = (ExternalRangeInfo)xRanges.get(i);
            // Only a non-empty range that contains the include's getRange() skips this include's
            // two checks; an empty range never skips them.
            if (range.contains(xri.getRange()) && !range.isEmpty()) {
                // the whole include, directive and content, goes
                continue;
            }
            // Included content is checked before the owning directive, so a range touching both
            // shows the read-only message.
            if (touches(range, xri.mExternalRange)) {
                showMessage(ResourceKeys.EXTERNAL_READONLY_MSG);
                return false;
            }
            if (touches(range, xri.mOwnerElemRange)) {
                showMessage(ResourceKeys.CANNOT_DELETE_INCLUDE_MSG);
                return false;
            }
        }
        // Reached when every include passes, or when there are none.
        return true;
    }

    /**
     * An empty range touches a range it lies strictly inside; another range one it overlaps.
     */
    private static boolean touches(Range range, Range other) {
        if (range.isEmpty()) {
            // With other at offset 10 and endOffset 15, a caret at 10 or 15 is allowed and a caret
            // at 12 is refused; the strict comparisons let typing happen right beside an include.
            return range.mOffset > other.mOffset && range.mOffset < other.endOffset();
        }
        // Non-empty ranges use Range.intersects.
        return range.intersects(other);
    }

    private static void showMessage(String key) {
        MessageDialog.showInfo(CoreResourceUtil.getInstance().getMessage(
            ResourceKeys.baseName(), key));
    }

    /**
     * Replaces the range by the text, through the pane's preReplace. Returns false when the range
     * may not be edited.
     */
    public static boolean replace(EditorPane pane, Range range, String text) {
        Document doc = pane.getDocument();
        if (!canEdit(doc, range)) {
            return false;
        }
        // A copy, so anything preReplace or the modifier does to the range leaves the caller's
        // object unchanged.
        range = new Range(range);
        // A text replace passes a null fragment; a returned PreReplaceInfo switches the edit to
        // its range and fragment, and the text is dropped.
        PreReplaceInfo pri = pane.preReplace(range, null, text);
        if (pri != null) {
            doc.getModifier().replace(pri.mRange, pri.mFragment);
        } else {
            doc.getModifier().replace(range, text);
        }
        return true;
    }

    /**
     * Replaces the range by the fragment, through the pane's preReplace. Returns false when the
     * range may not be edited.
     */
    public static boolean replace(EditorPane pane, Range range, DocFragmentElem fragment) {
        Document doc = pane.getDocument();
        if (!canEdit(doc, range)) {
            return false;
        }
        range = new Range(range);
        // A fragment replace passes null text; the pane may substitute both the range and the
        // fragment.
        PreReplaceInfo pri = pane.preReplace(range, fragment, null);
        if (pri != null) {
            range = pri.mRange;
            fragment = pri.mFragment;
        }
        doc.getModifier().replace(range, fragment);
        return true;
    }

    public static TagElem getRangeTag(Document doc, Range range) {
        // The cast picks the Collection overload, since a bare null would be ambiguous between
        // Class and Collection; null means any tag.
        return getRangeTag(doc, range, (Collection)null);
    }

    /**
     * Returns the innermost tag that holds the whole range and is an instance of tagClass (any
     * tag when null).
     */
    public static TagElem getRangeTag(Document doc, Range range, Class tagClass) {
        Collection tagClasses = null;
        if (tagClass != null) {
            // Wraps the single class so the Collection overload does the search.
            tagClasses = new ArrayList(1);
            tagClasses.add(tagClass);
        }
        return getRangeTag(doc, range, tagClasses);
    }

    /**
     * Returns the innermost tag that holds the whole range and is an instance of one of the
     * classes (any tag when null).
     */
    public static TagElem getRangeTag(Document doc, Range range, Collection tagClasses) {
        // The search starts from the element found at the range start.
        DocumentElement elem = DocumentUtil.offsetToElement(doc, range.mOffset, range.isEmpty());
        TagElem tag = ElementUtil.getElemTag(elem, tagClasses);
        // Walks outward through enclosing tags of the wanted classes until one covers both ends of
        // the range; returns null when none does.
        while (tag != null && !holds(tag, range)) {
            tag = ElementUtil.getElemTag(tag.getParent(), tagClasses);
        }
        return tag;
    }

    /**
     * Returns the tag that the range selects exactly (start tag to end tag), or null.
     */
    public static TagElem getRangeOneTag(Document doc, Range range) {
        // An empty range cannot select a tag.
        if (range.isEmpty()) {
            return null;
        }
        DocumentElement elem = DocumentUtil.offsetToElement(doc, range.mOffset);
        // Descends through first children that start exactly at the range start. For a range at 5
        // with length 20, a <p> at 5 with total length 30 is passed over, and a <b> child at 5
        // with total length 20 is returned.
        while (elem != null && elem.getModelOffset() == range.mOffset) {
            if (elem.getType() == DocumentElement.TAG_ELEMENT && ElementUtil.getTotalElemLen(elem) == range.mLength) {
                return (TagElem)elem;
            }
            // A childless element ends the search.
            elem = elem.getChildrenCount() != 0 ? elem.getChild(0) : null;
        }
        return null;
    }

    /**
     * Returns the innermost element that holds the whole range (an end tag stands for its start
     * tag), or null when only the root does.
     */
    public static DocumentElement getRangeElement(Document doc, Range range) {
        DocumentElement elem = DocumentUtil.offsetToElement(doc, range.mOffset, range.isEmpty());
        // Switching to the start tag makes holds() measure the element from its start tag.
        if (elem != null && elem.getType() == DocumentElement.END_TAG_ELEMENT && ElementUtil.getStartTag(elem) != null) {
            elem = ElementUtil.getStartTag(elem);
        }
        // The walk stops at the root or at a fragment element.
        while (elem != null && elem.getType() != DocumentElement.ROOT_ELEMENT && elem.getType() != DocumentElement.DOC_FRAGMENT_ELEMENT && !holds(elem, range)) {
            elem = elem.getParent();
        }
        // Stopping at the root or at a fragment element counts as no match.
        return (elem == null || elem.getType() == DocumentElement.ROOT_ELEMENT || elem.getType() == DocumentElement.DOC_FRAGMENT_ELEMENT) ? null : elem;
    }

    private static boolean holds(DocumentElement elem, Range range) {
        int offset = elem.getModelOffset();
        // An element at 10 with total length 8 covers 10 to 18: a range at 12 with length 6 (end
        // 18) is held, one with length 7 is not.
        return range.mOffset >= offset
            && range.endOffset() <= offset+ElementUtil.getTotalElemLen(elem);
    }

    /**
     * Opens the file included by the element in an editor, selecting the range of that file when
     * it is not null.
     */
    public static void openIncluded(IncludeElem includeElem, Range range) {
        URL url = includeElem.getIncludeUrl();
        // Without an include URL nothing opens.
        if (url == null) {
            return;
        }
        // A null range opens the file without a selection.
        Location location = (range == null) ? new Location(url)
            : new Location(url, range.mOffset, range.mLength);
        WideEnv.getEnv().openEditor(location);
    }

    /**
     * Computes the state of every action of the manager for the pane, then runs the manager's
     * action state computers.
     */
    public static void updateActions(ActionManager am, EditorPane pane) {
        Iterator iter = am.getActions().iterator();
        while (iter.hasNext()) {
            Object action = iter.next();
            // Only EditorAction instances get a state here; other actions keep theirs.
            if (action instanceof EditorAction) {
                ((EditorAction)action).computeState(pane);
            }
        }
        // Computers run after every action has its state, so they see the states just computed.
        List computers = am.getActionStateComputers();
        // A null list counts as no computers.
        int count = (computers == null) ? 0 : computers.size();
        for (int i = 0; i < count; i++) {
            ((ActionStateComputer)computers.get(i)).computeActionStates(pane, am);
        }
    }
}
