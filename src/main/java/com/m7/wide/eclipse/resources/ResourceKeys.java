/*
 * Holds the string keys used to look up the plugin's localized messages, plus helpers that name
 * the resource bundles those keys live in. baseName builds the main bundle name once and caches it
 * in a static field, while facetBaseName rebuilds a second bundle name on every call. Both names
 * start from what ObjectUtil.getPackageName returns for this class's qualified name. baseClass
 * returns ResourceKeys itself, the class both names are derived from.
 */
package com.m7.wide.eclipse.resources;

import com.m7.util.ObjectUtil;

/**
 * Description: ResourceKeys for all resources or message catalogs in the
 * plugin.
 */
public class ResourceKeys {

    /**
     * Key for informing the user that the file in the IDE has changed.
     */
    public static final String ASK_RELOAD = "fileChanged.reolad";

    /**
     * Title for the dialog to reload the updated file.
     */
    public static final String FILE_CHANGED = "fileChanged.title";

    /**
     * Key for asking restoring the deleted file.
     */
    public static final String ASK_RESTORE = "fileDeleted.restore";

    /**
     * Title of dialog to ask the user to confirm a restore, when file has been
     * deleted.
     */
    public static final String FILE_DELETED = "fileDeleted.title";
    /**
     * Error-message key in the same fileDeleted group as ASK_RESTORE and FILE_DELETED.
     */
    public static final String FILE_DELETED_ERROR = "fileDeleted.error";

    /**
     * Show all files.
     */
    public static final String SHOW_ALL_FILES = "fileChooser.showAll";

    /**
     * The new-folder dialog's text key; its title key, NEWFOLDER_TITLE, appears further down with
     * the same NewFolder prefix.
     */
    public static final String NEWFOLDER_TEXT = "NewFolder.text";

    /**
     * Keys for the new web application project wizard and its type choice, written without a
     * dotted group prefix.
     */
    public static final String NEW_WEB_APP_PROJECT = "newWebAppProjectText";

    public static final String NEW_WEB_APP_PROJECT_DESC = "newWebAppProjectDesc";

    public static final String WEB_APP = "webAppText";

    public static final String WEB_APP_CHOOSE_TYPE = "chooseWebAppTypeText";

    public static final String NEWFOLDER_TITLE = "NewFolder.title";

    /**
     * Keys for the web application properties page: its description, the folder list named by
     * WEB_APP_PROP_EX_FOLDERS, the add, edit and remove buttons and their folder prompts.
     */
    public static final String WEB_APP_ROOT_LABEL = "selectWebAppRoot";
    public static final String WEB_APP_PROPERTIES = "webAppProperties";
    public static final String WEB_APP_PROPERTIES_DESC = "webAppPropertiesDesc";
    public static final String WEB_APP_PROP_EX_FOLDERS = "webAppPropExFolders";
    public static final String WEB_APP_ADD = "webAppAdd";
    public static final String WEB_APP_EDIT = "webAppEdit";
    public static final String WEB_APP_REMOVE = "webAppRemove";
    public static final String WEB_APP_ADD_FOLDERS = "webAppAddFolders";
    public static final String WEB_APP_EDIT_FOLDERS = "webAppEditFolders";
    public static final String WEB_APP_CHOOSE_FOLDERS = "webAppChooseFolders";

    /**
     * Keys for chooser dialog titles, save progress messages, property category text and new-class
     * superclass errors; each value is the literal lookup key in the message catalog.
     */
    public static final String FILE_CHOOSER_TITLE = "fileChooser.title";
    public static final String FILE_CHOOSER_LABEL = "fileChooser.label";
    public static final String TYPE_CHOOSER_TITLE = "typeChooser.title";
    public static final String COLOR_CHOOSER_TITLE = "colorChooser.title";
    public static final String PROGRESS_SAVE_LABEL = "progress.save";
    public static final String PROGRESS_SAVEAS_RESOURCE_DELETED = "progress.saveas.resource.deleted";
    public static final String PROGRESS_SAVEAS_PROBLEMS = "progress.saveas.problems";
    public static final String PROGRESS_SAVEAS_COULDNOT = "progress.saveas.couldnot";
    public static final String PROPERTIES_CATEGORIES_TEXT = "properties.categories.text";
    public static final String PROPERTIES_CATEGORIES_TOOLTIP = "properties.categories.tooltip";
    public static final String NEWCLASS_SUPPERCLASS_ERROR = "newclass.superclass.error";
    public static final String NEWCLASS_NOSUPPERCLASS_ERROR = "newclass.nosuperclass.error";

