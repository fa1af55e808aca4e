/*
 * Builds one FontAction per UI font name, with the id m7.text.font followed by the name.
 * appendMenuItems registers each one with the action manager and appends it to the menu.
 */
package com.m7.wide.jstudio.action.text;

import com.m7.util.FontUtil;
import com.m7.wide.action.ActionManager;
import com.m7.wide.action.MenuBuilder;
import com.m7.wide.action.WideMenu;
import com.m7.wide.action.WideMenuItem;

import java.util.ArrayList;
import java.util.List;

public class FontMenuBuilder implements MenuBuilder
{
	/**
	 * Built on first use and then shared by every builder and by FormatActionStateComputer.
	 */
	private static List mFontActions;
	
	/**
	 * The list from the first call is returned on every later call, so FontUtil is read only once.
	 */
	public static List getFontActions() {
		if (mFontActions == null) {
			List names = FontUtil.getUIFontNames();
			int count = names.size();
			mFontActions = new ArrayList(count);
			for (int i = 0; i < count; ++i) {
				String fontName = (String) names.get(i);
				String actionId = "m7.text.font." + fontName;
				mFontActions.add(new FontAction(actionId, fontName));
			}
		}
		return mFontActions;
	}


	public void appendMenuItems(WideMenu menu, ActionManager actionManager)
	{
		List actions = getFontActions();
		int count = actions.size();
		for (int i = 0; i < count; ++i) {
			FontAction action = (FontAction) actions.get(i);
			// Each call adds the same shared action objects to the manager it is given.
			actionManager.addAction(action);
			menu.appendItem(new WideMenuItem(action));
		}
	}
}
