package com.m7.wide.doceditor;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.xml.XmlDocumentUtil;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorFactory;
import com.m7.wide.webapp.WebApp;

import java.io.IOException;
import java.net.URL;

/**
 * A default XML (MLTagged) document tag insertion algorithm.
 */
public class XmlTagInserter {

    private TagElem mTag;
    private TagElem mParent;
    private DocRetriever mDocRetriever;
    private TagElem mRefTag;

    /**
     * Constructs a tag insertion algorithm for the specified document.
     *
     * @param docUrl the URL of a document
     * @param webApp a WebApp that corresponds to the document
     * @param tagName the name of the new tag
     * @param parentTagPath the path for the parent tag
     */
    public XmlTagInserter(URL docUrl, WebApp webApp, String tagName, String parentTagPath) {

        // Only this constructor keeps a retriever, so only this route saves the document after
        // inserting.
        mDocRetriever = new DocRetriever(docUrl, webApp);

        Document doc;
        try {
            doc = mDocRetriever.getDocument();
        }
        catch (DocumentException ex) {
            LogMgr.getUnhandledExceptionLogger().error("XmlTagInserter.XmlTagInserter", ex);
            return;
        }

        mTag = (TagElem) doc.createTagElement(3, null, tagName);
        mParent = XmlDocumentUtil.ensureTagPath(doc, parentTagPath);

        // computeRefTag runs after mTag and mParent are set but before initTag, so an override
        // sees the tag before initTag has run. Being called from a constructor, an override also
        // runs before the subclass's own field initializers.
        mRefTag = computeRefTag();

        initTag(mTag);
    }

    /**
     * Constructs a tag insertion algorithm for the specified document.
     *
     * @param doc a document
     * @param tagName the name of the new tag
     * @param parentTagPath the path for the parent tag
     */
    public XmlTagInserter(Document doc, String tagName, String parentTagPath) {

        mTag = (TagElem) doc.createTagElement(3, null, tagName);
        mParent = XmlDocumentUtil.ensureTagPath(doc, parentTagPath);

        mRefTag = computeRefTag();

        initTag(mTag);
    }

    /**
     * Constructs a tag insertion algorithm for the specified document.
     *
     * @param tagName the name of the new tag
     * @param parent a parent of the new tag
     * @param refTag a tag that serves as a calculation reference
     */
    public XmlTagInserter(String tagName, TagElem parent, TagElem refTag) {

        // computeRefTag is not called here. A null refTag means the new tag goes at the end of the
        // parent.
        mTag = (TagElem) parent.getDocument().createTagElement(3, null, tagName);
        mParent = parent;

        mRefTag = refTag;

        initTag(mTag);
    }

    /**
     * @return true if the insertion should be interacted.
     */
    protected boolean shouldInteract() {
        return true;
    }

    /**
     * Called from the object constructor after a new tag has been created,
     * but before an interaction with a user takes place.
     */
    protected void initTag(TagElem tag) {
        // override to modify tag
    }

    /**
     * Calculates a reference tag after a new tag to be inserted has been
     * created and initialized, but before an interaction with a user takes place.
     */
    protected TagElem computeRefTag() {
        return null;
    }

    /**
     * Inserts a new tag into a document.
     * <p>
     * Inserting is interactive if interaction is enabled and a tag editor is available for the tag.
     *
     * @return the inserted tag or null if the document could not be loaded or the interactive
     *         insertion produced nothing
     */
    public TagElem insert() {

        if (mTag == null || mParent == null) {
            return null;
        }

        // Open editor dialog if there is edit info

        DocFragmentElem fragment = null;

        if (shouldInteract()) {

            if (mRefTag != null) {
                // The offset is set before the editor opens so it knows where the tag will land.
                // For example, a reference tag at 100 with total length 40 puts the new tag at
                // 140; with no reference tag, a parent at 20 of length 50 gives 70.
                mTag.setModelOffset(mRefTag.getModelOffset() + ElementUtil.getTotalElemLen(mRefTag));
            }
            else {
                mTag.setModelOffset(mParent.getModelOffset() + mParent.getModelLength());
            }

            TagEditor tagEditor = TagEditorFactory.createTagEditor(mTag);
            if (tagEditor != null) {
                fragment = tagEditor.getInsertFragment();
                // An absent or empty fragment from the editor means nothing to insert. Null is
                // returned, and nothing is inserted or saved.
                if (fragment == null || fragment.getChildrenCount() == 0) {
                    return null;
                }
            }
        }

        // When there is no interaction or no tag editor, the bare new tag is inserted as is.
        if (fragment == null) {
            fragment = new DocFragmentElem(mTag);
        }

        TagElem insertedTag = XmlDocumentUtil.insertTagFragment(fragment, mParent, mRefTag);

        if (mDocRetriever != null) {
            try {
                // A failed save is only logged. The inserted tag is still returned.
                mDocRetriever.save();
            }
            catch (IOException ex) {
                LogMgr.getUnhandledExceptionLogger().error("XmlTagInserter.insert", ex);
            }
        }

        return insertedTag;
    }
}