    public static final String SHOW_USED_VARS_ONLY_MENU_ITEM = "vars.showUsedVarsOnlyMenuItem";
    public static final String SHOW_USED_VARS_ONLY_TOOL_TIP = "vars.showUsedVarsOnlyToolTip";

    /**
     * These three keys are the label, tooltip and description suffixes under the
     * MleAssistProposal. prefix, which is the prefix EclipseTextEditorActionContributor gives its
     * RetargetTextEditorAction; that action reads these suffixes from its bundle.
     */
    public static final String EDITOR_ASSIST_PROPOSAL_LABEL = "MleAssistProposal.label";
    public static final String EDITOR_ASSIST_PROPOSAL_TOOLTIP = "MleAssistProposal.tooltip";
    public static final String EDITOR_ASSIST_PROPOSAL_DESC = "MleAssistProposal.description";

    public static final String INVALID_PRJ = "invalidProject";
    public static final String INVALID_WEBAPP = "invalidWebApp";

    public static final String ERROR_OPENING = "error.openingPage";
    public static final String ERROR = "error";

    public static final String J2EE_CONTAINER_NAME = "J2ee.Runtime";
    public static final String J2EE_PAGE_DESC = "J2eePageLabel";
    public static final String J2EE_PAGE_LABEL = "J2eeTextLabel";

    public static final String INVALID_FILE = "invalidFile";

    public static final String PLUGIN_ERROR = "plugin.error";
    public static final String PLUGIN_WARNING = "plugin.warning";
    public static final String PLUGIN_LAUNCHER_TITLE = "plugin.launcher.title";
    public static final String PLUGIN_LAUNCHER_MESSAGE = "plugin.launcher.message";
    public static final String WELCOME_PROJECT_EXISTS = "welcome.project.exists";
    public static final String IMPORT_WINDOW_TITLE = "import.window.title";
    public static final String IMPORT_TITLE = "import.title";
    public static final String IMPORT_DESCRIPTION = "import.description";
    public static final String IMPORT_PROJECT_ERROR = "import.project.error";
    public static final String DEPENDENCY_TITLE = "app.dependency.title";
    public static final String DEPENDENCY_TOOLTIP = "app.dependency.tooltip";

    public static final String APPXRAY_CANCELED = "appxray.canceled";
    public static final String APPXRAY_DONOTSHOWAGAIN = "appxray.donotshowagain";

    public static final String PROJECT_PROPERTY_FILES = "project.property.files";
    public static final String PROJECT_PROPERTY_REBUILD = "project.property.rebuild";
    public static final String HELP_UNAVAILABLE = "help.unavailable";

    /**
     * Cached result of baseName, null until the first call. Nothing synchronizes it, so concurrent
     * first calls may each compute it, but every call builds the same string.
     */
    private static String mBaseName;

    private static final String RSRC_FILE_NAME = "resources";
    private static final String FACET_RSRC_FILE_NAME = "facet-resources";
    /**
     * Returns the base Name for resource bundle.
     * 
     * @return baseName
     */
    public static String baseName() {
        // Computed on first use; later calls return the cached value without calling ObjectUtil
        // again.
        if (mBaseName == null) {
            mBaseName = ObjectUtil.getPackageName(ResourceKeys.class.getName())
                    + "." + RSRC_FILE_NAME;
        }
        return mBaseName;
    }

    /**
     * Built fresh on each call rather than cached, joining the same package-derived prefix as
     * baseName with the facet-resources file name.
     */
    public static String facetBaseName() {
        return ObjectUtil.getPackageName(ResourceKeys.class.getName()) + "."
                + FACET_RSRC_FILE_NAME;
    }
    /**
     * Returns the base class for resource bundle.
     * 
     * @return base class
     */
    public static Class baseClass() {
        // Returns the class whose qualified name both bundle names are derived from.
        return ResourceKeys.class;
    }
}
