package com.m7.wide.action;

import com.m7.util.StringUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.ImageCache;

import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
	This class represents an item in a WideMenu. Items can be either an action,
	a separator, or a sub-menu.
*/
public class WideMenuItem {

	/**
	 * Wraps either an action or a submenu; the getters tell them apart by type.
	 */
	public WideMenuItem (WideAction action) {
		mObj = action;
	}

	public WideMenuItem (WideMenu menu) {
		mObj = menu;
	}

	public WideAction getAction () {
		return (mObj instanceof WideAction) ? (WideAction)mObj : null;
	}

	public boolean isSeparator () {
		WideAction a = getAction();
		// Separators are recognized by id, so any action with SEPARATOR_ID counts as one.
		return (a != null) && a.getId().equals(ActionManager.SEPARATOR_ID);
	}

	public WideMenu getSubMenu () {
		return (mObj instanceof WideMenu) ? (WideMenu)mObj : null;
	}

	/**
		Returns a single menu item object from this WIDE menu object. The
		specific return type is generally either a JMenuItem or a JMenu; in
		either case, the returned object can be placed in a JMenu (or in
		some other menu-like object, such as a JPopupMenu).

		Here's a discussion of how the method is implemented for different kinds
		of WideMenuItem objects:

		If the menu item is actually a separator, then null is returned. Null
		is returned, rather than a JSeparator object, because that makes things
		easier for calling code, which would otherwise need two different code
		paths, one for handling separators and the other for handling regular
		actions (as you can't simply ask a menu object to add a JSeparator
		instance). By returning null, calling code can simply ask the ActionMenu
		to add a null object, and follow it up by one call an addSeparator()
		method on the JMenu instance--which is basically the approach that the
		calling code would have followed anyway when encountering a separator
		object.

		Menu items for actions are setup as follows:

		* A Swing Action object with the same enabled status as the WIDE action
		  is created.

		* A JMenuItem is created from the Swing Action object. It will call the
		  WIDE Action when executed.

		Menu items for sub-menus are setup as follows:

		* A JMenu is created and populated to correspond to the WIDE sub-menu.
		  Note that any separator objects within the sub-menu, are actually
		  added as menu separators; a null (the way separators are represented
		  in a JMenu) isn't added.
	*/
	public JMenuItem getSwingMenuItem (Object contextObj) {
		// Separators just get treated as a null.
		if (isSeparator()) {
			return null;
		}

		WideAction action = getAction();

		if (action != null) {
			return getSwingMenuItem(action, contextObj);
		} else {
			WideMenu submenu = getSubMenu();
			assert submenu != null;

			// Only ampersands are stripped from submenu names; action names lose an @ suffix
			// instead.
			JMenu jmenu = new JMenu(getSwingMenuName(submenu.getName()));

			int c = submenu.countItems();
			for (int i2 = 0; i2 < c; ++i2) {
				WideMenuItem item = submenu.getItem(i2);

				if (item.isSeparator()) {
					jmenu.addSeparator();
				} else {
					// Recurses for nested submenus, building new Swing objects on each call.
					jmenu.add(item.getSwingMenuItem(contextObj));
				}
			}

			return jmenu;
		}
	}

	private JMenuItem getSwingMenuItem (
		final WideAction action, final Object contextObj) {
		// Create a JMenuItem that will invoke the generic Action.

		Action jaction = new AbstractAction(
			getSwingActionName(action.getName())
		) {
			public void actionPerformed (ActionEvent ae) {
				action.genericRun(contextObj);
			}
		};

		if (action.getImageUrl() != null) {
			// Without a loaded image the item simply has no icon.
			Image image = ImageCache.getImage(null, action.getImageUrl(), true);
			if (image != null) {
				jaction.putValue(Action.SMALL_ICON, new ImageIcon(image));
			}
		}

		// Every action item is a checkbox item; its state is set only for checkbox actions.
		MyMenuItem jitem = new MyMenuItem(action, jaction, contextObj);
		// Enabled and checked states are copied once here; later changes to the WideAction need a
		// rebuilt item.
		jaction.setEnabled(action.isEnabled());
		if (action.isAsCheckBox()) {
			jitem.setState(action.isChecked());
		}
		return jitem;
	}

	// Translates a WIDE action name that may contain mnemonics, to a Swing action name
	// that doesn't include them. It's basically just stripping out the ampersands.
	private String getSwingMenuName (String menuName) {
		// For example "&File" becomes "File".
		return StringUtil.strReplace(menuName, "&", "");
	}

	// For Swing, remove everything after and including any "@" symbol. It's a
	// convention we use in the metadata to put descriptions such as keyboard
	// accelerators next to a menu item, e.g. "Paste  @(Ctrl+Shift+V)".
	private String getSwingActionName (String actionName) {
		int i = actionName.indexOf('@');
		// Using i > 0 keeps a name that starts with @ whole. "Paste  @(Ctrl+Shift+V)" becomes
		// "Paste  ", trailing spaces kept.
		if (i > 0) {
			return actionName.substring(0, i);
		} else {
			return actionName;
		}
	}

	//--------------------------------------------------------------------------
	// Private stuff
	//--------------------------------------------------------------------------

	private Object mObj;

	/**
	 * Checkbox item that also shows the action's description in the status bar while it is
	 * selected.
	 */
	private static class MyMenuItem extends JCheckBoxMenuItem {

		public MyMenuItem (
			WideAction action, Action jaction, Object contextObj) {
			super(jaction);
			mAction = action;
			mContextObj = contextObj;
		}

		// Override, and implement functionality, of the Swing MenuElement method
		// so that we can set the WIDE status bar message whenever the user selects
		// a menu item.
		public void menuSelectionChanged (boolean isIncluded) {
			super.menuSelectionChanged(isIncluded);

			// Passes null to the status bar when the item is left.
			String desc = isIncluded ? mAction.getDescription(mContextObj) : null;
			WideEnv.getEnv().setStatusMessage(desc);
		}

		private Object mContextObj;
		private WideAction mAction;
	}
}
