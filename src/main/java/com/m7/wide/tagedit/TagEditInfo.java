package com.m7.wide.tagedit;

import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.tagedit.internal.TagEditInfoReader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * TagEditInfo is The dialog definition for a single W2K Tag
 * 
 */

public class TagEditInfo {

    /**
     * DialogInfo represents the panel display for a W2K Tag
     * 
     *  
     */
    public static class DialogInfo {

        /**
         * Get a list FieldGroups for display in the panel
         */
        public List getFieldGroups() {
            // Returns the stored list as is, so this is null until a list is set, unlike
            // FieldGroup.getFields, which never returns null.
            return mFieldGroups;
        }

        /**
         * Set a list FieldGroups for display in the panel
         */
        public void setFieldGroups(List fieldGroups) {
            // Stores the caller's list without copying, so later changes to that list show up
            // here.
            mFieldGroups = fieldGroups;
        }

        /**
         * Set FieldGroup as a single group item for display in the panel
         */
        public void setFieldGroup(FieldGroup fieldGroup) {
            // Replaces any earlier list with a new one-element list holding this group.
            mFieldGroups = new ArrayList(1);
            mFieldGroups.add(fieldGroup);
        }

        private List mFieldGroups;
    }

    /**
     * FieldGroup represents the component of DialogInfo which displays grouped
     * properties of a W2K Tag
     *  
     */
    public static class FieldGroup {

        /**
         * Get the title of a field group
         */
        public String getTitle() {
            return mTitle;
        }

        /**
         * Set the title of a field group
         */
        public void setTitle(String title) {
            mTitle = title;
        }

        /**
         * Get name of a field group
         */
        public String getName() {
            return mName;
        }

        /**
         * Set the name of a field group
         */
        public void setName(String name) {
            mName = name;
        }

        /**
         * Get if border is on or off
         */
        public boolean isBorderless() {
            return mIsBorderles;
        }

        /**
         * Set the border off or on
         */
        public void setBorderless(boolean borderless) {
            mIsBorderles = borderless;
        }

        /**
         * Get components as Radio Buttons
         */
        public boolean isRadioGroup() {
            return mIsRadioGroup;
        }

        /**
         * Set components as Radio Buttons
         */
        public void setRadioGroup(boolean one) {
            mIsRadioGroup = one;
        }

        /**
         * Get individual attributes to be displayed
         */
        public List getFields() {
            // Never null: an unset list reads as the immutable empty list, so callers can iterate
            // without a null check but must not add to the result.
            return mFields != null ? mFields : Collections.EMPTY_LIST;
        }

        /**
         * Set individual attributes to be displayed
         */
        public void setFields(List fields) {
            mFields = fields;
        }

        /**
         * Get component will display in custom designated
         * 
         * @see com.m7.wide.tagedit.TagEditInfo.FieldGroup#setCustom
         */
        public boolean isCustom() {
            return mIsCustom;
        }

        /**
         * True will set component to be custom
         */
        public void setCustom(boolean b) {
            mIsCustom = b;
        }

        private String mTitle;
        private boolean mIsBorderles;
        private boolean mIsRadioGroup;
        private String mName;
        private List mFields;
        private boolean mIsCustom;

    }

    /**
     * Field is an individual W2K Tag attribute for modification/insertion
     */
    public static class Field {

        // Field Rendering Types
        public static final String TEXT_FIELD_RENDERING = "textfield";
        public static final String TEXT_AREA_RENDERING = "textarea";
        public static final String BIG_TEXT_AREA_RENDERING = "big-textarea";
        public static final String COMBO_BOX_RENDERING = "combobox";
        public static final String READ_ONLY_TEXT_FIELD_RENDERING = "readonly-textfield";
        // Set if there is no field rendering type
        public static final String NONE_RENDERING = "none";

        /**
         * Return name of field
         */
        public String getName() {
            return mName;
        }

        /**
         * True if field is custom
         */
        public boolean isCustom() {
            return mIsCustom;
        }

        /**
         * Get display name of field
         */
        public String getDisplayName() {
            return mDisplayName;
        }

        /**
         * Set display name of field
         */
        public void setDisplayName(String name) {
            mDisplayName = name;
        }

        /**
         * Get name of field editor class
         */
        public String getEditorClassName() {
            return mEditorClassName;
        }

        /**
         * Set name of field editor class
         */
        public void setEditorClassName(String c) {
            mEditorClassName = c;
        }

        /**
         * Get initial value of field
         */
        public String getInitialValue() {
            return mInitialValue;
        }

        /**
         * Set initial value of field
         */
        public void setInitialValue(String value) {
            mInitialValue = value;
        }

        /**
         * Get default value of field
         */
        public String getDefaultValue() {
            return mDefaultValue;
        }

        /**
         * Set the default value of field
         */
        public void setDefaultValue(String value) {
            mDefaultValue = value;
        }

