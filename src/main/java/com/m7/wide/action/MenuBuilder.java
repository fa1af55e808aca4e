/*
 * Interface for objects that append items to a menu while it is parsed.
 */
package com.m7.wide.action;

public interface MenuBuilder {

	public void appendMenuItems (WideMenu menu, ActionManager mgr);

}
