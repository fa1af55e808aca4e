/*
 * Reads and changes the Eclipse extension registry. Lookups start from an extension point's
 * configuration elements, narrowed one slash-separated path segment at a time, then filtered by an
 * attribute value and by plugin namespace to reach the declaring extensions. removeExtention
 * closes an extension's open views and editors on the UI thread, then removes it from the registry
 * with the registry's private master token. It holds the registry event until the UI thread
 * catches up, then clears the removed views from the workbench model and view registry. Several
 * methods cast to internal registry classes or read their private fields.
 */
package com.m7.wide.eclipse.util;

import com.m7.util.StringUtil;
import com.m7.wide.LogMgr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.descriptor.basic.MPartDescriptor;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.handlers.LegacyHandlerService;
import org.eclipse.ui.internal.registry.ViewRegistry;

public class ExtensionPointUtil 
{
	/**
	 * Example: with configElemPath view/param, the point's top-level elements named view are kept
	 * and their children are collected. Of those children, only the ones named param are returned.
	 * Each level keeps the order the registry gave.
	 */
	public static IConfigurationElement[] getConfigurationElementsFor(String extensionPointId, 
		String configElemPath)
	{
		IConfigurationElement[] elements = Platform.getExtensionRegistry().
			getConfigurationElementsFor(extensionPointId);

		// count is the number of segments. The loop returns on the last one, so the empty array at
		// the end is reached only when there are no segments.
		int count = StringUtil.strToList(configElemPath, '/').size();

		String path = configElemPath;
		for (int i = 0; i < count; ++i)
		{
			// Peels the next segment off the front of path; the last segment has no slash and is
			// used whole.
			int index = path.indexOf("/");
			String currentPath = (index < 0 ? path : path.substring(0, index));
			if (index >= 0)
				path = path.substring(index + 1); 

			List temp = new ArrayList(elements.length);
			for (int j = 0; j < elements.length; j++)
			{
				if (currentPath.equals(elements[j].getName()))
					temp.add(elements[j]);
			}
			elements = (IConfigurationElement[])temp.toArray(
				new IConfigurationElement[temp.size()]);

			if (i == count - 1)
				return elements;
			else
				elements = getChildrenConfigElements(elements);
		}
		return new IConfigurationElement[0];
	}
	
	/**
	 * Flattens the children of every element into one array: parents in order, and each parent's
	 * children in order. A null input gives null, and an empty array gives an empty array.
	 */
	private static IConfigurationElement[] getChildrenConfigElements(IConfigurationElement[] elements)
	{
		if (elements == null)
			return null;

		List result = new ArrayList(elements.length);

		if (elements.length > 0)
		{
			for (int i = 0; i < elements.length; ++i)
			{
				IConfigurationElement[] childrens = elements[i].getChildren();
				if (childrens != null)
				{
					for (int k = 0; k < childrens.length; ++k)
						result.add(childrens[k]);
				}
			}
		}

		return (IConfigurationElement[])result.toArray(
			new IConfigurationElement[result.size()]);
	}
	
