/*
 * Computes content-assist proposals for one completion request: tag and directive names, attribute
 * names and values, entity names, and script completions handed to a script handler's own
 * assistant. initialize resets the per-request fields and calls computeWorkingArea, which
 * classifies the partition and records the tag analysis. For a tag or script written inside an
 * attribute value it also narrows the working text and offset. getProposals then reads that state
 * to choose a proposal kind and sets the replacement offset and length, which every proposal
 * builder copies onto its proposals. initialize must therefore run before getProposals,
 * computeAttrNames or computeTagLibNames. Proposals are gathered in sets ordered by display string
 * through ProposalComparator.
 */
package com.m7.wide.mldoc.assist;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.RootElem;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.parser.MlEntities;
import com.m7.wide.mldoc.parser.ParserUtil;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.SourceReader;
import com.m7.wide.mldoc.parser.StringSourceReader;
import com.m7.wide.mldoc.parser.TagAnalyser;
import com.m7.wide.mldoc.xml.XmlDocument;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorFactory;
import com.m7.wide.tagedit.resources.ResourceKeys;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Content Assistant for Documents. Handles tags, script, entity, and general
 * text.
 */
public class DocContentAssistant extends ContentAssistant {
    /**
     * True only when the working area is a tag written inside an attribute value, not a script
     * there. getContextInfo then builds a detached element, checkNeedsEndTag answers true, and
     * addTagNames emits self-ended tags.
     */
    private boolean mIsAttrValueTag;
    /**
     * Quote written into generated attribute text. It starts as a double quote and flips to the
     * other quote when the enclosing attribute value is wrapped in matching quotes, so inserted
     * quotes do not end the outer value.
     */
    private char mQuoteToUse;
    /**
     * Source offset where mPartitionText begins. Offsets reported by the tag analyser are relative
     * to it and are added to it to reach source positions.
     */
    private int mWorkAreaOffset;
    /**
     * Text under analysis: the whole partition, or the unquoted inner attribute value once
     * computeWorkingArea narrows it.
     */
    private String mPartitionText;
    private TagAnalyser mTagAnalyser;
    /**
     * Where the cursor sits inside the analysed tag. It stays null outside tag partitions and when
     * computeWorkingArea rejects the tag type.
     */
    private TagAnalyser.LocationInfo mTagLocationInfo;
    /**
     * Selects tag-name and attribute assist in getProposals. It is cleared when the assist target
     * is a script inside an attribute or the tag type is rejected.
     */
    private boolean mIsTag;
    private boolean mIsScriptInTag;
    /**
     * Set for script partitions and for attribute scripts. Its content assistant supplies the
     * script proposals, and being non-null is what isScript reports.
     */
    private DocumentScriptingHandler mScriptHandler;
    /**
     * Replacement start written by getProposals and the compute methods before any proposal is
     * built. Builders copy it into each proposal, so it must be set first.
     */
    private int mReplaceOffset;
    /**
     * Number of characters replaced, copied into proposals in the same way as mReplaceOffset.
     * addTagNames may grow its per-proposal copy by one to swallow a following '>'.
     */
    private int mReplaceLength;

    /**
     * Every field goes back to its default before computeWorkingArea runs, so the outcome depends
     * only on this request's reader, partition and offset.
     */
    public void initialize(SourceReader reader, int partitionOffset, String partitionType, Document doc,
            int completionOffset) {
        // A null context is passed up; this class produces its own context through getContextInfo
        // when it hands off to a script assistant.
        super.initialize(reader, partitionOffset, partitionType, doc, completionOffset, null);
        // default state - may be changed by computeWorkingArea.
        mWorkAreaOffset = 0;
        mQuoteToUse = '\"';
        mIsAttrValueTag = false;
        mTagAnalyser = null;
        mIsScriptInTag = false;
        mIsTag = false;
        mTagLocationInfo = null;
        mScriptHandler = null;
        mReplaceLength = 0;
        mReplaceOffset = 0;
        // Must come after the resets because it overwrites several of those defaults.
        computeWorkingArea(completionOffset);
    }

    @Override
    public AssistContextInfo getContextInfo() {
        // Chooses the element for the assist context in one of three ways. With tag location info
        // and a tag nested in an attribute value, it builds a detached element from the analysed
        // tag, since that nested tag is not an element of the document. With location info
        // otherwise, it looks up the real tag at the work-area offset. Without location info, it
        // takes whichever element contains that offset.
        DocumentElement elem = null;
        String attrName = null;
        if (getTagLocationInfo() != null) {
            attrName = getTagLocationInfo().mAttributeName;
            if (isAttrValueTag()) {
                // create a temporary tag element for value assist
                String prefix = getTagAnalyser().getTagInfo().getPrefix();
                String tagName = getTagAnalyser().getTagInfo().getName();
                // The detached element gets the analysed prefix, name and attributes, so consumers
                // can read the tag's current attribute values.
                elem = (TagElem) mDocument.createTagElement(3, prefix, tagName);
                Range docRange = new Range();
                // Maps the work-area source offset into document coordinates, giving the element
                // an offset that lies inside the document.
                DocumentUtil.sourceToDocRange(mDocument, new Range(getWorkAreaOffset(), true), docRange);
                // messages look up offset, which is meaningless for this but should be in document range.
                elem.setModelOffset(docRange.mOffset);
                ParserUtil.setStrAttributeValues(elem, getTagAnalyser().getTagInfo().getAttributes());
            } else {
                Range docRange = new Range();
                DocumentUtil.sourceToDocRange(mDocument, new Range(getWorkAreaOffset(), true), docRange);
                // need actual tag element we are in
                elem = DocumentUtil.offsetToTag(mDocument, docRange.mOffset);
            }
        } else {
            // Reached for script partitions, where computeWorkingArea never sets location info;
            // the attribute name stays null.
            Range docRange = new Range();
            DocumentUtil.sourceToDocRange(mDocument, new Range(getWorkAreaOffset(), true), docRange);
            elem = DocumentUtil.offsetToElement(mDocument, docRange.mOffset);
        }
        return new AssistContextInfo(elem, attrName);
    }

