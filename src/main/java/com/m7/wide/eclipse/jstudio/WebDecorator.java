/*
 * Decorates icons for projects and folders in workbench views with an overlay when they belong to
 * a web project. decorateImage asks needsWebDecoration whether the element qualifies. If it does,
 * drawIconImage picks the accessible or the inaccessible overlay and caches the built image per
 * base image, in one of two weak maps shared by all instances. Text is left unchanged. refresh
 * looks up the enabled decorator registered under Plugin.DECORATOR_ID and fires a label change, so
 * viewers ask for their decorations again.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.eclipse.Util;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IDecoratorManager;

public class WebDecorator extends LabelProvider implements ILabelDecorator
{
	/// Cache of decorated images, keyed by base image
	private static WeakHashMap sBaseImages = new WeakHashMap();

	/// Cache of inaccessible decorated images, keyed by base image
	private static WeakHashMap sInaccessibleImages = new WeakHashMap();

	public WebDecorator()
	{
	}
	
	public Image decorateImage(Image image, Object element)
	{
		if (needsWebDecoration(image, element))
		{
			return drawIconImage(element, image);
		}
		return image;
	}
	
	/**
	 * A project qualifies when Util.isWebProject says so. A folder qualifies only when its
	 * project's location resolves to a WebProject and the folder's file location is that project's
	 * local web app root. A null image, a null element, a missing location and any other element
	 * type all give false.
	 */
	private boolean needsWebDecoration(Image image, Object element)
	{
		if ((image == null) || (element == null))
		{
			return false;
		} else if (element instanceof IProject)
		{
			return Util.isWebProject((IProject)element);
		} else if (element instanceof IFolder)
		{
			IFolder folder = (IFolder)element;
			IProject project = folder.getProject();
			if (project != null)
			{	
				IPath projectLocation = project.getLocation();
				if (projectLocation != null)
				{
					File projectFolder = projectLocation.toFile();
					WebProject webProject = ProjectManager.getProjectManager().getProject(projectFolder);
					if (webProject != null)
					{
						IPath folderLocation = folder.getLocation();
						if (folderLocation != null)
						{
							return webProject.isLocalWebAppRoot(folderLocation.toFile());
						}
					}
				}
			}
			return false;
		} else
		{
			return false;
		}
	}
	
	public String decorateText(String text, Object element)
	{
		return text;
	}

	private Image drawIconImage(Object element, Image baseImage)
	{
		boolean accessible = true;
		// Only projects can be drawn as inaccessible, when their WebProject reports
		// isAppXRayCancelled; folders always get the accessible overlay.
		if(element instanceof IProject){
			File pjFolder = ((IProject)element).getLocation().toFile();
			WebProject webPrj = ProjectManager.getProjectManager().getProject(pjFolder);
			if(webPrj != null && webPrj.isAppXRayCancelled())
				accessible = false;
		}
		// Because the cache is keyed on the base image, each distinct base image builds its
		// overlay once per state, and the weak keys let an entry go once the base image is no
		// longer referenced elsewhere.
		Image image = (Image)(accessible ? sBaseImages : sInaccessibleImages).get(baseImage);
		//if found, done, otherwise calculate decoration
		if (image != null)
		{
			return image;
		}
		//not found, build this cached image
		OverlayImageIconDescriptor overlayIcon;
		if(accessible)
			overlayIcon = new OverlayImageIconDescriptor(baseImage);
		else
			overlayIcon = new OverlayInaccessibleImageIconDescriptor(baseImage);
		image = overlayIcon.getImage();
		//accessible and inaccessible images are cached separately
		(accessible ? sBaseImages : sInaccessibleImages).put(baseImage,image);
		return image;
	}
	
	/**
	 * Returns null while the decorator is disabled, so callers such as refresh must check for it.
	 */
	public static WebDecorator getActiveTypeDecorator()
	{
		IDecoratorManager manager = Plugin.getDefault().getWorkbench().getDecoratorManager();
		if (manager.getEnabled(Plugin.DECORATOR_ID))
		{
			return (WebDecorator)manager.getLabelDecorator(Plugin.DECORATOR_ID);
		} else
		{
			return null;
		}
	}

	public static void refresh()
	{
		WebDecorator activeDecorator = getActiveTypeDecorator();
		if (activeDecorator == null)
		{
			return;
		}
		activeDecorator.fireLabelProviderChanged(new LabelProviderChangedEvent(activeDecorator));
	}

}
