/*
 * Reads action metadata XML from a URL and fills an ActionManager with actions, action state
 * computers, menus and toolbars. readActions parses the document and then runs its passes in a
 * fixed order: actions, state computers, menus, toolbars, and finally a debug menu. Actions must
 * come first because menus and toolbars look actions up by id in the manager. Classes named in the
 * metadata are loaded through the plugin that owns the URL and created by reflection. Failures
 * creating actions abort with ConfigException, while failures creating state computers or menu
 * builders are logged and that entry is skipped.
 */
package com.m7.wide.action;

import com.m7.core.PluginAwareClassFinder;
import com.m7.util.AbstractUrlReader;
import com.m7.util.DebugUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.MetaDataUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ActionReader extends AbstractUrlReader {

	//--------------------------------------------------------------------------
    // Public interface
    //--------------------------------------------------------------------------

	public ActionReader (URL url, ActionManager am) {
		super(url);
		// The reader fills this manager in place, and readActions returns the same instance.
		mActionManager = am;
	}

	/**
	 * An IOException from parsing and every reflection exception from parseActions are wrapped in
	 * ConfigException, so callers handle one exception type.
	 */
	public ActionManager readActions () throws ConfigException {
		Element rootNode;
		try {
			rootNode = XmlUtil.parse(mUrl);
		} catch (IOException ex) {
			throw new ConfigException(ex);
		}
		// The default bundle must be read before any pass, because every name element is resolved
		// against it.
		mDefaultBundle = XmlUtil.getTagText(rootNode, DEFAULT_BUNDLE);

		try {
			parseActions(rootNode);
		} catch (ClassNotFoundException ex) {
			throw new ConfigException(ex);
		} catch (InstantiationException ex) {
			throw new ConfigException(ex);
		} catch (NoSuchMethodException ex) {
			throw new ConfigException(ex);
		} catch (IllegalAccessException ex) {
			throw new ConfigException(ex);
		} catch (InvocationTargetException ex) {
			throw new ConfigException(ex);
		}

		// Menus and toolbars resolve action ids through the manager, so these passes must follow
		// parseActions.
		parseActionStates(rootNode);
		parseMenus(rootNode);
		parseToolBars(rootNode);

		// mDebugActions stays null unless at least one debug action was kept, so production builds
		// get no Debug menu.
		if (mDebugActions != null) {
			addDebugActions();
		}

		return mActionManager;

	}

	//--------------------------------------------------------------------------
	// Private stuff
	//--------------------------------------------------------------------------

	private String mDefaultBundle;

	private ActionManager mActionManager;

	// For collecting debug actions
	private List mDebugActions;

	// Tags within metadata
	private static final String DEFAULT_BUNDLE = "default-bundle";
	private static final String ACTION = "action";
		private static final String DEBUG = "debug";
		private static final String ACTION_CLASS = "action-class";
		private static final String IMAGE_URI = "image-uri";
		private static final String SCOPE = "scope";
	private static final String MENU = "menu";
		private static final String MENU_BUILDER = "menu-builder";
	private static final String ACTION_STATE_COMPUTER = "action-state-computer";
	private static final String TOOLBAR = "toolbar";

	// Tag attributes
	private static final String ID = "id";
	private static final String NAME = "name";

	// Tag-specific tags
	private static final String ACTION_ID = "action-id";

	private void parseActions (Element rootNode ) throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		// getElementsByTagName searches all descendants, so action elements are found at any depth
		// under the root.
		NodeList nodeList = rootNode.getElementsByTagName(ACTION);
		int nodeCount = nodeList.getLength();

		for (int i = 0; i < nodeCount; i++) {
			Element actionElem = (Element)nodeList.item(i);

			// Skip debug actions when doing a production build
			boolean isDebug = XmlUtil.getElemBoolAttrValue(actionElem, DEBUG);
			if (isDebug && !DebugUtil.isDebugBuild()) {
				continue;
			}

			String id = XmlUtil.getElemAttrValue(actionElem, ID);
			assert id != null;

			String className = XmlUtil.getTagText(actionElem, ACTION_CLASS);
			assert className != null;

			// The display name is taken from the name child, using the default bundle and the
			// owner plugin's loader.
			String name = MetaDataUtil.getRsrcText(
				XmlUtil.getFirstNamedElement(actionElem, NAME),
				mDefaultBundle,
				getOwnerPluginLoader()
			);

			String imageUri = XmlUtil.getTagText(actionElem, IMAGE_URI);

			String scope = XmlUtil.getTagText(actionElem, SCOPE);

			// Create the action instance
			WideAction action = createAction(className, id, name);
			// The manager keys actions by id, so a later action with a duplicate id replaces the
			// earlier one.
			mActionManager.addAction(action);

			// Set other attributes
			if (imageUri != null) {
				// A relative image URI is resolved against the metadata file's URL.
				action.setImageUrl(MetaDataUtil.resolveRsrcUri(mUrl, imageUri));
			}
			if (scope != null) {
				action.setScope(scope);
			}

			// Save ID if it's for a debug action
			if (isDebug) {
				// The list is created lazily; null means no debug actions were registered.
				if (mDebugActions == null) {
					mDebugActions = new ArrayList();
				}
				mDebugActions.add(id);
			}
		}
	}

	private void parseActionStates (Element rootNode) {
		NodeList nodeList =
			rootNode.getElementsByTagName(ACTION_STATE_COMPUTER);

		int nodeCount = nodeList.getLength();
		for (int i = 0; i < nodeCount; i++) {
			Element stateElem = (Element)nodeList.item(i);
			// The class name is the element's text, and the class needs a no-argument constructor;
			// any exception is logged so the remaining computers are still created.
			String className = XmlUtil.getTagText(stateElem);

			try {
				String ownerPlugin = WideEnv.getEnv().determinePlugin(mUrl);
				Class cls = PluginAwareClassFinder.getClass(className, ownerPlugin);
				ActionStateComputer asc = (ActionStateComputer)cls.newInstance();
				mActionManager.addActionStateComputer(asc);
			} catch (Exception ex) {
				LogMgr.getUnhandledExceptionLogger().error(
					"Unable to create instance of ActionStateComputer class " + className,
					ex
				);
			}
		}
	}

	private void parseMenus (Element rootNode) {
		// Only menus returned by this shallow lookup are registered directly; nested menu elements
		// are built by the recursion in parseMenu.
		List menuList = XmlUtil.getElementsByTagNameShallow(rootNode, MENU);
		int menuCount = menuList.size();
		if (menuCount == 0) {
			return;
		}

		for (int i = 0; i < menuCount; i++) {
			Element menuElem = (Element)menuList.get(i);
			WideMenu menu = parseMenu(menuElem);
			// addMenu merges into an existing menu with the same id, found by deep search. For
			// example, a second file declaring m7.file with two items appends both to the existing
			// file menu.
			mActionManager.addMenu(menu);
		}
	}

	private WideMenu parseMenu (Element menuElem) {
		String id = XmlUtil.getElemAttrValue(menuElem, ID);
		assert id != null;

		String name = MetaDataUtil.getRsrcText(
			XmlUtil.getFirstNamedElement(menuElem, NAME),
			mDefaultBundle,
			getOwnerPluginLoader()
		);
		WideMenu menu = new WideMenu(id, name);

		// Child nodes are visited in document order, so menu items keep the XML order; non-element
		// nodes and unrecognized tags such as name are ignored.
		NodeList nodeList = menuElem.getChildNodes();
		int nodeCount = nodeList.getLength();

		for (int j = 0; j < nodeCount; ++j) {
			Node n = nodeList.item(j);

			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element)n;

				String nodeName = n.getNodeName();
				if (nodeName.equals(ACTION_ID)) {
					String actionId = XmlUtil.getTagText(e);
					// getAction also maps {separator} to the shared separator action even though
					// it is never registered.
					WideAction action = mActionManager.getAction(actionId);
					assert action != null;
					menu.appendItem(new WideMenuItem(action));
				} else if (nodeName.equals(MENU)) {
					// A nested menu becomes a submenu item and is not added to the manager's
					// top-level list, but getMenu(String) still finds it by deep search.
					WideMenu m = parseMenu(e);
					menu.appendItem(new WideMenuItem(m));
				} else if (nodeName.equals(MENU_BUILDER)) {
					String className = XmlUtil.getTagText(e);
					try {
						String ownerPlugin = WideEnv.getEnv().determinePlugin(mUrl);
						Class cls = PluginAwareClassFinder.getClass(className, ownerPlugin);
						MenuBuilder mb = (MenuBuilder)cls.newInstance();
						// The builder appends at its position among the children, so static items
						// after it follow the built ones.
						mb.appendMenuItems(menu, mActionManager);
					} catch (Exception ex) {
						LogMgr.getUnhandledExceptionLogger().error(
							"Unable to create instance of MenuBuilder class " + className,
							ex
						);
					}
				}
			}
		}
		return menu;
	}

	private void parseToolBars (Element rootNode) {
		NodeList nodeList = rootNode.getElementsByTagName(TOOLBAR);
		int nodeCount = nodeList.getLength();

		for (int i = 0; i < nodeCount; ++i) {
			Element toolbarElem = (Element)nodeList.item(i);

			// Toolbar name is also used as the toolbar ID.
			String name = MetaDataUtil.getRsrcText(
				XmlUtil.getFirstNamedElement(toolbarElem, NAME),
				mDefaultBundle,
				getOwnerPluginLoader()
			);
			// addToolBar ignores a repeated name, but the actions below are still appended to the
			// existing list, so same-named toolbars combine.
			mActionManager.addToolBar(name);

			// Go through all the action ids in the toolbar. Note that elements
			// are read directly b/c they may exist at various depths within the
			// toolbar element.
			NodeList l = toolbarElem.getElementsByTagName(ACTION_ID);
			int c = l.getLength();

			for (int i2 = 0; i2 < c; ++i2) {
				String actionId = XmlUtil.getTagText((Element)l.item(i2));
				// Each {separator} id gets a fresh Separator instance; any other id must already
				// be registered.
				mActionManager.addActionToToolBar(name, actionId);
			}
		}
	}

	private WideAction createAction (String className, String id, String name)
	throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException{
		// Create the instance
		String ownerPlugin = WideEnv.getEnv().determinePlugin(mUrl);
		Class cls = PluginAwareClassFinder.getClass(className, ownerPlugin);

		Class[] params = {String.class, String.class};
		// Action classes must declare a public constructor taking the id and the name, in that
		// order.
		Constructor constructor =  cls.getConstructor(params);

		WideAction action = (WideAction)constructor.newInstance(new Object[] {id, name});
		return action;
	}

	private void addDebugActions () {
		final String DEBUG_MENU_ID = "m7.debug";
		final String DEBUG_MENU_NAME = "Debug";

		// The debug menu has a fixed id and an untranslated name.
		WideMenu menu = new WideMenu(DEBUG_MENU_ID, DEBUG_MENU_NAME);
		int c = mDebugActions.size();
		for (int i = 0; i < c; ++i) {
			String actionId = (String)mDebugActions.get(i);
			WideAction action = mActionManager.getAction(actionId);
			assert action != null;
			menu.appendItem(new WideMenuItem(action));
		}
		// If a menu with the debug id already exists, these items are merged into it.
		mActionManager.addMenu(menu);
	}

}