        /**
         * Get custom type of field
         */
        public String getCustomType() {
            return mCustomType;
        }

        /**
         * Set custom type; only valid for a custom field
         */
        public void setCustomType(String type) {
            // Precondition: the field was built with isCustom true. The assert only runs with
            // assertions enabled; otherwise the type is stored on any field.
            assert mIsCustom;
            mCustomType = type;
        }

        /**
         * Return bind information of the field
         */
        public BindInfo getBindInfo() {
            return mBindInfo;
        }

        /**
         * Set binding information of the field
         */
        public void setBindInfo(BindInfo bi) {
            mBindInfo = bi;
        }

        /**
         * Get rendering type of field
         */
        public String getRenderingType() {
            return mRenderingType;
        }

        /**
         * Set rendering type of field
         */
        public void setRenderingType(String renderingType) {
            mRenderingType = renderingType;
        }

        /**
         * True if field has a radio button
         */
        public boolean hasRadio() {
            return mHasRadio;
        }

        /**
         * Allow field to have a radio button
         */
        public void setRadio(boolean r) {
            mHasRadio = r;
        }

        /**
         * Name and custom flag are final and fixed here; every other property stays null or false
         * until its setter runs.
         */
        public Field(String name, boolean isCustom) {
            mName = name;
            mIsCustom = isCustom;
        }

        public void setEditorClassPlugin(String pluginID) {
            mEditorClassPlugin = pluginID;
        }

        public String getEditorClassPlugin() {
            return mEditorClassPlugin;
        }

        private final String mName;
        private String mDisplayName;
        private String mEditorClassName;
        private String mInitialValue;
        private String mDefaultValue;
        private final boolean mIsCustom;
        private String mCustomType;
        private BindInfo mBindInfo;
        private String mRenderingType;
        private boolean mHasRadio;
        private String mEditorClassPlugin; // the plugin ID handler for the
                                           // editor class.
    }

    /**
     * Binding information of a field
     */
    public static class BindInfo {

        private String mTargetKind;
        private String mSourceKind;
        private String mValRefFiler;

        public static final String VAL_REF_SOURCE = "valref";
        public static final String RESOURCE_SOURCE = "resource";
        public static final String ANY_SOURCE = "any";

        public static final String ATTR_TARGET = "attribute";
        public static final String BODY_TARGET = "body";

        public BindInfo(String targetKind) {
            // A binding made with the target alone accepts any source kind.
            this(targetKind, ANY_SOURCE);
        }

        public BindInfo(String targetKind, String sourceKind) {
            // A null target means an attribute binding, so mTargetKind is never null and
            // isAttrBinding/isBodyBinding cannot throw.
            if (targetKind == null) {
                targetKind = ATTR_TARGET;
            }
            // Checked only with assertions enabled; with them off, an unknown kind is stored and
            // both isAttrBinding and isBodyBinding return false.
            assert targetKind.equals(ATTR_TARGET)
                    || targetKind.equals(BODY_TARGET);

            mTargetKind = targetKind;
            // Unlike setSourceKind, this stores a null source kind as is instead of mapping it to
            // ANY_SOURCE.
            mSourceKind = sourceKind;
        }

        /**
         * Returns the target kind of the binding
         */
        public String getTargetKind() {
            return mTargetKind;
        }

        /**
         * True if the binding targets an attribute
         */
        public boolean isAttrBinding() {
            return mTargetKind.equals(ATTR_TARGET);
        }

        /**
         * True if the binding targets the body
         */
        public boolean isBodyBinding() {
            return mTargetKind.equals(BODY_TARGET);
        }

        /**
         * Returns name of the binding source kind
         */
        public String getSourceKind() {
            return mSourceKind;
        }

        /**
         * Identifies the source kind
         */
        public void setSourceKind(String sourceKind) {
            // Null means any source, so after this call getSourceKind never returns null.
            if (sourceKind == null) {
                sourceKind = ANY_SOURCE;
            }
            // Restricts the kind to the three source constants, but only when assertions are
            // enabled.
            assert sourceKind.equals(VAL_REF_SOURCE)
                    || sourceKind.equals(RESOURCE_SOURCE)
                    || sourceKind.equals(ANY_SOURCE);

            mSourceKind = sourceKind;
        }

        /**
         * Returns value reference filter
         */
        public String getValRefFilter() {
            // Null until setValRefFilter is called.
            return mValRefFiler;
        }

        /**
         * Set value reference filter
         */
        public void setValRefFilter(String valRefFiler) {
            mValRefFiler = valRefFiler;
        }

    }

    /**
     * ContextMenuItem defines the context item menu for a W2K Tag Plugin.
     *  
     */
    public static class ContextMenuItem {

        /**
         *  Sets the ID of the action to perform
         */ 
        public void setActionId(String actionId) {
            // These null checks run only with assertions enabled; with them off, null is stored.
            assert actionId != null;
            mActionId = actionId;
        }

