/*
 * Builds Swing actions and popup-menu entries that insert new tags into, or delete the selected
 * tag from, a DocEditor's document. Menu building starts from a TagPath and uses the tag library's
 * definitions to offer the tag itself, its siblings and its children, keeping only tags the
 * focused pane can edit. A NewTagAction remembers its path; when run it finds the parent tag from
 * the selection or through the parent path, passes the work to XmlTagInserter and selects the new
 * tag. DeleteTagAction removes the tag under the selection and moves the selection to a nearby
 * tag. The document, its default tag library and the focused pane are all looked up at call time,
 * not cached.
 */
package com.m7.wide.doceditor;

import com.m7.core.PluginAwareClassFinder;
import com.m7.wide.CoreResourceUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.doceditor.resources.ResourceKeys;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.mldoc.xml.TagPath;
import com.m7.wide.mldoc.xml.XmlDocumentUtil;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditUtil;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Implements tag related commands for a document editor.
 */
public class XmlTagCommander {

    /**
     * Read on every call, so actions built earlier act on whichever pane has focus when they run.
     */
    private DocEditor mDocEditor;

    public XmlTagCommander(DocEditor docEditor) {

        mDocEditor = docEditor;
    }

    /**
     * Gets a new tag action that inserts a tag specified by a tag path.
     * @param tagPath the tag path
     * @param isMenu true to generate menu action with an icon
     */
    public Action getNewTagAction(TagPath tagPath, boolean isMenu) {

        return new NewTagAction(tagPath, isMenu);
    }

    /**
     * Adds menu items for a selected tag, including a delete item.
     */
    public void addMenuItems(TagPath tagPath, JPopupMenu menu) {

        addMenuItems(tagPath, true, menu);
    }

    /**
     * Items go in this order: a separator if the menu already has items, the tag itself, then its
     * siblings without the tag itself, then its children, each group sorted by label. A separator
     * and the delete item follow only if something was added.
     */
    public void addMenuItems(TagPath tagPath, boolean addDeleteItem, JPopupMenu menu) {

        if (menu.getComponentCount() != 0) {
            menu.addSeparator();
        }

        boolean added = false;

        TagPath parentPath = tagPath.getParentPath();

        // This is a shallow lookup, so a child that cannot be inserted on its own is skipped and
        // its descendants are not searched.
        List childrenActions = getChildrenTagActions(tagPath, null, false);

        if (parentPath != null) {
            added |= addMenuItem(tagPath, menu);

            // Siblings are listed only when the parent path itself has a parent tag name, so
            // children of the top-level tag get no sibling entries.
            if (parentPath.getParentTagName() != null) {
                List siblingsActions = getChildrenTagActions(parentPath, tagPath.getTagName(), false);
                added |= addMenuItems(menu, siblingsActions);
            }
        }

        added |= addMenuItems(menu, childrenActions);

        // A path with no parent never gets a delete item, whatever addDeleteItem says.
        if (addDeleteItem && parentPath != null) {
            if (added) {
                menu.addSeparator();
            }

            menu.add(createDeleteTagAction());
        }
    }

    /**
     * Searches deeply, unlike addMenuItems, so descendants of root children that cannot be
     * inserted themselves can still appear. The menu is left untouched when the document has no
     * content root tag.
     */
    public void addRootMenuItems(JPopupMenu menu) {

        TagElem rootTag = mDocEditor.getDocument().getContentRootTag();
        if (rootTag == null) {
            return;
        }

        List actions = getChildrenTagActions(new TagPath(rootTag), null, true);

        if (menu.getComponentCount() != 0) {
            menu.addSeparator();
        }

        addMenuItems(menu, actions);
    }

    public Action createDeleteTagAction() {

        return new DeleteTagAction();
    }

    /**
     * Adds a menu item for a new tag insertion if the new tag is allowed to be inserted.
     * @return true if a menu item is added.
     */
    public boolean addMenuItem(TagPath tagPath, JPopupMenu menu) {

        if (!isInsertable(tagPath)) {
            return false;
        }

        menu.add(new NewTagAction(tagPath));

        return true;
    }

