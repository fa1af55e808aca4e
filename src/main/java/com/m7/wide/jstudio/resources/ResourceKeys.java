/*
 * Holds the string keys used in message lookups, plus four base names that are passed with a key
 * to NitroxResourceUtil's getMessage, as the folder mappings panel does with actionsBaseName. Each
 * base-name method builds its name on the first call from this class's package name and a fixed
 * file name, then caches it in a static field. Later calls return the cached string. The constants
 * themselves are plain literals; the string value, not the constant name, is what a lookup uses.
 */
package com.m7.wide.jstudio.resources;

import com.m7.util.ObjectUtil;

public class ResourceKeys {
  /**
   * Keys in this block are single camel-case words, while later ones are dotted paths grouped by
   * prefix such as "propsheet.", "taglib.html.input." or "bind."; a renamed value must match the
   * entry it looks up.
   */
  public static final String IMAGE_CHOOSER_EXTENSIONS = "imageChooserExtensions";
  public static final String BROWSE_LABEL = "browseLabel";
  public static final String BROWSE_SHORT_LABEL = "browseShortLabel";
  public static final String GENERAL_ATTR_GROUP = "propsheet.general";
  public static final String INSERT_TAG_DLG_TITLE = "insertTagDlgTitle";
  public static final String TAG_PROP_TITLE = "tagPropTitle";
  public static final String OK = "ok";
  public static final String CANCEL = "cancel";
  public static final String HELP = "help";
  public static final String ATTRIBUTE_LABEL = "propsheet.attributeHeaderLabel";
  public static final String VALUE_LABEL = "propsheet.valueHeaderLabel";
  public static final String PROPSHEET_TAB_NAME = "propsheet.tabName";
  public static final String EDITOR_TAB_NAME = "propsheet.editorTabName";
  public static final String CHOOSE_FILE = "chooseFile";
  public static final String CHOOSE_TYPE = "chooseType";
  public static final String CHOOSE_STYLE = "chooseStyle";
  public static final String SUBMIT_BUTTON = "taglib.html.input.button.type.submit";
  public static final String RESET_BUTTON = "taglib.html.input.button.type.reset";
  public static final String GENERIC_BUTTON = "taglib.html.input.button.type.generic";
  public static final String BUTTON = "taglib.html.input_button";
  public static final String BIND_VARIABLES = "bind.variables";
  public static final String BIND_RESOURCES = "bind.resources";
  public static final String BIND_RESOURCE_BUNDLES = "bind.resource.bundles";
  public static final String PREFIX_DLG_TITLE = "prefix.dlg.title";
  public static final String PREFIX_DLG_MSG = "prefix.dlg.message";
  public static final String PREFIX_ALREADY_USED_ERROR = "prefix.dlg.error.alreadyUsed";
  public static final String EXTERNAL_READONLY_MSG = "externalReadOnlyMsg";
  public static final String PAGE_SCOPE = "pageScope";
  public static final String REQUEST_SCOPE = "requestScope";
  public static final String SESSION_SCOPE = "sessionScope";
  public static final String APP_SCOPE = "appScope";
  public static final String FIELD_TOOLTIP = "fieldToolTip";
  public static final String VAR_TOOLTIP = "varToolTip";
  public static final String SCRIPT_VAR_TOOLTIP = "scriptVarToolTip";
  public static final String XVAR_TOOLTIP = "xvarToolTip";
  public static final String OPEN_TYPE = "openType";
  public static final String OPEN_XVAR_DEF = "openXVarDef";
  public static final String INSERT_VAL_REF = "insertValRef";
  public static final String INSERT_VAL_REF_DOTS = "insertValRefDots";
  /**
   * The "iterWizard.", "enumWizard.", "iterVarPage." and "fieldsWizard." keys share prefixes, so
   * entries under one prefix sit together in a resource file.
   */
  public static final String ITER_WIZARD_TITLE = "iterWizard.title";
  public static final String ITER_WIZARD_ENUMERABLE_TITLE = "iterWizard.enumerable.title";
  public static final String ITER_WIZARD_ENUMERABLE_DESC = "iterWizard.enumerable.desc";
  public static final String ITER_WIZARD_ENUMERABLE_LABEL = "iterWizard.enumerable.label";
  public static final String ENUM_WIZARD_TITLE = "enumWizard.title";
  public static final String ITER_VAR_PAGE_TITLE = "iterVarPage.title";
  public static final String ITER_VAR_PAGE_DESC = "iterVarPage.desc";
  public static final String FIELDS_WIZARD_TITLE = "fieldsWizard.title";
  public static final String FIELDS_WIZARD_CHOOSE_TITLE = "fieldsWizard.choose.title";
  public static final String FIELDS_WIZARD_CHOOSE_DESC = "fieldsWizard.choose.desc";
  public static final String FIELDS_WIZARD_ORDER_TITLE = "fieldsWizard.order.title";
  public static final String FIELDS_WIZARD_ORDER_DESC = "fieldsWizard.order.desc";
  public static final String SELECT_DESCRIPTION = "select.description";
  public static final String SELECT_OPTIONS = "select.options";
  public static final String SELECT_OPTIONS_DESCRIPTION = "select.options.description";
  public static final String SELECT_OPTIONS_VALUE = "select.options.value";
  public static final String SELECT_OPTIONS_BODY = "select.options.body";
  public static final String SELECT_OPTIONS_SELECTED = "select.options.selected";
  public static final String BIND_DLG_TITLE = "bindDlg.title";
  public static final String BIND_DLG_VAR_TITLE = "bindDlg.var.title";
  public static final String BIND_DLG_RSRC_TITLE = "bindDlg.rsrc.title";
  /**
   * The five "row.table." keys share one prefix.
   */
  public static final String ROW_TABLE_ADD = "row.table.add";
  public static final String ROW_TABLE_EDIT = "row.table.edit";
  public static final String ROW_TABLE_REMOVE = "row.table.remove";
  public static final String ROW_TABLE_UP = "row.table.up";
  public static final String ROW_TABLE_DOWN = "row.table.down";
  /**
   * The constant's name is spelled differently from its value "showArtifactReferrers"; a search
   * for one spelling does not find the other.
   */
  public static final String SHOW_ARTIFACT_REFERREERS = "showArtifactReferrers";
  /**
   * Unlike the keys around it, this value and MENU_IMAGE end in ".gif", as do the three zoom icon
   * values and FILTERS_IMAGE below.
   */
  public static final String LINK_IMAGE = "link_obj.gif";
  public static final String MENU_IMAGE = "view_menu.gif";
  public static final String ZOOM_IN = "zoom.in";
  public static final String ZOOM_OUT = "zoom.out";
  public static final String ZOOM_NORMAL = "zoom.normal";
  public static final String AUTO_ARRANGE = "auto.arrange";
  public static final String ZOOM_IN_ICON = "zoomin.gif";
  public static final String ZOOM_OUT_ICON = "zoomout.gif";
  public static final String ZOOM_NORMAL_ICON = "zoom.gif";
  public static final String DEFAULT_DIAGRAM_TITLE = "defaultDiagramTitle";
  public static final String PRINT_VIEW = "print.view";
  public static final String DEPENDENCY_TITLE = "dependency.title";
  public static final String FILTERS_TITLE = "filters.title";
  public static final String FILTERS_TOOLTIP = "filters.tooltip";
  public static final String FILTERS_IMAGE = "filter.gif";
  public static final String FILTERS_DLG_TITLE = "filter.dlg.title";
  public static final String FILTERS_DLG_DESC = "filter.dlg.desc";
  public static final String FILTERS_ACTION_TITLE = "filter.action.title";
  public static final String FILTERS_DEFAULT = "filter.default";
  public static final String FILTERS_CUSTOM_LABEL = "filter.custom.label";
  /**
   * The three values share the "reftype." prefix.
   */
  public static final String INCLUDE_REFERENCE = "reftype.include";
  public static final String RESOURCE_REFERENCE = "reftype.resource";
  public static final String TAGLIB_REFERENCE = "reftype.taglib";
 
