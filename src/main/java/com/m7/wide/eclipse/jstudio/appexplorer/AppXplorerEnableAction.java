/*
 * Toolbar action that takes its label, description, tooltip and icon from the shared resource
 * bundle and, when run, drives another action's delegate directly. It searches the popup-menu
 * extensions for one that declares the AddWebNatureDelegate action id, finds the contribution with
 * id addWebNatureContribution, instantiates its action class, primes it through selectionChanged
 * with an empty project selection, and then calls run.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.eclipse.util.ExtensionPointUtil;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.internal.ObjectPluginAction;

public class AppXplorerEnableAction extends Action
{
	public AppXplorerEnableAction()
	{
		super(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
				"EnableAppXplore.toolbar.label"));
		setDescription(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
				"EnableAppXplore.toolbar.desc"));
		setToolTipText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
				"EnableAppXplore.toolbar.tooltip"));
		setImageDescriptor(ImageDescriptor.createFromFile(ResourceKeys.baseClass(), "appxray.gif"));
	}

	@Override
	public void run()
	{
		// Runs the delegate of the "add web nature" popup contribution,
		// looked up through the extension registry.
		List extensions;

		// Only the first matching extension is examined, and a null or empty result makes run do
		// nothing.
		extensions = ExtensionPointUtil.findExtensions("org.eclipse.ui.popupMenus", "objectContribution/action",
				"id", "com.m7.wide.eclipse.jstudio.AddWebNatureDelegate");

		if (extensions != null && extensions.size() > 0)
		{
			IExtension ext = (IExtension)extensions.get(0);
			IConfigurationElement[] contribs = ext.getConfigurationElements();
			for (int i = 0; i < contribs.length; i++)
			{
				if ("addWebNatureContribution".equals(contribs[i].getAttribute("id")))
				{
					// Treats the contribution's first child as its action element.
					IConfigurationElement actionElem = contribs[i].getChildren()[0];
					assert actionElem.getName().equals("action");
					try
					{
						// The delegate class comes from the action element's class attribute. A
						// failure while creating or running it is logged, and the loop goes on to
						// later contributions.
						IObjectActionDelegate actiondelegate = (IObjectActionDelegate)actionElem
								.createExecutableExtension("class");
						// need to set these fields before run()
						actiondelegate.selectionChanged(new ObjectPluginAction(actionElem, "fakeId",
								0), new StructuredSelection(new IProject[]
						{}));
						// run the delegate without an action
						actiondelegate.run(null);
						// Returning after the first success means at most one delegate runs per
						// invocation.
						return;
					} catch (Throwable e)
					{
						LogMgr.getUnhandledExceptionLogger().error(e);
					}
				}
			}
		}
	}
}