    /**
     * Determine the target of the special content assistant. If target is not
     * text itself, determine what element of that target document we are in.
     */
    private void computeWorkingArea(int documentOffset) {
        // Defaults: the working area is the whole partition text starting at the partition offset.
        mIsAttrValueTag = false;
        mWorkAreaOffset = mPartitionOffset;
        mPartitionText = mReader.getText();
        if ("mle-tag".equals(mPartitionType)) {
            mIsTag = true;
            mQuoteToUse = '\"';
            // The analyser parses the full partition text; its offsets are relative to
            // mWorkAreaOffset.
            mTagAnalyser = new TagAnalyser(mPartitionText, mDocument);
            int tagType = getTagType();
            boolean isScriptTag = false;
            if (mTagAnalyser.getTagInfo().getTagType() == ScannerTagInfo.LANGUAGE_SCRIPT) {
                // let script handler tell us if this is a script tag.
                // This is the case for JSP-- <% ...%>
                ScanInfo hInfo = mTagAnalyser.getTagInfo().getScriptHandler().getScanInfo(mPartitionText);
                isScriptTag = (hInfo != null) && hInfo.isTag();
            }
            // Only tag types 0 and 1 go on to cursor analysis, plus any tag the script handler
            // reports as a tag. For anything else mIsTag is cleared and mTagLocationInfo stays
            // null, so getProposals falls through to its partition-type checks.
            if ((tagType != 0) && (tagType != 1) && (!isScriptTag)) {
                mIsTag = false;
                return;
            }
            // The analyser takes an offset relative to the partition text. For example, a
            // partition at 100 with the cursor at 107 is analysed at 7.
            mTagLocationInfo = mTagAnalyser.analyse(documentOffset - mPartitionOffset);
            // Location types 3 and 4 are the attribute-name and attribute-value cases in
            // getProposals. Only there can an enclosed string hold a nested tag or script.
            if ((mTagLocationInfo.mLocationType == 4)
                    || (mTagLocationInfo.mLocationType == 3)) {
                /*
                 * The attribute is either a tag or a script.
                 */
                String valueStr = mTagLocationInfo.mEnclosedString;
                // Quote handling in three cases. "<x:a>" has matching double quotes, so the inner
                // quote becomes single and the value becomes <x:a>. A lone quote counts as a
                // prefix but not a suffix, because the suffix needs length above 1, so it strips
                // to an empty string. A value like 'ab" strips both ends but leaves the quote
                // unchanged.
                boolean hasPrefixQuote = valueStr.startsWith("\'") || valueStr.startsWith("\"");
                boolean hasSuffixQuote = ((valueStr.endsWith("'") || valueStr.endsWith("\"")) && valueStr.length() > 1);
                if (hasPrefixQuote && hasSuffixQuote && valueStr.charAt(0) == valueStr.charAt(valueStr.length() - 1)) {
                    mQuoteToUse = valueStr.charAt(0) == '\"' ? '\'' : '\"';
                }
                if (hasPrefixQuote) {
                    valueStr = valueStr.substring(1);
                }
                if (hasSuffixQuote) {
                    valueStr = valueStr.substring(0, valueStr.length() - 1);
                }
                // See if we have in-attribute script
                mScriptHandler = mTagAnalyser.getAttrScriptHandler();
                mIsScriptInTag = (mScriptHandler != null);
                // The working area narrows only for a nested tag or a script. Plain attribute
                // values keep the outer tag analysis for attribute-value assist.
                if (isTag(valueStr) || mIsScriptInTag) {
                    // setup for tag assist
                    mIsAttrValueTag = !mIsScriptInTag;
                    mIsTag = !mIsScriptInTag;
                    // Moves the work area to the start of the attribute text, plus one for an
                    // opening quote, so indexes in valueStr map to source offsets. For example,
                    // partition 100, location start 12 and a quoted value give 113.
                    mWorkAreaOffset += mTagLocationInfo.mLocationStartOffset;
                    if (hasPrefixQuote) {
                        mWorkAreaOffset++;
                    }
                    mPartitionText = valueStr;
                    // "<>" is an empty placeholder with nothing to analyse; getProposals answers
                    // it by proposing every tag name.
                    if (!mIsScriptInTag && !mPartitionText.equals("<>")) {
                        // Content assist on the embedded tag itself
                        mTagAnalyser = new TagAnalyser(mPartitionText, mDocument);
                        // Re-analyses the nested tag with the cursor made relative to the new work
                        // area.
                        mTagLocationInfo = mTagAnalyser.analyse(documentOffset - mWorkAreaOffset);
                        mScriptHandler = mTagAnalyser.getAttrScriptHandler();
                        mIsScriptInTag = (mScriptHandler != null);
                        // Second level of narrowing: a script inside an attribute of the nested
                        // tag. It repeats the quote stripping and offset shift above. mQuoteToUse
                        // can flip again based on the inner value's quotes.
                        if (mIsScriptInTag) {
                            mIsTag = false;
                            /*
                             * Assist is on a script attribute value inside a
                             * tag attribute value of a custom tag.
                             */
                            valueStr = mTagLocationInfo.mEnclosedString;
                            hasPrefixQuote = valueStr.startsWith("'") || valueStr.startsWith("\"");
                            hasSuffixQuote = ((valueStr.endsWith("'") || valueStr.endsWith("\""))
                                    && valueStr.length() > 1);
                            if (hasPrefixQuote && hasSuffixQuote
                                    && valueStr.charAt(0) == valueStr.charAt(valueStr.length() - 1)) {
                                mQuoteToUse = valueStr.charAt(0) == '\"' ? '\'' : '\"';
                            }
                            if (hasPrefixQuote) {
                                valueStr = valueStr.substring(1);
                            }
                            if (hasSuffixQuote) {
                                valueStr = valueStr.substring(0, valueStr.length() - 1);
                            }
                            mWorkAreaOffset += mTagLocationInfo.mLocationStartOffset;
                            if (hasPrefixQuote) {
                                mWorkAreaOffset++;
                            }
                            mPartitionText = valueStr;
                        }
                    }
                }
            }
            // A tag partition never reaches the script-partition check below, so mScriptHandler
            // here comes only from the attribute analysis.
            return;
        }
        // For the three script partition types, the handler comes from scanning the partition
        // text. mIsTag stays false, and getProposals sends these partitions to script assist.
        if (mPartitionType.equals("mle-language-script")
                || mPartitionType.equals("org.eclipse.jst.jsp.SCRIPT.JSP_EL")
                || mPartitionType.equals("org.eclipse.jst.jsp.SCRIPT.JSP_EL2")) {
            /*
             * This must be a Scripting language script. Script assist will be
             * called on it.
             */
            mScriptHandler = Scanner.getScriptHandler(new StringSourceReader(mPartitionText), mDocument);
        }
    }

