/*
 * Builds a vertically stacked Swing panel of attribute-editor groups for one tag element, driven
 * by the dialog info's field groups, plus an optional actions pane underneath. Construction runs
 * initPanels, which creates standard group panels or asks the tag editor for custom ones, wires
 * every attribute editor to this panel as listener, aligns label widths across groups and then
 * adds actions. The group-panel list and attribute-editor list are rebuilt together by initPanels
 * and shared by the radio, lookup, commit and action-collection methods. Value changes and focus
 * events from the editors are passed on to the DefaultTagEditor.
 */
package com.m7.wide.jstudio.tags;

import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.BindingUtil;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.NestedTagAttrUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorListener;
import com.m7.wide.tagedit.TagEditInfo;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;

class TagPanel extends JPanel
        implements Scrollable, AttrEditorListener {

    // instance variables --------------------------------------------------

    private final DefaultTagEditor mTagEditor;
    private final TagEditInfo.DialogInfo mDlgInfo;
    /**
     * Every group panel created, including ones not added as children because shouldShow returned
     * false; packing and radio lookups go through all of them.
     */
    private List mGroupPanels;
    private boolean mIsModal;
    private boolean mIsFormEditing;
    /**
     * Editors from all groups in creation order; okActionPerformed commits them in this order and
     * getAttrEditor returns the first name match from it.
     */
    private List mAttrEditors;
    /**
     * Stays null in modal mode or when no actions exist, so reconstructPanels and editedTagChanged
     * must check it before use.
     */
    private TagActionsController mActionsController;

    // construct TagPanel
    // @param isFormEditing true if editor is forms style
    public TagPanel(DefaultTagEditor tagEditor, TagEditInfo.DialogInfo dlgInfo,
                    boolean isModal, boolean isFormEditing) {
        mTagEditor = tagEditor;
        mDlgInfo = dlgInfo;
        mIsModal = isModal;
        mIsFormEditing = isFormEditing;

        // Each group panel and the actions pane stack top to bottom in the order they are added.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // initPanels reads mDlgInfo and both mode flags, so it must run after they are assigned.
        initPanels();
    }

    public TagEditInfo.DialogInfo getTagEditDialogInfo() {
        return mDlgInfo;
    }

    private void initPanels() {
        // Fresh lists on every call let reconstructPanels rebuild from scratch instead of
        // appending to the previous editors.
        mGroupPanels = new ArrayList();
        mAttrEditors = new ArrayList();

        List fieldGroups = mDlgInfo.getFieldGroups();
        int count = fieldGroups.size();
        for (int i = 0; i < count; i++) {
            TagEditInfo.FieldGroup fieldGroup = (TagEditInfo.FieldGroup)fieldGroups.get(i);
            addFieldGroupPanel(fieldGroup);
        }
        // Packing must follow all group creation because the shared label width is the maximum
        // over every group.
        packFieldGroupPanels();

        // Added after the groups so the collected actions include those of the attribute editors
        // just created, and the pane sits below them.
        addActionsPanel();

        if (mIsFormEditing) {
            FormUIManager manager = WideEnv.getEnv().getFormUIManager();
            manager.adapt(this);
        }
    }

    private void addFieldGroupPanel(TagEditInfo.FieldGroup fieldGroup) {
        // does editor want this panel?
        if (!fieldGroup.isCustom()) {
            String groupName = fieldGroup.getName();
            // A group with a null name can never be filtered out.
            if (groupName != null && mTagEditor.filterOutAttrPanel(groupName)) {
                return;
            }

            // get title - default to the tag properties message
            TagDefinition td = mTagEditor.getElement().getTagDefinition();
            String title = null;
            Image image = null;
            String helpId = null;
            if (!fieldGroup.isBorderless()) {
                title = fieldGroup.getTitle();
                // Without a group title, a localized message formatted with the tag's display name
                // is used.
                if (title == null) {
                    title = NitroxResourceUtil.getInstance().getMessage(
                            ResourceKeys.baseName(), "tagPropTitle",
                            td.getDisplayName());
                }

                // only primary AttrEditorGroupPanel has helpId
                if (mGroupPanels.isEmpty() && !mIsModal) {
                    // mGroupPanels is empty only before any panel, standard or custom, has been
                    // added, so just the first panel added gets a help id, and none in modal mode;
                    // borderless groups get neither title nor help id.
                    helpId = ElementUtil.getTagHelpId(mTagEditor.getElement());
                }
            }

            // create panel
            AttrEditorGroupPanel groupPanel = new AttrEditorGroupPanel(
                    title, image, false, fieldGroup.isRadioGroup(),
                    mIsFormEditing, mIsModal, helpId);

            // Editors are placed in the panel first so the wiring pass below can read them back
            // from it.
            addAttrEditorsToPanel(fieldGroup, groupPanel);

            // Standard groups pass false, so their editors' values are not initialized here;
            // custom panels pass true.
            addFieldGroupPanel(groupPanel, false);
        } else {
            AttrEditorGroupPanel[] groupPanels =
                    mTagEditor.createCustomAttrPanels(fieldGroup.getName());
            for (int i = 0; i < groupPanels.length; i++) {
                addFieldGroupPanel(groupPanels[i], true);
            }
        }
    }

    private void addFieldGroupPanel(AttrEditorGroupPanel groupPanel,
            boolean initValues) {
        // add panel to tag panel
        // assign listener
        List attrEditors = groupPanel.getAttrEditors();
        int count = attrEditors.size();
        for (int i = 0; i < count; i++) {
            AttrEditor attrEditor = (AttrEditor)attrEditors.get(i);
            attrEditor.setTagEditor(mTagEditor);
            attrEditor.setModalEditing(mIsModal);
            attrEditor.setFormEditing(mIsFormEditing);
            attrEditor.addAttrEditorListener(this);
            // Only editors still without a value are initialized; custom editors get null because
            // they have no attribute on the element, others get the element's current value for
            // their attribute.
            if (initValues && attrEditor.getValue() == null) {
                AttributeValue initialValue = null;
                if (!attrEditor.isCustom()) {
                    initialValue = NestedTagAttrUtil.getAttributeValue(
                            (TagElem)attrEditor.getElement(),
                            attrEditor.getAttribute().getName());
                }
                attrEditor.initValue(initialValue);
            }
            mAttrEditors.add(attrEditor);
        }
        // A hidden panel is not a child component but stays in mGroupPanels, so it is still packed
        // and searched for radio editors.
        if (groupPanel.shouldShow())
            add(groupPanel);
        mGroupPanels.add(groupPanel);
    }

    private void packFieldGroupPanels() {
        // pack all AttrEditorGroupPanels to make labels line up
        int count = mGroupPanels.size();
        if (count == 0)
            return;

        if (count == 1) {
            AttrEditorGroupPanel panel =
                    (AttrEditorGroupPanel)mGroupPanels.get(0);
            // With one panel there is no other group to align with, so 0 is passed instead of a
            // measured width.
            panel.pack(0);
            return;
        }

        // get max width of all labels in all panels
        int minLabelWidth = 0;
        for (int i = 0; i < count; i++) {
            AttrEditorGroupPanel panel =
                    (AttrEditorGroupPanel)mGroupPanels.get(i);
            List labels = panel.getLabels();
            int countLabels = labels.size();
            for (int j = 0; j < countLabels; j++) {
                int mw = ((JComponent)labels.get(j)).getPreferredSize().width;
                if (mw > minLabelWidth) {
                    minLabelWidth = mw;
                }
            }
        }

        // pack all panels
        for (int i = 0; i < count; i++) {
            AttrEditorGroupPanel panel =
                    (AttrEditorGroupPanel)mGroupPanels.get(i);
            panel.pack(minLabelWidth);
        }
    }

    private void addAttrEditorsToPanel(TagEditInfo.FieldGroup fieldGroup,
            AttrEditorGroupPanel groupPanel) {
        // Assumes the edited element is a TagElem.
        TagElem tag  = (TagElem)mTagEditor.getElement();

        List fields = fieldGroup.getFields();
        int count = fields.size();
        for (int i = 0; i < count; i++) {
            TagAttribute ta = null;
            TagEditInfo.Field field = (TagEditInfo.Field)fields.get(i);

            // get name
            String fieldName = field.getName();

            // get display name (hardcoded or from xml definition)
            String labelStr = field.getDisplayName();
            // Filtered fields are dropped before any attribute lookup or editor creation.
            if (mTagEditor.filterOutField(fieldName)) {
                continue;
            }
            if (!field.isCustom()) {
                // A standard field whose attribute is not found on the tag is skipped, so it gets
                // no editor and no label.
                ta = NestedTagAttrUtil.getTagAttribute(tag, fieldName);
                if (ta == null) {
                    continue;
                }
                if (labelStr == null) {
                   labelStr = ta.getDisplayName();
                }
            }
            // A colon is appended unless the field renders as "none"; a null label stays null.
            if (labelStr != null && !"none".equals(field.getRenderingType())) {
                labelStr += ":";
            }
            // wrap attribute within an attribute editor
            AttrEditor attrEditor = createAttrEditor(field, ta);

            groupPanel.addAttrEditor(attrEditor, labelStr, field.hasRadio());
        }
    }

    private void addActionsPanel() {
        // Cleared first so a rebuild that ends up with no actions does not keep the previous
        // controller.
        mActionsController = null;

        // if modal, then don't use actions
        if (mIsModal)
            return;

        List actions = getTagActions();
        if (actions.isEmpty())
            return;
        mActionsController = new TagActionsController(actions, this,
                mIsFormEditing);
        JComponent actionsPane = mActionsController.getActionsPane();
        if (mIsFormEditing) {
            WideEnv.getEnv().getFormUIManager().adapt(actionsPane);
        }
        add(actionsPane);
    }

    private List getTagActions() {
        // Tag editor actions come first, then each attribute editor's in order; a new list is
        // built on every call.
        List actions = new ArrayList();
        actions.addAll(mTagEditor.getActions());
        List editors = getAttrEditors();
        int n = editors.size();
        for (int i = 0; i < n; i++) {
           AttrEditor attrEditor = (AttrEditor)editors.get(i);
           actions.addAll(attrEditor.getActions());
        }
        return actions;
    }

    public void selectRadioEditor(AttrEditor editor) {
        int count = mGroupPanels.size();
        for (int i = 0; i < count; i++) {
            AttrEditorGroupPanel panel =
                    (AttrEditorGroupPanel)mGroupPanels.get(i);
            // Stops at the first panel that reports it handled the editor.
            if (panel.selectRadioEditor(editor))
                break;
        }
    }

    public AttrEditor getSelectedRadioEditor() {
        int count = mGroupPanels.size();
        for (int i = 0; i < count; i++) {
            AttrEditorGroupPanel panel =
                    (AttrEditorGroupPanel)mGroupPanels.get(i);
            // Returns the first non-null selection, searching panels in creation order.
            AttrEditor editor = panel.getSelectedRadioEditor();
            if (editor != null)
                return editor;
        }
        return null;
    }

    public boolean isInRadioGroup(AttrEditor attrEditor) {
        int count = mGroupPanels.size();
        for (int i = 0; i < count; i++) {
            AttrEditorGroupPanel panel =
                    (AttrEditorGroupPanel)mGroupPanels.get(i);
            if (panel.isInRadioGroup(attrEditor))
                return true;
        }
        return false;
    }

    // get an instance of a field editor
    private AttrEditor createAttrEditor(TagEditInfo.Field field, TagAttribute ta) {
        boolean isCustom = field.isCustom();
        String attrName = field.getName();
        DocumentElement elem = mTagEditor.getElement();
        String editorClass = field.getEditorClassName();
        String editorClassPlugin = field.getEditorClassPlugin();
        // get the field editor instance
        if (isCustom) {
            // A custom field has no definition attribute, so a new TagAttribute is built from the
            // field's name, custom type and editor class.
            ta = new TagAttribute(attrName);
            ta.setValueType(field.getCustomType());
            ta.setEditorClassName(editorClass, editorClassPlugin);
        } else {
            assert ta != null;
            if (editorClass != null) {
                // The override is applied to a clone so the TagAttribute returned by the lookup
                // keeps its own editor class.
                ta = (TagAttribute)ta.clone();
                ta.setEditorClassName(editorClass, editorClassPlugin);
            }
        }
        AttrEditor editor = mTagEditor.createFieldEditor(ta);
        // set options
        editor.setTagEditor(mTagEditor);
        // Marking the editor custom is what later makes addFieldGroupPanel initialize it with null
        // instead of reading an attribute value.
        editor.setCustom(isCustom);
        editor.setModalEditing(mIsModal);
        editor.setFormEditing(mIsFormEditing);
        
        // apply any view options from editor xml overlay
        editor.setRenderingType(field.getRenderingType());
        // assign BindInfo for both tags & attrs
        if (BindingUtil.canBind(elem.getDocument()))
            editor.setBindInfo(field.getBindInfo());
        // The field's default is used only when the editor has none of its own.
        if (editor.getDefaultValue() == null) {
            editor.setDefaultValue(field.getDefaultValue());
        }
        return editor;
    }

    // commit pending values of all attribute editors
    public void okActionPerformed() {
        Iterator iter = mAttrEditors.iterator();
        while (iter.hasNext()) {
            AttrEditor editor = (AttrEditor)iter.next();
            // Each editor decides in checkCommit whether it has a pending value to write.
            editor.checkCommit();
        }
    }

    public List getAttrEditors() {
        // Returns the live list, which initPanels replaces on every rebuild.
        return mAttrEditors;
    }

    public AttrEditor getAttrEditor(String fieldName) {
        int count = mAttrEditors.size();
        for (int i = 0; i < count; i++) {
            AttrEditor editor = (AttrEditor)mAttrEditors.get(i);
            // Case-insensitive; custom editors match on their field name because their attribute
            // is created with it.
            if (editor.getAttribute().getName().equalsIgnoreCase(fieldName))
                return editor;
        }
        return null;
    }

    public void reconstructPanels() {
        int count = mGroupPanels.size();
        for (int i = 0; i < count; i++) {
            AttrEditorGroupPanel panel =
                    (AttrEditorGroupPanel)mGroupPanels.get(i);
            // Every group panel is removed, shown or not, before initPanels creates and adds new
            // ones.
            remove(panel);
        }
        if (mActionsController != null) {
            // The old actions pane is removed too, since initPanels adds a fresh one at the
            // bottom.
            remove(mActionsController.getActionsPane());
            mActionsController = null;
        }

        initPanels();
        // The parent is invalidated and revalidated so the new children are laid out; this
        // requires the panel to already be inside a container.
        Container parent = getParent();
        parent.invalidate();
        parent.validate();
    }

    // update to keep actions that are valid
    protected void editedTagChanged() {
        if (mActionsController != null) {
            // Recomputed from the tag editor and the current attribute editors, then handed to the
            // existing controller instead of rebuilding the pane.
            mActionsController.setActions(getTagActions());
        }
    }

    // sent to TagEditor when the value in a field editor is changed
    public void attrChanged(ChangeEvent e) {
        // The event source is expected to be the AttrEditor that raised it.
        AttrEditor attrEditor = (AttrEditor)e.getSource();
        mTagEditor.fieldChanged(attrEditor);
    }

    // forward focus gained to the tag editor
    public void attrFocusGained(AttrEditor editor) {
        mTagEditor.attrEditorFocusGained(editor);
    }

    ///////////////////////////////////////////////////////////////////////
    // implement Scrollable - ensures that the editor stays the width of the
    // viewport - only the height of the panels can cause scrolling
    ///////////////////////////////////////////////////////////////////////

    public Dimension getPreferredScrollableViewportSize() {
        return null;
    }
    /**
     * Both increments are a fixed 16 pixels whatever the orientation or direction.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation,
            int direction) {
        //height of a component
        return 16;     
    }
    /**
     * Block scrolling therefore moves the same 16 pixels as a unit step rather than a visible
     * page.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation,
            int direction) {
        //height of a component
        return 16;     
    }
    public boolean getScrollableTracksViewportWidth() {
        return true;  //never scroll in the horizontal direction
    }
    public boolean getScrollableTracksViewportHeight() {
        return false; //force scroll in vertical direction when appropriate
    }
} // end TagPanel