	public static void removeExtention(IExtension extension) {
		try {
			String attributes = "";
			// Only ids of top-level view and editor elements are collected. They decide which open
			// parts close and which view descriptors are dropped after removal.
			final List views = new ArrayList(), editors = new ArrayList();
			IConfigurationElement[] icArr = extension.getConfigurationElements();
			for (IConfigurationElement ic: icArr) {
				if ("view".equals(ic.getName()))
					views.add(ic.getAttribute("id"));
				if ("editor".equals(ic.getName()))
					editors.add(ic.getAttribute("id"));
				String[] anArr = ic.getAttributeNames();
				for (String attrName: anArr) {
					attributes += "   name: " + attrName + " value:"+
						ic.getAttribute(attrName) + "\n";
				}
			}

			// The registry removes the extension with its master token, read by name, and tells its
			// listeners (the workbench's editors, wizards, menus and action sets). A rename shows up
			// only as a logged Throwable, never as a compile error.
			final String point = extension.getExtensionPointUniqueIdentifier();
			// The parts that the workbench restored or opened for the views and editors close first,
			// while their registry objects still answer; the start removes them on the UI thread, before
			// the workbench renders the parts it restored.
			if ((!views.isEmpty() || !editors.isEmpty()) && Display.getCurrent() == PlatformUI.getWorkbench().getDisplay()) {
				for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
					for (IWorkbenchPage page : window.getPages()) {
						// closeEditors is passed false, so dirty editors close without a save
						// prompt.
						for (Object editor : editors)
							page.closeEditors(page.findEditors(null, (String)editor, IWorkbenchPage.MATCH_ID), false);
						for (IViewReference view : page.getViewReferences())
							if (views.contains(view.getId()))
								page.hideView(view);
					}
					// the views' places in the window's other perspectives close too
					for (Object view : views)
						for (MPlaceholder holder : window.getService(EModelService.class).findElements(window.getService(MWindow.class), (String)view, MPlaceholder.class, null))
							holder.setToBeRendered(false);
				}
			}
			IExtensionRegistry xreg = Platform.getExtensionRegistry();
			Field token = ExtensionRegistry.class.getDeclaredField("masterToken");
			// setAccessible is needed because the field is private to ExtensionRegistry.
			token.setAccessible(true);
			// The workbench's registries (wizards, editors, menus) hear of the removal on the UI thread
			// after the registry's event; the event waits for them, so that the removed extension still
			// answers them.
			final Display display = PlatformUI.getWorkbench().getDisplay();
			// The listener removes itself before anything else, so it acts only on the first
			// registry change event after it is registered.
			xreg.addRegistryChangeListener(new IRegistryChangeListener() {
				public void registryChanged(IRegistryChangeEvent event) {
					Platform.getExtensionRegistry().removeRegistryChangeListener(this);
					// The empty runnable does no work itself. syncExec returns only once the UI
					// thread has run it, so the listener's thread waits until then. A disposed
					// display is skipped because it can run nothing.
					if (!display.isDisposed())
						display.syncExec(new Runnable() {
							public void run() {
							}
						});
				}
			});
			// The listener is already registered at this point, so it receives the change event
			// that this removal produces.
			xreg.removeExtension(extension, token.get(xreg));
			// The workbench hears of no removal of the views and handlers that it read at start: the
			// views leave its model and its view registry (a map read by name), and it reads the
			// handlers again.
			if (!views.isEmpty() || "org.eclipse.ui.handlers".equals(point)) {
				final IWorkbench wb = PlatformUI.getWorkbench();
				// The view registry's private descriptors map is fetched now, on the calling
				// thread; the map itself is changed later on the UI thread.
				Field descriptors = ViewRegistry.class.getDeclaredField("descriptors");
				descriptors.setAccessible(true);
				final Map viewDescriptors = (Map)descriptors.get(wb.getViewRegistry());
				// asyncExec queues the cleanup for the UI thread and returns at once, so the model
				// and registry edits may run after this method returns.
				wb.getDisplay().asyncExec(new Runnable() {
					public void run() {
						// Part descriptors whose element id is a removed view are dropped through
						// the iterator, which allows removal while looping.
						for (Iterator it = wb.getService(MApplication.class).getDescriptors().iterator(); it.hasNext(); ) {
							if (views.contains(((MPartDescriptor)it.next()).getElementId()))
								it.remove();
						}
						// Removing keys from keySet also removes their entries from the map, so
						// the view ids leave the view registry.
						viewDescriptors.keySet().removeAll(views);
						// Only a handlers extension makes the handler service read the registry
						// again; the cast requires that service to be a LegacyHandlerService.
						if ("org.eclipse.ui.handlers".equals(point))
							((LegacyHandlerService)wb.getService(IHandlerService.class)).readRegistry();
					}
				});
			}
		}
		catch (Throwable ex) {
			// Any failure, including the reflective lookups, is logged and not rethrown, so a
			// caller cannot tell whether the removal happened.
			LogMgr.getUnhandledExceptionLogger().error(
				"ExtensionPointUtil.removeExtention: ", ex);
		}
	}
	
	/**
	 * When pluginId is given, narrows the extensions from findExtensions to those whose namespace
	 * equals it. With assertions on, more than one survivor fails the assert; with them off, the
	 * first one is returned.
	 */
	public static IExtension findExtension(String extensionPointId, String pluginId,
		String configElementPath, String attrName, String atrValue)
	{
		List extensions = findExtensions(extensionPointId, configElementPath, 
			attrName, atrValue);

		if (extensions.isEmpty())
			return null;
		
		if (pluginId != null)
		{
			for (Iterator iter = extensions.iterator(); iter.hasNext(); )
			{
				IExtension x = (IExtension)iter.next();
				String nsid = x.getNamespaceIdentifier();
				if (!pluginId.equals(nsid))
					iter.remove();
			}
			
			if (extensions.isEmpty())
				return null;
		}

		assert (extensions.size() == 1);
		return (IExtension)extensions.get(0);
	}
	
    public static IExtension finExtensionById(String extensionPointId, String extensionId) {
        // Casts to the internal ExtensionRegistry for its getExtension lookup by extension point
        // id and extension id.
        ExtensionRegistry reg = (ExtensionRegistry)Platform.getExtensionRegistry();
        return reg.getExtension(extensionPointId, extensionId);
    }
	
	public static List findExtensions(String extensionPointId, String configElemPath, String attrName, String atrValue)
	{
		// Each declaring extension appears at most once, in the order its first matching element
		// was found. Elements that lack attrName never match.
		List result = new ArrayList();

		IConfigurationElement[] ces = getConfigurationElementsFor(extensionPointId, configElemPath);
		for (int i = 0; i < ces.length; ++i)
		{
			IConfigurationElement ce = ces[i];
			String av = ce.getAttribute(attrName);
			IExtension container = ce.getDeclaringExtension();
            if (av != null && av.equals(atrValue) && !result.contains(container)) {
                result.add(container);
            }
		}

		return result;
	}
	
	/**
	 * Finds extensions whose config element's id attribute matches "id".
	 */
	public static List findExtensionsByConfigElementId(String extPtId, String configElemPath, String id)
	{
		return findExtensions(extPtId, configElemPath, "id", id);
	}
	
	/**
	 * Finds extension declared against "extPtName" for plugin "bundleId".
	 */	
	public static IExtension findExtensionInBundle(String bundleId, String extPtName)
	{
		// Scans every extension the bundle contributes, and a later match replaces an earlier one.
		// So the last extension on that point is returned, or null when there is none.
		IExtension found = null;
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IExtension[] exts = reg.getExtensions(bundleId);
		for (int i = 0; i < exts.length; ++i)
		{
			IExtension e = exts[i];
			String extPtId = e.getExtensionPointUniqueIdentifier();
			if (extPtName.equals(extPtId))
			{
				found = e;
			}
		}
		return found;
	}

	/**
	 * @param props : config elements
	 */
	public static String getPropertyValue(IConfigurationElement[] props, String propName)
	{
		// Returns the value attribute of the first element whose name attribute equals propName,
		// or null if none does.
		for (int i = 0; i < props.length; ++i)
		{
			IConfigurationElement prop = props[i];
			if (propName.equals(prop.getAttribute("name")))
				return prop.getAttribute("value");
		}
		return null;
	}


	/**
	 * @param props : config elements
	 */
	public static String getPropertyNamespaceId(IConfigurationElement[] props, String propName)
	{
		// Uses the same selection as getPropertyValue, but returns the namespace identifier of the
		// matching element.
		for (int i = 0; i < props.length; ++i)
		{
			IConfigurationElement prop = props[i];
			if (propName.equals(prop.getAttribute("name")))
				return prop.getNamespaceIdentifier();
		}
		return null;
	}
	
	public static void clearRegistryCache()
	{
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// Casts to the internal ExtensionRegistry to call its clearRegistryCache.
		ExtensionRegistry reg2 = (ExtensionRegistry)reg;
		reg2.clearRegistryCache();
	}
}
