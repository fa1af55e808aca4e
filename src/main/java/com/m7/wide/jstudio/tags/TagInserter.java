/*
 * Inserts a new tag, given by its tag library URL and tag name, into a document at an editor's
 * selection, either wrapping the selected content or inserting at the selection start. insert
 * moves a caret out of include-element boundaries, checks that the range is editable and builds
 * the tag fragment through getFragment. It then repositions directives, wraps or collapses the
 * range and replaces it through DocEditorUtil. getFragment resolves the tag-library binding,
 * creating one when needed, which may read, prompt for and save a prefix in a properties file in
 * the project's scratch folder.
 */
package com.m7.wide.jstudio.tags;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.InputStringValidator;
import com.m7.wide.doceditor.DocEditorUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocModifierUtil;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mldoc.internal.MutableBoolean;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditor;
import com.m7.wide.tagedit.TagEditorFactory;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TagInserter {
    private Document mDocument;
    private URL mTagLibUrl;
    private String mTagName;

    private static final String PREFIXES_FILE = "prefixes.properties";

    public TagInserter(Document document, URL tagLibUrl, String tagName) {
        mDocument = document;
        mTagLibUrl = tagLibUrl;
        mTagName = tagName;
    }

    public boolean insert(EditorPane pane) {
        return insert(pane.getSelectionRange(), pane);
    }

    public boolean insert(Range insertRange, EditorPane pane) {
        // This mutates insertRange in place, so the editability check below sees the adjusted
        // caret.
        updateRangeForIncludeElemBoundary(mDocument, insertRange);
        if (!DocEditorUtil.canEdit(mDocument, insertRange)) {
            return false;
        }
        // getFragment fills this in as an out-parameter, telling whether the tag's editor allows
        // wrapping the selection.
        MutableBoolean supportsWrapInsert = new MutableBoolean();
        DocFragmentElem fragment = getFragment(insertRange, supportsWrapInsert);
        if (fragment == null) {
            return false;
        }
        TagElem fragmentTag = fragment.getFragmentTag();
        // A nonzero offset left on the fragment overrides the selection: the insert becomes an
        // empty range at that offset, and the fragment's offset is reset to 0.
        if (fragment.getModelOffset() != 0) {
            insertRange = new Range(fragment.getModelOffset(), true);
            fragment.setModelOffset(0);
        } else {
            // Directive tags, except include elements, ignore the selection and go as an empty
            // range at the document's directive insertion offset.
            if (fragmentTag != null
                    && fragmentTag.getTagDefinition().isDirective()
                    && !(fragmentTag instanceof IncludeElem)) {
                insertRange = new Range(
                        DocModifierUtil.getDirectiveInsertionOffset(mDocument),
                        true);
            }
        }
        if (!insertRange.isEmpty()) {
            TagElem wrapParentTag = null;
            if (supportsWrapInsert.value && fragmentTag != null) {
                wrapParentTag = getWrapParentTag(fragmentTag);
            }
            // In wrapping, the selected content is cloned and its children are moved into the
            // innermost childless tag. The tag and an end tag created from it are then appended to
            // the clone, which becomes the fragment that replaces the selection.
            if (wrapParentTag != null) {
                DocFragmentElem innerFragment = DocumentUtil
                        .cloneRangeFragment(mDocument, insertRange);
                DocModifierUtil.moveElemChildren(innerFragment, wrapParentTag,
                        null);
                innerFragment.appendChild(fragmentTag);
                innerFragment.appendChild(DocumentUtil
                        .createEndTagElem(fragmentTag));
                fragment = innerFragment;
            } else {
                // Without wrapping, the range collapses to an empty range at its start, so the tag
                // goes in before the selected text and leaves that text in place.
                insertRange = new Range(insertRange.mOffset, true);
            }
        }
        boolean result = DocEditorUtil.replace(pane, insertRange, fragment);
        // Focus returns to the pane whether or not the replace succeeded.
        pane.requestFocus(true);
        return result;
    }

    /**
     * Returns the tag into which insertRange should be wrapped: the first tag
     * in the nested hierarchy of child tags that has no children.
     */
    private TagElem getWrapParentTag(TagElem tag) {
        assert tag != null;
        while (true) {
            if (tag.getChildrenCount() == 0) {
                return tag;
            }
            // Descends through the first child tag at each level. For example, A containing
            // childless B yields B; a tag with children but no child tag yields null, and no
            // wrapping happens.
            tag = ElementUtil.getChildTag(tag);
            if (tag == null) {
                break;
            }
        }
        return null;
    }

    private void updateRangeForIncludeElemBoundary(Document document,
            Range range) {
        // Don't want to insert within boundaries of an include element.
        if (range.isEmpty()) {
            // Applies only to a caret (empty range) that lands in an external whitespace element
            // belonging to an include. The include's end is its offset plus total length plus
            // include length. If the caret is at or past that end, it moves to the end of the
            // whitespace element. For example, an include at 100 with total length 20 and include
            // length 5 ends at 125. A caret at 130 inside whitespace at offset 128 with length 6
            // moves to 134.
            DocumentElement elem = DocumentUtil.offsetToElement(document,
                    range.mOffset);
            if (elem != null && elem.isExternal()
                    && elem.getType() == DocumentElement.WHITE_ELEMENT) {
                IncludeElem includeElem = DocumentUtil.getIncludingElem(elem);
                if (includeElem != null) {
                    int endOfInclude = includeElem.getModelOffset()
                            + includeElem.getTotalModelLength()
                            + includeElem.getIncludeLen();
                    if (endOfInclude <= range.mOffset) {
                        range.setRange(elem.getModelOffset()
                                + elem.getModelLength(), range.mLength);
                    }
                }
            }
        }
    }

    /**
     * Builds a generic editor with one field per attribute of the tag definition, all of them or
     * only the required ones. It returns null when no attribute qualifies. The same dialog info
     * serves both insert and modify.
     */
    public static TagEditor createDynaTagEditor(TagElem tag,
            boolean requiredOnly) {
        // Build dyna tag editor.
        List fields = new ArrayList();
        List attributes = tag.getTagDefinition().getAttributes();
        int count = attributes.size();
        TagAttribute attr;
        for (int i = 0; i < count; i++) {
            attr = (TagAttribute) attributes.get(i);
            if (!requiredOnly || attr.isRequired()) {
                fields.add(new TagEditInfo.Field(attr.getName(), false));
            }
        }
        if (fields.isEmpty()) {
            return null;
        }
        TagEditInfo.DialogInfo dialogInfo = new TagEditInfo.DialogInfo();
        TagEditInfo.FieldGroup fieldGroup = new TagEditInfo.FieldGroup();
        fieldGroup.setFields(fields);
        dialogInfo.setFieldGroup(fieldGroup);
        TagEditInfo editInfo = new TagEditInfo();
        editInfo.setInsertDialogInfo(dialogInfo);
        editInfo.setModifyDialogInfo(dialogInfo);
        return new DefaultTagEditor(tag, editInfo);
    }

    private DocFragmentElem getFragment(Range insertRange,
            MutableBoolean supportsWrapInsert) {
        TagLibBinding tlBinding = getTagLibBinding(mTagLibUrl);
        if (tlBinding == null) {
            return null;
        }
        TagElem tag = mDocument.createTagElement(tlBinding.getPrefix(),
                mTagName);
        // The tag is placed at the insert offset before its editor is created.
        tag.setModelOffset(insertRange.mOffset);
        TagEditor tagEditor = TagEditorFactory.createTagEditor(tag);
        // With no specific editor, the fallback uses required attributes only and always allows
        // wrapping. It can still be null, in which case the bare tag becomes the fragment below.
        if (tagEditor == null) {
            tagEditor = createDynaTagEditor(tag, true);
            supportsWrapInsert.value = true;
        } else {
            // An editor without edit info is treated as supporting wrap insert.
            supportsWrapInsert.value = tagEditor.getTagEditInfo() == null ? true
                    : tagEditor.getTagEditInfo().supportsWrapInsert();
        }
        DocFragmentElem fragment;
        if (tagEditor != null) {
            // Wrap mode is set only when there is a selection and wrapping is supported.
            tagEditor.setWrapInsert(!insertRange.isEmpty()
                    && supportsWrapInsert.value);
            fragment = tagEditor.getInsertFragment();
        } else {
            fragment = new DocFragmentElem(tag);
        }
        return fragment;
    }

    private TagLibBinding getTagLibBinding(URL tagLibUrl) {
        // An existing binding for the URL is reused. Otherwise the library's default prefix is
        // used, or failing that a saved or prompted prefix. The new binding is marked transient
        // and added to the document. A library load failure or a cancelled prompt returns null,
        // and insert then does nothing.
        TagLibBinding tlBinding = DocumentUtil.getTagLibBinding(mDocument,
                tagLibUrl);
        if (tlBinding == null) {
            // Need to create a tag lib binding and add it to the document.
            TagLibrary tlib;
            String prefix;
            try {
                tlib = TagLibrary.getTagLibrary(tagLibUrl, mDocument);
                prefix = tlib.getDefaultPrefix();
            } catch (ConfigException ex) {
                LogMgr.getUnhandledExceptionLogger().warn(
                        "TagLibrary.getTagLibrary", ex);
                return null;
            }
            if (prefix == null) {
              // Try to get saved prefix or have user specify one.
                prefix = getPrefix(tagLibUrl);
                if (prefix == null) {
                    return null;
                }
            }           
            tlBinding = new TagLibBinding(tlib, prefix);
            tlBinding.setTransient(true);
            mDocument.addTagLibBinding(tlBinding);
        }
        return tlBinding;
    }

    /**
     * The properties key is the URL's file part. A saved prefix is read from the scratch-folder
     * file; on a miss the user is prompted, and the whole property set is written back over the
     * file. Read and write failures are only logged: a failed write still returns the prompted
     * prefix.
     */
    private String getPrefix(URL tagLibUrl) {     
        String prefix = null;
        WebApp webApp = mDocument.getWebApp();         
        String propKey = tagLibUrl.getFile();
        Properties prefixesProps = new Properties();
        File prefixesFile = new File(webApp.getProject()
                .getScratchFolder(webApp), PREFIXES_FILE);
        if (prefixesFile.exists()) {
            FileInputStream fis = null;
            try {             
                fis = new FileInputStream(prefixesFile);
                prefixesProps.load(fis);
                prefix = prefixesProps.getProperty(propKey);
            } catch (Exception ex) {
                LogMgr.getUnhandledExceptionLogger().warn(
                        "Properties.load exception", ex);
            } finally {
              if (fis != null) {
                try {
                  fis.close();
                }
                catch (IOException ex) {
                }
              }
            }
        }
        if (prefix == null) {
            // We have never seen this tag lib before so prompt user.
            prefix = prefixPrompt(tagLibUrl);
            if (prefix == null) {
              // User hit cancel.
              return null;
            }
            prefixesProps.setProperty(propKey, prefix);
            
            FileOutputStream fos = null;
            try {             
              fos = new FileOutputStream(prefixesFile);
              prefixesProps.store(fos, "");
            } 
            catch (Exception ex) {
              LogMgr.getUnhandledExceptionLogger().warn(
                  "Properties.store exception", ex);
            }
            finally {
              if (fos != null) {
                try {
                  fos.close();
                }
                catch (IOException ex) {
                }
              }
            }
        }
        return prefix;
    }

    private String prefixPrompt(URL tagLibUrl) {
        // The suggested prefix is the URL's file name without its extension, with hyphens turned
        // into underscores: "my-tags.tld" gives "my_tags".
        String defaultPrefix = FileUtil.removeFileExtension(UrlUtil
                .getUrlFileName(tagLibUrl));
        // Replace - with _.
        defaultPrefix = defaultPrefix.replace('-', '_');
        String title = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "prefix.dlg.title");
        String message = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "prefix.dlg.message");
        InputStringValidator validator = new InputStringValidator() {
            // Returning a message rejects the prefix when the document already binds it; returning
            // null accepts it.
            public String isValid(String prefix) {
                if (DocumentUtil.getTagLibBinding(mDocument, prefix) != null) {
                    return NitroxResourceUtil.getInstance().getMessage(
                            ResourceKeys.baseName(),
                            "prefix.dlg.error.alreadyUsed");
                }
                return null;
            }
        };
        // A null result means the dialog was cancelled, which getPrefix passes back as no prefix.
        return WideEnv.getEnv().getDialogManager().inputString(title, message,
                defaultPrefix, validator);
    }
}