    /**
     * Returns false for an empty list, so callers know whether a separator before the delete item
     * is needed.
     */
    private boolean addMenuItems(JPopupMenu menu, List actions) {

        if (actions.isEmpty()) {
            return false;
        }

        int n = actions.size();
        for (int i = 0; i < n; i++) {
            menu.add((Action) actions.get(i));
        }

        return true;
    }

    /**
     * Gets menu actions for the specified parent tag and its insertable descendants if the
     * descendants are not insertable by themselves - typically because their parents are not instantiated.
     * @param tagPath the tag path that specifies the parent tag.
     * @param exceptTagName an optional tag name of one of the children to exclude
     */
    private List getChildrenTagActions(TagPath tagPath, String exceptTagName, boolean deep) {

        List actions = new ArrayList();

        TagDefinition td = getTagDefinition(tagPath);
        List nestedTagNames = td.getNestedTagNames();
        // A definition with no nested tag names gives an empty list, not null.
        if (nestedTagNames == null) {
            return actions;
        }

        List filterTagNames = null;
        TagEditInfo tei = TagEditUtil.getTagEditInfo(td);
        if (tei != null) {
            filterTagNames = tei.getContextMenuNewTagFilter();
        }

        int n = nestedTagNames.size();
        for (int i = 0; i < n; i++) {
            String tagName = (String) nestedTagNames.get(i);

            if (exceptTagName != null && exceptTagName.equals(tagName)) {
                continue;
            }

            // Names in the edit info's context-menu filter are hidden from the menu.
            if (filterTagNames != null && filterTagNames.contains(tagName)) {
                continue;
            }

            TagPath nestedTagPath = tagPath.makeChildPath(tagName);

            if (isInsertable(nestedTagPath)) {
                actions.add(new NewTagAction(nestedTagPath));
            }
            else if (deep) {

                // Try to insert descendants

                actions.addAll(getChildrenTagActions(nestedTagPath, exceptTagName, deep));
            }
        }

        // Sorts by the localized label, ignoring case, so the menu follows what users read rather
        // than the library's order. The cast holds because only NewTagAction objects are added to
        // the list.
        Collections.sort(actions, new Comparator() {

            public int compare(Object o1, Object o2) {
                return ((NewTagAction) o1).getName().compareToIgnoreCase(((NewTagAction) o2).getName());
            }
        });

        return actions;
    }

    private EditorPane getEditorPane() {

        return mDocEditor.getActivePane().getFocusedPane();
    }

    private TagLibrary getTagLib() {

        // Uses the tag library binding looked up with a null key.
        return DocumentUtil.getTagLibBinding(mDocEditor.getDocument(), (String) null).getTagLibrary();
    }

    private TagDefinition getTagDefinition(TagPath tagPath) {

        return getTagLib().getTagDefinition(tagPath.getTagName());
    }

    /**
     * Determines whether a new tag specified by the tag path
     * is insertable given the current selection.
     * To be insertable, a tag needs to have an element class and an associated edit info,
     * and the focused pane must be able to edit it.
     */
    private boolean isInsertable(TagPath tagPath) {

        // The definition is used without a null check, so every path passed here must name a tag
        // the library defines.
        TagDefinition td = getTagDefinition(tagPath);

        if (td.getElementClassName() != null && td.getEditInfoUrl() != null) {
            // A temporary element is created only so the pane can judge whether it can edit it;
            // this method does not attach it to the document.
            TagElem tag = (TagElem) mDocEditor.getDocument().createTagElement(3, null, td.getName());

            EditorPane pane = getEditorPane();
            // Returns false when no pane has focus.
            if (pane != null && pane.canEditTag(tag)) {
                return true;
            }
        }

        return false;
    }

    private class NewTagAction extends AbstractAction {

        private TagPath mActionTagPath;

        public NewTagAction(TagPath tagPath) {
            this(tagPath, true);
        }