    /**
     * Get the tag type of the analysed tag.
     */
    private int getTagType() {
        // Fails if no analyser exists. checkNeedsEndTag checks for a null analyser before calling
        // this.
        int tagType = mTagAnalyser.getTagInfo().getTagType();
        return tagType;
    }

    /**
     * Return true if the attribute value text decodes to a tag.
     */
    private boolean isTag(String text) {
        // The value must start with '<' and end with '>'. The bare "<>" is accepted without
        // scanning. Anything longer counts only if the scanner classifies it as a start or end
        // tag, so text like "<a" or "a>" is rejected.
        if ((text.length() >= 2) && (text.charAt(0) == '<') && (text.charAt(text.length() - 1) == '>')) {
            if (text.length() == 2) {
                return true;
            }
            ScannerTagInfo scannerInfo = Scanner.scanTag(text, mDocument);
            return (scannerInfo.getTagType() == ScannerTagInfo.START_TAG) || (scannerInfo.getTagType() == ScannerTagInfo.END_TAG);
        }
        return false;
    }

    @Override
    public ContentAssistantProposal[] getProposals() {
        // Text starting with "<%@" takes the tag path even when mIsTag was cleared, so directive
        // text is always handled here.
        if (mIsTag || mPartitionText.startsWith("<%@")) {
            // An empty "<>" gets every tag name, including bindings without a prefix. The names
            // are inserted at the cursor without replacing anything.
            if (mPartitionText.equals("<>")) {
                mReplaceOffset = mCompletionOffset;
                mReplaceLength = 0;
                return computeNameProposals("", "", false, false, true);
            }
            String prefix = mTagAnalyser.getTagInfo().getPrefix();
            String tagName = mTagAnalyser.getTagInfo().getName();
            // The literal "<%@%>" has no directive name yet, so it is treated as a directive
            // without asking the script handler.
            boolean tryEmptyDirective = mPartitionText.equals("<%@%>");
            /*
             * If the partition text is <%@%>, assume this is a directive.
             */
            boolean isDirective = tryEmptyDirective;
            if ((!isDirective) && (mTagAnalyser.getTagInfo().getTagType() == ScannerTagInfo.LANGUAGE_SCRIPT)) {
                // let script handler tell us if this is a script tag.
                // This is the case for JSP-- <% ...%>
                ScanInfo hInfo = mTagAnalyser.getTagInfo().getScriptHandler().getScanInfo(mPartitionText);
                isDirective = (hInfo != null) && hInfo.isTag();
            }
            boolean directiveNeedAtChar = false; // are we right after a <%@
            // or before.
            int locType = mTagLocationInfo.mLocationType;
            if (isDirective) {
                // The empty directive is forced into the name location with its name cleared.
                // directiveNeedAtChar stays false because the text already holds '@'.
                if (tryEmptyDirective) {
                    mTagLocationInfo.mLocationType = 1;
                    locType = mTagLocationInfo.mLocationType;
                    mTagAnalyser.getTagInfo().setName("", 3);
                    directiveNeedAtChar = false; // we already had @
                } else if ((locType == 3)
                        || (locType == 4)) {
                    // Directive definitions live in tag libraries under "directive-" plus the
                    // name, so "page" is looked up as "directive-page". The binding found supplies
                    // the prefix that later selects the library.
                    tagName = "directive-" + tagName;
                    TagLibBinding tlb = DocumentUtil.getDirectiveTagLibBinding(mDocument, tagName);
                    if (tlb == null) {
                        // can't provide content completion - none defined
                        return null;
                    }
                    prefix = tlb.getPrefix();
                }
            }
            switch (locType) {
            case 1:
                /*
                 * Get tag or directive name proposals.
                 */
                if (isDirective) {
                    if (prefix == null) {
                        // The replacement covers prefix, colon and name, starting at the prefix
                        // when one exists. For example, prefix length 1 and name length 2 give a
                        // replacement length of 4.
                        mReplaceOffset = mTagAnalyser.getTagInfo().getTagNameOffset() + mWorkAreaOffset;
                    } else {
                        mReplaceOffset = mTagAnalyser.getTagInfo().getPrefixOffset() + mWorkAreaOffset;
                    }
                    mReplaceLength = mTagAnalyser.getTagInfo().getTagNameLength();
                    if (prefix != null) {
                        mReplaceLength += (1 + mTagAnalyser.getTagInfo().getPrefixLength()); // add
                        // ':'
                    }
                    String start = mTagLocationInfo.mPartialString;
                    // The start string passed is empty, so every directive of every binding is
                    // offered whatever has been typed.
                    return computeNameProposals("", "", isDirective, directiveNeedAtChar, false);
                } else {
                    // source text was in form [<ns:na|]l ...] where there was
                    // no space after the tag name.
                    return null;
                }
            case 3:
                if (isDirective) {
                    // The replacement starts where the typed part before the cursor begins and
                    // spans the whole enclosed text. With "clas" enclosed and "cl" typed, the
                    // offset is the cursor minus 2 and the length is 4.
                    mReplaceOffset = mCompletionOffset - mTagLocationInfo.mPartialString.length();
                    mReplaceLength = mTagLocationInfo.mEnclosedString.length();
                    if (mTagAnalyser.getAttrScriptHandler() != null) {
                        return proposeScriptCompletion();
                    }
                    return computeAttrNameProposals(prefix, tagName);
                } else {
                    // Attribute names are offered here only for directives; for other tags,
                    // computeAttrNames serves them.
                    return null;
                }
            case 4:
                // Attribute value: script values go to the script assistant, and other values come
                // from the attribute editor's list.
                mReplaceOffset = mCompletionOffset - mTagLocationInfo.mPartialString.length();
                mReplaceLength = mTagLocationInfo.mEnclosedString.length();
                if (mTagAnalyser.getAttrScriptHandler() != null) {
                    return proposeScriptCompletion();
                }
                assert mTagLocationInfo.mAttributeName != null;
                return computeAttrValueProposals(prefix, tagName, mTagLocationInfo.mAttributeName,
                        mTagLocationInfo.mPartialString);
            default:
                return null;
            }
        }
        if (mPartitionType.equals("mle-language-script")
                || mPartitionType.equals("org.eclipse.jst.jsp.SCRIPT.JSP_EL")
                || mPartitionType.equals("org.eclipse.jst.jsp.SCRIPT.JSP_EL2") || mIsScriptInTag) {
            assert mScriptHandler != null;
            // The replacement covers the whole reader text, as if that text ended at the cursor.
            // For example, 5 characters with the cursor at 50 give offset 45 and length 5.
            mReplaceOffset = mCompletionOffset - mReader.length();
            mReplaceLength = mReader.length();
            return proposeScriptCompletion();
        }
        if (mPartitionType.equals("mle-entity")) {
            // Complete entity names.
            return proposeEntities();
        }
        // In plain text, the character just before the cursor decides the assist, so a cursor at
        // the partition start gets nothing.
        if (mPartitionType.equals("mle-text") && (mCompletionOffset > mPartitionOffset)) {
            // Converts the document offset into a reader index.
            char c = mReader.charAt(mCompletionOffset - mPartitionOffset - 1);
            if (c == '&') {
                return proposeEntities();
            }
            // work area starts at the '<' (or '</') before the cursor
            mWorkAreaOffset = mCompletionOffset - 1;
            if (c == '/') {
                mWorkAreaOffset--;
                // Guards the second look-back so it never indexes before the reader start.
                if ((mCompletionOffset > 1) && (mCompletionOffset - mPartitionOffset - 2 >= 0)) {
                    c = mReader.charAt(mCompletionOffset - mPartitionOffset - 2);
                }
            }
            // mTagAnalyser is null on this path, so checkNeedsEndTag answers true and each name
            // gets a full start and end tag.
            if (c == '<') {
                mReplaceOffset = mCompletionOffset;
                mReplaceLength = 0;
                return computeNameProposals("", "", false, false, true);
            }
        }
        return null;
    }

