/*
 * Toolbar action, labelled and iconed from the shared resource bundle, that collapses every node
 * of the AppExplorerOutlineView passed in at construction.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class CollapseAllAction extends Action
{
	public CollapseAllAction(AppExplorerOutlineView part)
	{
		super(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "collapse.all"));
		setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "collapse.desc"));
		setToolTipText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "collapse.tooltip"));
		setImageDescriptor(ImageDescriptor.createFromFile(ResourceKeys.baseClass(), "collapseall.gif"));

		// Stored once; the action never switches to another view.
		mPart = part;
	}

	public void run()
	{
		// Delegates the whole collapse to the outline view.
		mPart.collapseAll();
	}

	private AppExplorerOutlineView mPart;
}