        /**
         * With isMenu, the action uses the menu label key and adds the tag's icon; otherwise it
         * gets a plain label. Both labels include the tag's display name.
         */
        public NewTagAction(TagPath tagPath, boolean isMenu) {

            mActionTagPath = tagPath;

            TagDefinition td = getTagDefinition(tagPath);

            String labelKey;
            if (isMenu) {
                labelKey = "action.newtag.menu"; //NON-NLS

                TagLibrary tagLib = getTagLib();
                Image image = TagEditUtil.getTagImage(mDocEditor.getDocument(), tagLib, tagLib.getTagDefinition(td.getName()));
                putValue(SMALL_ICON, new ImageIcon(image));
            }
            else {
                labelKey = "action.newtag"; //NON-NLS
            }

            putValue(NAME, CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), labelKey, td.getDisplayName()));
        }

        public String getName() {
            return (String) getValue(NAME);
        }

        /**
         * Loads the definition's element class and returns the tag of that class covering the
         * current selection range. Returns null when the definition has no element class or the
         * class cannot be loaded; the load failure is logged.
         */
        private TagElem getSelectedTag(TagDefinition td) {
            String className = td.getElementClassName();
            if (className == null) {
                return null;
            }

            Class tagClass = null;
            try {
                tagClass = PluginAwareClassFinder.getClass(className, td.getElementClassNamePluginID());
            }
            catch (Exception ex) {
                LogMgr.getUnhandledExceptionLogger().error("NewTagAction.getSelectedTag", ex);
                return null;
            }

            return DocEditorUtil.getRangeTag(mDocEditor.getDocument(), getEditorPane().getSelectionRange(), tagClass);
        }

        /**
         * Prefers a parent-type tag around the selection and otherwise falls back to
         * XmlDocumentUtil.ensureTagPath on the parent path string. The path must have a parent,
         * because the assertion only runs when assertions are enabled.
         */
        private TagElem getTagParent() {

            TagPath parentPath = mActionTagPath.getParentPath();
            assert(parentPath != null);

            String parentTagName = parentPath.getTagName();

            TagElem parent = getSelectedTag(getTagLib().getTagDefinition(parentTagName));
            if (parent == null) {
                parent = XmlDocumentUtil.ensureTagPath(getEditorPane().getDocument(), parentPath.getPathStr());
            }

            return parent;
        }

        public void actionPerformed(ActionEvent e) {

            // A selected tag of the same type becomes the reference tag passed to the inserter;
            // with no such selection the reference is null. The new tag is selected only if insert
            // returns one.
            TagDefinition td = getTagDefinition(mActionTagPath);

            TagElem refTag = getSelectedTag(td);

            XmlTagInserter inserter = new XmlTagInserter(td.getName(), getTagParent(), refTag);
            TagElem tag = inserter.insert();
            if (tag != null) {
                getEditorPane().setSelectionRange(new Range(tag.getModelOffset(), tag.getModelLength()));
            }
        }
    }

    private class DeleteTagAction extends AbstractAction {

        public DeleteTagAction() {

            super(CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "action.delete"));

            // The icon is loaded through the swing resources base class, not this package's
            // resources.
            Image image = ImageCache.getImage(null, "deleteSmall.gif", com.m7.swing.resources.ResourceKeys.baseClass());
            putValue(SMALL_ICON, new ImageIcon(image));
        }

        public void actionPerformed(ActionEvent e) {

            EditorPane pane = getEditorPane();
            TagElem tag = DocEditorUtil.getRangeTag(mDocEditor.getDocument(), pane.getSelectionRange());
            if (tag == null) {
                return;
            }

            // A tag without a parent is left in place and nothing changes.
            DocumentElement parent = tag.getParent();
            if (parent == null) {
                return;
            }

            // The next selection is the next sibling tag, otherwise the previous one, otherwise
            // the parent if it is a tag. It is chosen before removeChild, so the neighbours are
            // looked up while the tag is still in the tree.
            TagElem selTag = null;

            selTag = ElementUtil.getNextSiblingTag(tag);
            if (selTag == null) {
                selTag = ElementUtil.getPrevSiblingTag(tag);
                if (selTag == null && (parent instanceof TagElem)) {
                    selTag = (TagElem) parent;
                }
            }

            parent.removeChild(tag);

            // If no tag qualifies, the selection range is not updated.
            if (selTag != null) {
                pane.setSelectionRange(new Range(selTag.getModelOffset(), selTag.getModelLength()));
            }
        }
    }
}