    /**
     * Get the script assist proposals.
     */
    private ContentAssistantProposal[] proposeScriptCompletion() {
        // The script assistant sees only the narrowed text. The work-area offset is passed as its
        // partition offset, so its offsets line up with the source. mScriptHandler must be set
        // before this is called.
        StringSourceReader reader = new StringSourceReader(mPartitionText);
        ContentAssistant assistant = getScriptHandler().getContentAssistant();
        if (assistant != null) {
            assistant.initialize(reader, mWorkAreaOffset, "mle-text", mDocument,
                    mCompletionOffset, getContextInfo());
            return assistant.getProposals();
        }
        return null;
    }

    /**
     * Compute attribute name proposals for the current tag.
     */
    public ContentAssistantProposal[] computeAttrNames(int offset) {
        if (mTagLocationInfo == null) {
            mReplaceOffset = mCompletionOffset;
            mReplaceLength = 0;
        } else {
            if (mTagLocationInfo.mPartialString != null) {
                mReplaceOffset = mCompletionOffset - mTagLocationInfo.mPartialString.length();
            } else {
                mReplaceOffset = mCompletionOffset;
            }
            mReplaceLength = (mTagLocationInfo.mEnclosedString == null ? 0 : mTagLocationInfo.mEnclosedString.length());
        }
        if (mTagAnalyser.getAttrScriptHandler() != null) {
            return proposeScriptCompletion();
        }
        String prefix = mTagAnalyser.getTagInfo().getPrefix();
        String tagName = mTagAnalyser.getTagInfo().getName();
        return computeAttrNameProposals(prefix, tagName);
    }

    /**
     * Compute tag name proposals for the current tag.
     */
    public ContentAssistantProposal[] computeTagLibNames(String match, int offset) {
        String prefix = mTagAnalyser.getTagInfo().getPrefix();
        mTagAnalyser.getTagInfo().getName();
        if (prefix == null) {
            mReplaceOffset = mTagAnalyser.getTagInfo().getTagNameOffset() + mWorkAreaOffset;
        } else {
            mReplaceOffset = mTagAnalyser.getTagInfo().getPrefixOffset() + mWorkAreaOffset;
        }
        mReplaceLength = mTagAnalyser.getTagInfo().getTagNameLength();
        if (prefix != null) {
            mReplaceLength += (1 + mTagAnalyser.getTagInfo().getPrefixLength()); // add
            // ':'
        }
        if ((mReplaceLength == 0) && (mReplaceOffset == mPartitionOffset)) {
            mReplaceOffset = mCompletionOffset;
        }
        String start = (mTagLocationInfo != null ? mTagLocationInfo.mPartialString : match);
        /*
         * When the location is the prefix itself, the prefix is treated as not
         * existing so that all tag libraries are considered.
         */
        return computeNameProposals((mTagLocationInfo != null && mTagLocationInfo.mLocationType == 2) ? null : prefix,
                start, false, false, false);
    }