  /**
   * Each field stays null until its matching method is first called, and then holds that method's
   * result.
   */
  private static String mBaseName;
  private static String mActionsBaseName;
  private static String mCssBaseName;
  private static String mConverterBaseName;
  
  /**
   * Each file name is appended after a dot to this class's package name by the method of the
   * matching name.
   */
  private static final String RSRC_FILE_NAME = "resources";
  private static final String ACTIONS_RSRC_FILE_NAME = "action-resources";
  private static final String CSS_RSRC_FILE_NAME = "css-resources";
  private static final String CONVERTER_RSRC_FILE_NAME = "converter-resources";
  
  /**
   * Concatenates ObjectUtil.getPackageName of this class's fully qualified name, a dot and
   * "resources"; if that call yields "com.m7.wide.jstudio.resources", the result is
   * "com.m7.wide.jstudio.resources.resources".
   */
  public static String baseName() {
    if (mBaseName == null) {
      mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName()) +
                  "." + RSRC_FILE_NAME;
    }
    
    return mBaseName;
  }
  
  /**
   * Built the same way with "action-resources"; the folder mappings panel passes it as the first
   * argument of every getMessage call.
   */
  public static String actionsBaseName() {
    if (mActionsBaseName == null) {
      mActionsBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName()) +
                         "." + ACTIONS_RSRC_FILE_NAME;
    }
    
    return mActionsBaseName;
  }
  
  /**
   * Same pattern with "css-resources"; the inputs are fixed, so every call returns an equal
   * string.
   */
  public static String cssBaseName() {
    if (mCssBaseName == null) {
      mCssBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName()) +
                     "." + CSS_RSRC_FILE_NAME;
    }
    
    return mCssBaseName;
  }
  
  /**
   * Same pattern with "converter-resources", cached in mConverterBaseName.
   */
  public static String converterBaseName() {
    if (mConverterBaseName == null) {
      mConverterBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName()) +
                           "." + CONVERTER_RSRC_FILE_NAME;
    }
    
    return mConverterBaseName;
  }
  
  /**
   * Returns this class itself.
   */
  public static Class baseClass() {
    return ResourceKeys.class;
  }
}
