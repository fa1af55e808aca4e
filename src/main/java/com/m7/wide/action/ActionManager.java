package com.m7.wide.action;

import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
	An action manager provides a repository for actions.

	@see WideAction
*/
public class ActionManager {

	/**
	 * Id that getAction maps to the shared separator when no action is registered under it, and
	 * that addActionToToolBar always turns into a new separator.
	 */
	public static final String SEPARATOR_ID = "{separator}";

	public static final String FILE_MENU_ID = "m7.file";
	public static final String EDIT_MENU_ID = "m7.edit";

	//--------------------------------------------------------------------------
	// Public interface
	//--------------------------------------------------------------------------

	/**
		Standard constructor
	*/
	public ActionManager () {
	}

	/**
		Constructor that initializes the repository from a given metadata file.
	*/
	public ActionManager (URL url) {
		ActionReader ar = new ActionReader(url, this);

		// A ConfigException is logged rather than thrown, so the manager may hold only the actions
		// read before the failure, with no menus or toolbars.
		try {
			ar.readActions();
		} catch (ConfigException e) {
			LogMgr.getUnhandledExceptionLogger().error(
				"While reading action metadata", e
			);

		}
	}

	/**
		Returns a collection of all the actions contained in the repository.
	*/
	public Collection getActions () {
		// Live view of the map, in hash order rather than the order the actions were added.
		return mActions.values();
	}

	/**
		Adds an action to the repository.
	*/
	public void addAction (WideAction action) {
		// An action whose id is already present replaces the earlier one.
		mActions.put(action.getId(), action);
	}

	/**
		Returns the action for the specified action id, or null if the id isn't
		registered.
	*/
	public WideAction getAction (String actionId) {
		WideAction action = (WideAction)mActions.get(actionId);

		// A registered action with the separator id wins over the shared separator. A null id
		// throws NullPointerException here.
		if ((action == null) && actionId.equals(SEPARATOR_ID)) {
			action = SEPARATOR;
		}

		return action;
	}

	/**
		Returns a special action that represents a separator (generally used as a
		placeholder)
	*/
	public static WideAction getSeparator () {
		return SEPARATOR;
	}

	/**
		Returns number of menus in the repository.
	*/
	public int countMenus () {
		return mMenus.size();
	}

	/**
		Returns the menu at the specified index (zero-based)
	*/
	public WideMenu getMenu (int i) {
		return (WideMenu)mMenus.get(i);
	}

	/**
		Returns the menu for the specified menu ID.
	*/
	public WideMenu getMenu (String id) {
		// Top-level menus are searched in insertion order, each depth-first through its submenus;
		// the first match wins.
		int	c = countMenus();

		for (int i = 0; i < c; ++i) {
			WideMenu m = findMenuDeep(id, getMenu(i));

			if (m != null) {
				return m;
			}
		}

		return null;
	}

	/**
	 * Checks the menu itself before its items, then recurses into submenu items in order.
	 */
	private static WideMenu findMenuDeep (String id, WideMenu menu) {
		if (menu.getId().equals(id)) {
			return menu;
		}
		int	c = menu.countItems();
		for (int i = 0; i < c; ++i) {
			WideMenu submenu = menu.getItem(i).getSubMenu();
			if (submenu != null) {
				submenu = findMenuDeep(id, submenu);
				if (submenu != null) {
					return submenu;
				}
			}
		}
		return null;
	}

	/**
		Adds a menu to the repository. If a menu with the same id already
		exists in the repository, then the members of the new menu
		are merged with the existing one.
	*/
	public void addMenu (WideMenu menu) {
		// The search is deep, so a menu whose id matches a nested submenu is merged into that
		// submenu. Merging appends the same item objects and drops the new menu's name.
		WideMenu m = getMenu(menu.getId());

		if (m == null) {
			mMenus.add(menu);
		} else {
			int c = menu.countItems();

			for (int i = 0; i < c; ++i) {
				m.appendItem(menu.getItem(i));
			}
		}
	}

	/**
		Adds an action state computer to the repository.
	*/
	public void addActionStateComputer (ActionStateComputer asc) {
		mActionStateComputers.add(asc);
	}

	public List getActionStateComputers () {
		// Returns the internal list itself, so changes made through it change the repository.
		return mActionStateComputers;
	}

	/**
		Returns the names of the toolbars in the repository (a collection of
		strings)
	*/
	public Collection getToolBars () {
		// Names come in hash order, not the order of the addToolBar calls.
		return mToolBarActions.keySet();
	}

	/**
		Returns a collection of the actions for the specified toolbar.
	*/
	public Collection getToolBarActions (String name) {
		// Null for an unknown name; otherwise the live list that addActionToToolBar appends to.
		return (Collection)mToolBarActions.get(name);
	}

	/**
		Adds a toolbar to the repository. The name serves as both an id and a
		display name, since a toolbar won't get added unless its name is unique
		among the other toolbars.
	*/
	public void addToolBar (String name) {
		// A repeated name is ignored and keeps its list, so later actions for that name join the
		// first toolbar.
		if (!mToolBars.contains(name)) {
			mToolBars.add(name);
			mToolBarActions.put(name, new ArrayList());
		}
	}

	/**
		Adds a action to the specified toolbar.
	*/
	public void addActionToToolBar (String name, String actionId) {
		// Precondition: the toolbar was added and the action id is registered.
		List actions = (List)mToolBarActions.get(name);
		assert actions != null;

		WideAction action;
		if (actionId.equals(SEPARATOR_ID)) {
			// Each toolbar separator is a new instance, unlike the shared one getAction returns.
			action = new Separator();
		} else {
			action = (WideAction)mActions.get(actionId);
			assert action != null;
		}
		actions.add(action);
	}

	//--------------------------------------------------------------------------
	// Private stuff
	//--------------------------------------------------------------------------

	private Map mActions = new HashMap();

	private List mMenus = new ArrayList(3);

	private List mToolBars = new ArrayList(3);
	private Map mToolBarActions = new HashMap(3);

	private List mActionStateComputers = new ArrayList(3);

	/**
	 * One separator instance shared by every manager and by WideMenu.appendSeparator.
	 */
	private static WideAction SEPARATOR = new Separator();

	/**
	 * No-op action with an empty name; other code recognizes it by its id, not its class.
	 */
	private static class Separator extends WideAction {

		public Separator () {
			super(SEPARATOR_ID, "");
		}

		protected void genericRun (Object contextObj) {
		}

		protected void genericComputeState (Object contextObj) {
		}
	}
}