    /**
     * Collects name proposals in one of three ways. For directives, it collects across all
     * bindings. With no prefix, each prefixed binding is included when its prefix starts with
     * startName, ignoring case, and then contributes all its tags unfiltered; unprefixed bindings
     * are included only with includeHtml, and their tags are filtered by startName. With a prefix,
     * only that prefix's binding is searched.
     */
    private ContentAssistantProposal[] computeNameProposals(String prefix, String startName, boolean isDirective,
            boolean directiveNeedAtChar, boolean includeHtml) {
        // sort the names by display name
        SortedSet resultTags = new TreeSet(new ProposalComparator());
        // The sorted sets keep one proposal per display string, so a second tag with the same
        // display is dropped.
        SortedSet resultPrefixes = new TreeSet(new ProposalComparator());
        if (isDirective) {
            addDirectives(startName, directiveNeedAtChar, resultTags);
        } else if ((prefix == null) || (prefix.length() == 0)) {
            List list = mDocument.getTagLibBindings();
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                TagLibBinding tlb = (TagLibBinding) iter.next();
                String libPrefix = tlb.getPrefix();
                if (libPrefix != null) {
                    boolean addIt = true;
                    if ((startName != null) && (startName.length() > 0)) {
                        addIt = libPrefix.toLowerCase().startsWith(startName.toLowerCase());
                    }
                    if (!addIt) {
                        continue;
                    }
                    addTagNames(tlb, "", resultTags);
                } else {
                    if (includeHtml) {
                        addTagNames(tlb, startName, resultTags);
                    }
                }
            }
        } else {
            TagLibBinding tlb = DocumentUtil.getTagLibBinding(mDocument, prefix);
            if (tlb != null) {
                addTagNames(tlb, startName, resultTags);
            }
        }
        ArrayList result = new ArrayList();
        // prefixes first
        result.addAll(resultPrefixes);
        // then tags
        result.addAll(resultTags);
        ContentAssistantProposal[] proposals = new ContentAssistantProposal[result.size()];
        proposals = (ContentAssistantProposal[]) result.toArray(proposals);
        return proposals;
    }

    private ContentAssistantProposal[] computeAttrNameProposals(String prefix, String tagName) {
        SortedSet result = new TreeSet(new ProposalComparator());
        TagLibBinding tlb = DocumentUtil.getTagLibBinding(mDocument, prefix);
        // No binding or no library gives an empty array rather than null, and so does a missing
        // tag definition.
        if ((tlb == null) || (tlb.getTagLibrary() == null)) {
            return new ContentAssistantProposal[0];
            // that way, same result as no proposals. No proposals for no
            // tag library!
        }
        TagLibrary lib = tlb.getTagLibrary();
        TagDefinition def = lib.getTagDefinition(tagName);
        if (def != null) {
            List list = def.getAttributes();
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                TagAttribute attr = (TagAttribute) iter.next();
                // only add attributes that match the partial string and
                // have no value set yet.
                if ((mTagLocationInfo.mPartialString == null) || (mTagLocationInfo.mPartialString.length() == 0)
                        || (attr.getName().toLowerCase().startsWith(mTagLocationInfo.mPartialString.toLowerCase()))) {
                    String display = attr.getName();
                    if (mTagAnalyser.getTagInfo().getAttributeValue(display) == null) {
                        String realString = display;
                        int cursorPos = realString.length();
                        // offsetAfter is the partition-text index just past the attribute text
                        // under the cursor.
                        int offsetAfter = mTagLocationInfo.mLocationStartOffset;
                        if (mTagLocationInfo.mEnclosedString != null) {
                            offsetAfter += mTagLocationInfo.mEnclosedString.length();
                        }
                        boolean followWithCompletion = false; // may assist
                        // for value when
                        // accepted
                        if ((mPartitionText.length() > offsetAfter) && (mPartitionText.charAt(offsetAfter) != '=')) {
                            realString = realString + "=" + mQuoteToUse + mQuoteToUse;
                            cursorPos = realString.length() - 1;
                            followWithCompletion = true;
                        }
                        ContentAssistantProposal proposal = new ContentAssistantProposal(realString, mReplaceOffset,
                                mReplaceLength, cursorPos, null, display, null, followWithCompletion);
                        result.add(proposal);
                    }
                }
            }
        }
        ContentAssistantProposal[] proposals = new ContentAssistantProposal[result.size()];
        proposals = (ContentAssistantProposal[]) result.toArray(proposals);
        return proposals;
    }

    public int getTagWorkingAreaOffset() {
        return mWorkAreaOffset;
    }

    public boolean isAttrValueTag() {
        return mIsAttrValueTag;
    }

    /**
     * Builds a detached element carrying the tag's current attributes so the attribute editor can
     * compute allowed values. Each value is wrapped in quotes and filtered by the typed start with
     * its leading quote removed. This value match is case-sensitive, unlike name matching.
     */
    private ContentAssistantProposal[] computeAttrValueProposals(String prefix, String tagName, String attrName,
            String start) {
        SortedSet result = new TreeSet(new ProposalComparator());
        TagLibBinding tlb = DocumentUtil.getTagLibBinding(mDocument, prefix);
        if ((tlb == null) || (tlb.getTagLibrary() == null)) {
            return new ContentAssistantProposal[0];
            // that way, same result as no proposals. No proposals for no
            // tag library!
        }
        TagLibrary lib = tlb.getTagLibrary();
        TagDefinition def = lib.getTagDefinition(tagName);
        if (def != null) {
            TagAttribute attributeDef = def.getAttribute(attrName);
            if (attributeDef != null) {
                DocumentElement docElem = mDocument.createTagElement(3, prefix, tagName);
                Range docRange = new Range();
                // The element's offset comes from the partition offset mapped into document
                // coordinates, which keeps it inside the document.
                DocumentUtil.sourceToDocRange(mDocument, new Range(mPartitionOffset, true), docRange);
                // messages look up offset, which is meaningless for this but
                // should be in document range.
                docElem.setModelOffset(docRange.mOffset);
                ParserUtil.setStrAttributeValues(docElem, mTagAnalyser.getTagInfo().getAttributes());
                if (docElem != null) {
                    AttrEditor attrEditor = AttrEditorFactory.createAttrEditor(docElem, attributeDef);
                    if (attrEditor != null) {
                        attrEditor.setCodeAssist(true);
                        Collection list = attrEditor.getCodeAssistEnum();
                        // if value started with a quote, keep that quote when
                        // inserting completion
                        // and strip off that quote from matching
                        String currentStart = start;
                        char quote = '\"';
                        // A typed leading quote is kept for insertion and removed for matching.
                        // For example, 'ab with value "abc" yields 'abc' and a cursor at 5.
                        if ((start != null) && (start.length() > 0)
                                && ((start.charAt(0) == '\'') || (start.charAt(0) == '\"'))) {
                            quote = start.charAt(0);
                            currentStart = start.substring(1);
                        }
                        if (list != null) {
                            Iterator iter = list.iterator();
                            while (iter.hasNext()) {
                                String replacementStr;
                                ContentAssistantProposal proposal;
                                String displayStr = null;
                                int cursorPosition = -1;
                                Object iterObj = iter.next();
                                // Plain string values become fresh proposals. For the "color"
                                // subtype, the value is also placed in the file part of an image
                                // URL built with ColorStreamHandler.
                                if (iterObj instanceof String) {
                                    replacementStr = (String) iterObj;
                                    proposal = new ContentAssistantProposal(replacementStr);
                                    if ("color".equals(attributeDef.getSubType())) {
                                        try {
                                            URL imageUrl = new URL("color", null, 0, replacementStr,
                                                    new ColorStreamHandler());
                                            proposal.setImageUrl(imageUrl);
                                        } catch (MalformedURLException e) {
                                            LogMgr.getUnhandledExceptionLogger().error(e);
                                        }
                                    }
                                } else {
                                    // Ready-made proposals keep their display and cursor, and the
                                    // cursor shifts one place right for the opening quote.
                                    proposal = (ContentAssistantProposal) iterObj;
                                    replacementStr = proposal.getReplacementString();
                                    displayStr = proposal.getDisplayString();
                                    cursorPosition = proposal.getCursorPosition();
                                    if (cursorPosition >= 0) {
                                        /**
                                         * need to account for quote inserted at
                                         * start of string.
                                         */
                                        ++cursorPosition;
                                    }
                                }
                                if ((currentStart == null) || (currentStart.length() <= 0)
                                        || (replacementStr.startsWith(currentStart))) {
                                    String realString = quote + replacementStr + quote;
                                    proposal.setReplacementString(realString);
                                    proposal.setDisplayString(displayStr != null ? displayStr : replacementStr);
                                    proposal.setReplacementOffset(mReplaceOffset);
                                    proposal.setReplacementLength(mReplaceLength);
                                    // When no cursor was given, it goes after the closing quote.
                                    proposal.setCursorPosition(cursorPosition >= 0 ? cursorPosition : realString
                                            .length());
                                    result.add(proposal);
                                }
                            }
                        }
                    }
                }
            }
        }
        ContentAssistantProposal[] proposals = new ContentAssistantProposal[result.size()];
        proposals = (ContentAssistantProposal[]) result.toArray(proposals);
        return proposals;
    }

    /**
     * Adds the library's non-directive tags that match startName, ignoring case, each displayed
     * with the binding prefix and a colon when there is one. In an XML document it finds the
     * element at the replacement offset and uses that element's parent to narrow the choice. A
     * missing or root parent allows only the library's root tag names. A non-implied parent with a
     * definition allows only tags it declares as nested.
     */
    private void addTagNames(TagLibBinding tlb, String startName, SortedSet result) {
        TagLibrary lib = tlb.getTagLibrary();
        Collection list = lib.getTagDefinitions();
        Iterator iter = list.iterator();
        String prefix = tlb.getPrefix();
        String prefixDisplay = (prefix == null ? "" : prefix + ":");
        DocumentElement xmlTagElem = null;
        // The element lookup happens only for tag text or text starting with "<>", since only then
        // does the replacement offset point into a tag.
        if ((mDocument instanceof XmlDocument) && (mIsTag || mPartitionText.trim().startsWith("<>"))) {
            // get the element we are in. It will be the parent tag for this new
            // tag.
            Range docRange = new Range();
            docRange = DocumentUtil.sourceToDocRange(mDocument, new Range(mReplaceOffset, 0), docRange);
            DocumentElement elem = DocumentUtil.offsetToElement(mDocument, docRange.mOffset);
            xmlTagElem = elem;
        }
        boolean addIt;
        while (iter.hasNext()) {
            TagDefinition tagDef = (TagDefinition) iter.next();
            if (tagDef.isDirective()) {
                continue;
            }
            addIt = true;
            if ((startName != null) && (startName.length() > 0)) {
                addIt = tagDef.getName().toLowerCase().startsWith(startName.toLowerCase());
            }
            if (addIt && (xmlTagElem != null)) {
                DocumentElement parentElem = xmlTagElem.getParent();
                if ((parentElem == null) || (parentElem instanceof RootElem)) {
                    addIt = lib.getRootTagNames().contains(tagDef.getName());
                } else {
                    if (!parentElem.isImplied()) {
                        TagDefinition parentDef = xmlTagElem.getParent().getTagDefinition();
                        if (parentDef != null) {
                            addIt = parentDef.hasNestedTag(tagDef.getName());
                        }
                    }
                }
            }
            if (addIt) {
                String display = prefixDisplay + tagDef.getName();
                int replaceLen = mReplaceLength;
                String newString = display;
                int cursorPos = newString.length();
                boolean inAttr = false; // do we need to enter attr?
                // When an end tag is needed, the inserted text becomes a complete tag carrying
                // empty required attributes. Otherwise only the name is inserted.
                boolean needsEndTag = checkNeedsEndTag();
                if (needsEndTag) {
                    // The element is created only to confirm that this prefix and name produce a
                    // tag element.
                    DocumentElement docElem = mDocument.createTagElement(3, prefix, display);
                    if (docElem instanceof TagElem) {
                        boolean selfEnd = tagDef.isEmpty() || tagDef.isDefaultSelfEnded();
                        // only worry about required attributes
                        String requiredAttrs[] = new String[1];
                        int pos = getRequiredAttributes(tagDef, requiredAttrs);
                        if (requiredAttrs[0] == null) {
                            requiredAttrs[0] = "";
                        }
                        // Empty, default-self-ended and attribute-value tags are closed with "/>".
                        // For example, x:br with no required attributes becomes x:br/>.
                        if (selfEnd || mIsAttrValueTag) {
                            newString = display + requiredAttrs[0] + "/";
                        } else {
                            char lastc = 0;
                            // If the character just past the replaced span is '>', it is replaced
                            // too so the tag does not end with two. The bounds test keeps the read
                            // inside the reader.
                            if ((mPartitionOffset + mReader.length()) > mReplaceOffset + mReplaceLength) {
                                lastc = mReader.charAt(mReplaceOffset + mReplaceLength - mPartitionOffset);
                            }
                            if (lastc == '>') {
                                ++replaceLen;
                            }
                            // For example, x:p with required id becomes x:p id=""></x:p>. The
                            // cursor is 3 plus 5 from getRequiredAttributes, giving 8, just inside
                            // the quotes.
                            newString = newString + requiredAttrs[0] + "></"
                                    + (prefix != null ? prefix + ":" : "") + tagDef.getName() + ">";
                        }
                        // Self-ended text ends in '/' here and still needs its closing '>'.
                        if (!newString.endsWith(">")) {
                            newString = newString + ">";
                        }
                        // stop in attribute if we have them
                        if (pos > 0) {
                            cursorPos += pos;
                            inAttr = true;
                        }
                    }
                }
                // The icon comes from the tag's own URI, then the library default, then the
                // generic tag image.
                String iconUri = tagDef.getIconUri();
                URL imageUrl;
                if (iconUri != null) {
                    imageUrl = lib.resolveUri(iconUri);
                } else {
                    imageUrl = lib.getDefaultTagIconUrl();
                }
                if (imageUrl == null) {
                    imageUrl = ResourceKeys.baseClass().getResource("generic-tag.gif");
                }
                ContentAssistantProposal proposal = new ContentAssistantProposal(newString, mReplaceOffset,
                        replaceLen, cursorPos, imageUrl, display, tagDef.getDescription(), inAttr);
                result.add(proposal);
            }
        }
    }

    private boolean checkNeedsEndTag() {
        // The answer depends on which of these holds first. An attribute-value tag or a missing
        // analyser needs an end tag. So does a tag with no attributes that the analyser had to
        // close itself. A non-start tag, or one already ending in "/>", does not.
        if (mIsAttrValueTag) {
            return true;
        }
        if (mTagAnalyser == null) {
            return true;
        }
        Map map = mTagAnalyser.getTagInfo().getAttributes();
        boolean hasAttrs = (map != null) && (map.size() > 0);
        if ((!hasAttrs) && mTagAnalyser.isAddedEnd()) {
            return true;
        }
        // Only start tags need an end tag.
        int tagType = getTagType();
        if (tagType != 0) {
            return false;
        }
        // See if we have /> or just >.
        int endOffset = mTagAnalyser.getTagInfo().getLength() - 1;
        if (endOffset > 0) {
            if (mPartitionText.charAt(endOffset) == '/') {
                // tag is already self-ended
                return false;
            }
        }
        // If the source character at that index is '>', an end tag is needed only when there are
        // no attributes. A position past the reader end, or any other character, gives false.
        if ((mWorkAreaOffset + endOffset) < (mPartitionOffset + mReader.length())) {
            if (mReader.charAt(mWorkAreaOffset + endOffset - mPartitionOffset) != '>') {
                return false;
            }
            return !hasAttrs;
        }
        return false;
    }

    /**
     * Offers directives from every binding in the document, in one sorted set.
     */
    private void addDirectives(String startName, boolean addAtChar, SortedSet resultTags) {
        List list = mDocument.getTagLibBindings();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            TagLibBinding tlb = (TagLibBinding) iter.next();
            addDirectives(tlb, startName, addAtChar, resultTags);
        }
    }

    /**
     * Only definitions flagged as directives are used. Their stored names carry the "directive-"
     * prefix, which is removed for matching and insertion, while the display always reads "@" plus
     * the name.
     */
    private void addDirectives(TagLibBinding tlb, String startName, boolean addAtChar, SortedSet resultTags) {
        TagLibrary lib = tlb.getTagLibrary();
        Collection list = lib.getTagDefinitions();
        Iterator iter = list.iterator();
        boolean addIt;
        while (iter.hasNext()) {
            TagDefinition tagDef = (TagDefinition) iter.next();
            if (!tagDef.isDirective()) {
                continue;
            }
            String tagName = tagDef.getName(); // prune directive prefix
            assert tagName.startsWith("directive-");
            tagName = tagName.substring("directive-".length());
            addIt = true;
            if ((startName != null) && (startName.length() > 0)) {
                addIt = tagName.toLowerCase().startsWith(startName.toLowerCase());
            }
            if (addIt) {
                int replaceLen = mReplaceLength;
                String newString = tagName;
                if (addAtChar) {
                    newString = "@" + newString;
                }
                String display = "@" + tagName;
                int cursorPos = newString.length();
                Map map = mTagAnalyser.getTagInfo().getAttributes();
                boolean hasAttrs = (map != null) && (map.size() > 0);
                // Required attributes are added only when the directive has none yet. For example,
                // include with required file becomes include file="" with the cursor at 14, inside
                // the quotes.
                if (!hasAttrs) {
                    // only worry about required attributes
                    String requiredAttrs[] = new String[1];
                    int pos = getRequiredAttributes(tagDef, requiredAttrs);
                    if (requiredAttrs[0] == null) {
                        requiredAttrs[0] = "";
                    }
                    newString = newString + requiredAttrs[0];
                    // stop in attribute if we have them
                    if (pos > 0) {
                        cursorPos += pos;
                    }
                }
                String iconUri = tagDef.getIconUri();
                URL imageUrl;
                if (iconUri != null) {
                    imageUrl = lib.resolveUri(iconUri);
                } else {
                    imageUrl = lib.getDefaultTagIconUrl();
                }
                if (imageUrl == null) {
                    imageUrl = ResourceKeys.baseClass().getResource("generic-tag.gif");
                }
                ContentAssistantProposal proposal = new ContentAssistantProposal(newString, mReplaceOffset,
                        replaceLen, cursorPos, imageUrl, display, tagDef.getDescription(), false);
                resultTags.add(proposal);
            }
        }
    }

    /**
     * Appends " name=" plus a pair of mQuoteToUse quotes for each required attribute, in
     * definition order. It returns the cursor offset inside the first attribute's quotes: name
     * length plus 3 for the space, '=' and opening quote. With id and name required, the text is
     * id="" name="" and the result is 5. With none it is -1.
     */
    private int getRequiredAttributes(TagDefinition tagDef, String[] requiredAttrs) {
        assert tagDef != null;
        int result = -1;
        requiredAttrs[0] = ""; // so text can be added on...
        if (tagDef != null) {
            List attributes = tagDef.getAttributes();
            Iterator iter = attributes.iterator();
            while (iter.hasNext()) {
                TagAttribute attr = (TagAttribute) iter.next();
                if (attr.isRequired()) {
                    requiredAttrs[0] = requiredAttrs[0] + " " + attr.getName() + "=" + mQuoteToUse + mQuoteToUse;
                    if (result == -1) {
                        result = attr.getName().length() + 3;
                    }
                }
            }
        }
        return result;
    }

    public DocumentScriptingHandler getScriptHandler() {
        return mScriptHandler;
    }

    public boolean isScript() {
        return mScriptHandler != null;
    }

    private ContentAssistantProposal[] proposeEntities() {
        // Three cases. A finished entity ending in ';' is replaced except its last character. An
        // unfinished entity partition is replaced whole and gets a ';'. In text, only the '&'
        // before the cursor is replaced, and ';' is added unless the next character is already
        // ';'.
        String start;
        boolean addSemiColon = false;
        if (isCompleteEntity()) {
            mWorkAreaOffset = mPartitionOffset;
            mReplaceOffset = mWorkAreaOffset;
            mReplaceLength = mReader.length() - 1;
            start = mPartitionText.substring(0, mCompletionOffset - mPartitionOffset);
        } else {
            if ((mCompletionOffset > 0) && "mle-entity".equals(mPartitionType)) {
                mWorkAreaOffset = mPartitionOffset;
                mReplaceOffset = mWorkAreaOffset;
                mReplaceLength = mReader.length();
                start = mPartitionText.substring(0, mCompletionOffset - mPartitionOffset);
                addSemiColon = true;
            } else {
                // For example, in "a&;" with the cursor after '&', the next character is ';', so
                // no semicolon is added.
                addSemiColon = (mCompletionOffset - mPartitionOffset >= mPartitionText.length())
                        || (mPartitionText.charAt(mCompletionOffset - mPartitionOffset) != ';');
                assert (mCompletionOffset > 0);
                char c = mPartitionText.charAt(mCompletionOffset - mPartitionOffset - 1);
                assert (c == '&');
                // Without '&' just before the cursor there is nothing to complete, and null is
                // returned.
                if (c != '&') {
                    return null;
                }
                mReplaceOffset = mCompletionOffset - 1;
                mReplaceLength = 1;
                start = "&";
            }
        }
        return proposeEntities(start, addSemiColon);
    }

    private boolean isCompleteEntity() {
        // Only entity partitions can be complete; text partitions always answer false.
        if ("mle-entity".equals(mPartitionType)) {
            return mPartitionText.endsWith(";");
        }
        return false;
    }

    /**
     * start must begin with '&', otherwise the result is empty. The '&' and any trailing ';' are
     * removed before matching. A trailing ';' also cancels addSemiColon, since the entity is
     * already terminated.
     */
    private ContentAssistantProposal[] proposeEntities(String start, boolean addSemiColon) {
        SortedSet result = new TreeSet(new ProposalComparator());
        if ((start.length() >= 1) && (start.charAt(0) == '&')) {
            start = start.substring(1);
            if (start.endsWith(";")) {
                addSemiColon = false; // already terminated by ';'
                start = start.substring(0, start.length() - 1);
            }
            Map names = MlEntities.getEntityNames();
            Set keys = names.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                String entityName = (String) iter.next();
                // Matching ignores case. For example, "&am" matches amp and inserts &amp; when a
                // semicolon is wanted; the display shows the name and its character.
                if (entityName.toLowerCase().startsWith(start.toLowerCase())) {
                    String realInsert = '&' + entityName;
                    if (addSemiColon) {
                        realInsert += ';';
                    }
                    // The character is looked up from the inserted text, which may include the
                    // trailing ';'.
                    char c = MlEntities.getEntityChar(realInsert);
                    assert c != 0;
                    String display = entityName + " (" + c + ")";
                    int cursorPos = realInsert.length();
                    ContentAssistantProposal proposal = new ContentAssistantProposal(realInsert, mReplaceOffset,
                            mReplaceLength, cursorPos, null, display, null, false);
                    result.add(proposal);
                }
            }
        }
        ContentAssistantProposal[] proposals = new ContentAssistantProposal[result.size()];
        proposals = (ContentAssistantProposal[]) result.toArray(proposals);
        return proposals;
    }

    /**
     * @return partition text
     */
    public String getPartitionText() {
        return mPartitionText;
    }

    /**
     * @return the default replace length after getProposals call.
     */
    public int getReplaceLength() {
        return mReplaceLength;
    }

    /**
     * Get the tag analyser.
     * 
     * @return the tag analyser
     */
    public TagAnalyser getTagAnalyser() {
        return mTagAnalyser;
    }

    /**
     * Get the tag location info.
     * 
     * @return the tag location info
     */
    public TagAnalyser.LocationInfo getTagLocationInfo() {
        return mTagLocationInfo;
    }

    /**
     * @return the offset in the document of the working area.
     */
    public int getWorkAreaOffset() {
        return mWorkAreaOffset;
    }

    /**
     * The tag name sort comparator.
     */
    public static class ProposalComparator implements Comparator {
        /**
         * Orders proposals by display string, which must not be null. Sets using this comparator
         * treat equal display strings as duplicates and keep only the first.
         */
        public int compare(Object o1, Object o2) {
            assert o1 instanceof ContentAssistantProposal;
            assert o2 instanceof ContentAssistantProposal;
            return ((ContentAssistantProposal) o1).getDisplayString()
                    .compareTo(((ContentAssistantProposal) o2).getDisplayString());
        }
    }

    /**
     * Supplying this handler lets a URL with the "color" protocol be built; its file part carries
     * the color value, and openConnection returns null.
     */
    class ColorStreamHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return null;
        }

    }

}