        /**
         * Get ID of action to perform
         */
        public String getActionId() {
            return mActionId;
        }

        /**
         * Set the ID of the sub menu the action belongs to.
         */
        public void setSubMenuId(String menuId) {
            assert menuId != null;
            mSubMenuId = menuId;
        }

        /**
         * Get ID of the sub menu action belongs to.
         */
        public String getSubMenuId() {
            return mSubMenuId;
        }

        /**
         * Set the URL of the actions file
         */
        public void setActionsUrl(URL url) {
            assert url != null;
            mActionsUrl = url;
        }

        /**
         * Get the URL of the actions file
         */
        public URL getActionsUrl() {
            return mActionsUrl;
        }

        private String mActionId;
        private String mSubMenuId;
        private URL mActionsUrl;
    }

    /**
     *  Returns the name of the Editor as implementation of TagEditor
     */
    public String getEditorClassName() {
        return mEditorClassName;
    }

    /**
     * Always set together with the class name by setEditorClassName, and used with it to load the
     * editor class from that plugin.
     */
    public String getEditorClassPluginID() {
        return mEditorClassPluginID;
    }

    /**
     * Sets the name of specific Editor which should implement TagEditor
     */
    public void setEditorClassName(String ecn, String pluginID) {
        // Both values are replaced together, so passing a null pluginID clears one set earlier.
        mEditorClassName = ecn;
        mEditorClassPluginID = pluginID;
    }

    public void setEditorParams(Map params) {
        mEditorParams = params;
    }

    /**
     * Null when no map was set or the name is absent. Any value that is not a String throws
     * ClassCastException here.
     */
    public String getEditorParamValue(String paramName) {
        if (mEditorParams == null)
            return null;
        else
            return (String) mEditorParams.get(paramName);
    }

    /**
     * Returns the id to be passed to the Help system
     */
    public String getHelpId() {
        return mHelpId;
    }

    /*
     *  Sets the id to be passed to the Help system
     */
    public void setHelpId(String helpId) {
        mHelpId = helpId;
    }

    /**
     * Returns Dialog settings to be used for new tag insertion
     */
    public DialogInfo getInsertDialogInfo() {
        return mInsertDialogInfo;
    }

    /**
     * Sets Dialog setting to be used for new tag insertion
     */
    public void setInsertDialogInfo(DialogInfo di) {
        mInsertDialogInfo = di;
    }

    /**
     * Returns Dialog settings to be used for modifying the existing tag
     */
    public DialogInfo getModifyDialogInfo() {
        return mModifyDialoginfo;
    }

    /**
     * Sets Dialog settings to be used for modifying the existing tag
     */
    public void setModifyDialogInfo(DialogInfo di) {
        mModifyDialoginfo = di;
    }

    /**
     *  Returns the items on the context menu, if any
     */
    public List getContextMenuItems() {
        // Never null: no items reads as the immutable empty list, so the result must not be
        // modified.
        return mContextMenuItems == null ? Collections.EMPTY_LIST : 
            mContextMenuItems;
    }

    /**
     * Sets the items on the context menu, if any
     */
    public void setContextMenuItems(List contextMenuItems) {
        mContextMenuItems = contextMenuItems;
    }

    /**
     * Returns the filter for new tag items on the context menu.
     */
    public List getContextMenuNewTagFilter() {
        // May be null, unlike getContextMenuItems.
        return mContextMenuNewTagFilter;
    }

    /**
     * Sets the filter for new tag items on the context menu.
     */
    public void setContextMenuNewTagFilter(List filter) {
        mContextMenuNewTagFilter = filter;
    }

    /**
     * Returns true to allow tag wrapping when inserting a tag range.
     */
    public boolean supportsWrapInsert() {
        return mSupportsWrapInsert;
    }

    /**
     * Sets true to allow tag wrapping when inserting a tag range.
     */
    public void setSupportsWrapInsert(boolean supportsWrapInsert) {
        mSupportsWrapInsert = supportsWrapInsert;
    }

    /**
     * Reads the TagEditInfo from the given URL; returns null on a
     * configuration error.
     */
    public static TagEditInfo getTagEditInfo(URL tagEditInfoUrl) {
        // A new reader parses the URL on every call; no result is cached.
        try {
            return new TagEditInfoReader(tagEditInfoUrl).getTagEditInfo();
        }
        catch (ConfigException ex) {
            // Only ConfigException is turned into a logged null; callers must handle null, and any
            // other exception from the reader propagates.
            LogMgr.getUnhandledExceptionLogger().error(
                "getTagEditInfo exception: ", ex);
            return null;
        }
    }

    private DialogInfo mInsertDialogInfo;
    private DialogInfo mModifyDialoginfo;
    private String mEditorClassName;
    private String mEditorClassPluginID;
    private Map mEditorParams;
    private String mHelpId;
    private List mContextMenuItems;
    private List mContextMenuNewTagFilter;
    private boolean mSupportsWrapInsert;
}
