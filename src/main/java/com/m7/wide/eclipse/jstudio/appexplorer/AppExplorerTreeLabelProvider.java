/*
 * Turns ArtifactItem nodes into icons, labels and colours for the application explorer tree. Icons
 * are tried in order: the JDT image for source items, then a file-system icon with problem
 * overlays for files and projects, then a web app image created on first use, and finally the
 * item's own icon URL, cached per URL. Project labels get a status suffix, and source folders
 * inside a source root are shown as dotted package names worked out through the viewer's content
 * provider. Images held in the URL cache and the web app field are freed in dispose, and label
 * listeners are forwarded to the problem decorator.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.bea.workshop.common.ui.systemresources.ColorKey;
import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.wide.eclipse.EclipseHostProjectMgr;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.FileArtifact;
import com.m7.wide.project.artifact.ProjectArtifactItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.ui.viewsupport.JavaElementImageProvider;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * AppExplorerTreeLabelProvider implements the ILabelProvider which supplies the images and text
 * generation of the tree display.
 * 
 */
public class AppExplorerTreeLabelProvider implements ILabelProvider, IColorProvider
{
    /**
     * Maps each icon URL to the Image created for it by getImage(URL); every entry is disposed in
     * dispose().
     */
    private HashMap mURLImageMap = new HashMap(32);

    /**
     * Adds error and warning overlays from a resource's problem markers, and receives the
     * listeners registered on this provider.
     */
    private ProblemsLabelDecorator mProblemDecorator;
    /**
     * getText uses the viewer to reach the content provider, which finds a source folder's parent.
     */
    private AppExplorerTreeViewer mViewer;
    private JavaElementImageProvider mJavaProvider = new JavaElementImageProvider();

    /**
     * Image for web application nodes. Created once and disposed in dispose().
     */
    private Image mWebAppImage = null;

    /**
     * Creates new AppExplorerTreeLabelProvider, which converts artifacts into text that will be
     * displayed in the tree.
     * 
     */
    public AppExplorerTreeLabelProvider(AppExplorerTreeViewer theViewer)
    {
        mProblemDecorator = new ProblemsLabelDecorator();
        mViewer = theViewer;
    }

    /**
     * Folder image for missing directories, created on first need; because the field is static,
     * all instances share it.
     */
    static Image mFolderImage = null;

    /**
     * See @see org.eclipse.jface.viewers.ILabelProvider#getImage(Object)
     */
    public Image getImage(Object obj)
    {
        ArtifactItem item = (ArtifactItem) obj;
        Image img = null;
        // Source items try the Java element image first; a null result falls through to the
        // generic handling below.
        if (item.isSrc())
        {
            img = getSrcImage(item);
            if (img != null)
                return img;
        }

        if (item.isArtifact() || item.isFile())
        {
            String type;

            // Web app must be tested before file, so a web app root folder gets the web app image,
            // not a file icon.
            if (item.isWebApp())
                type = "webApp";
            else if (item.isFile())
                type = "file";
            else if (item instanceof ProjectArtifactItem)
            {
                type = "project";
            }
            else
                type = item.getArtifact().getTypeID();

            // Files and projects resolve to a URL whose host icon is fetched; the problem overlay
            // is added only when that URL maps to a workspace resource.
            if (type.equals("file") || type.equals("project"))
            {
                URL url = null;
                if (item instanceof ProjectArtifactItem)
                {
                    try
                    {
                        url = ((ProjectArtifactItem) item).getProject().getProjectFolder().toURL();
                    }
                    catch (MalformedURLException e)
                    {
                        // A project folder that cannot be turned into a URL gets no image at all,
                        // and the icon URL fallback is skipped.
                        return null;
                    }
                }
                else if (item.isArtifact())
                {
                    FileArtifact fa = (FileArtifact) item.getArtifact();
                    // A directory that is missing from disk has no file to take an icon from, so
                    // the generic workbench folder image is used.
                    if (fa.isMissing() && fa.isDirectory())
                    {
                        if (mFolderImage == null)
                            mFolderImage = org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
                                    org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER).createImage();
                        return mFolderImage;
                    }
                    else
                        url = ((FileArtifact) item.getArtifact()).getFullPathUrl();
                }
                else
                    url = FileUtil.getFileUrl(item.getFile());
                img = EclipseHostProjectMgr.getFileImageIcon(url);

                IResource resource = Util.UrlToResource(null, url);
                if (resource != null && mProblemDecorator != null)
                {
                    return mProblemDecorator.decorateImage(img, resource);
                }

            }
            else if (type.equals("webApp"))
            {
                if (mWebAppImage == null)
                {
                    ImageDescriptor imageDesc = Plugin.getImageDescriptor("webapp.gif");
                    mWebAppImage = imageDesc.createImage();
                }
                img = mWebAppImage;
            }
            if (img != null)
                return img;
        }

        // Last resort for categories and any item not resolved above: the item's own icon URL,
        // loaded through the cache.
        URL url = item.getIconUrl();
        if (url != null)
            return getImage(url);
        return null;

    }

    /**
     * Builds the JDT image for the item's Java element, then applies problem overlays and any
     * workbench label decorators in turn; returns null when there is no resource or element.
     */
    private Image getSrcImage(ArtifactItem item)
    {
        IResource rsrc = AppExplorerTreeViewer.getItemResource(item);
        if (rsrc != null)
        {
            Object elem = AppExplorerTreeViewer.getSrcItemElement(rsrc);
            if (elem != null)
            {
                // image flags: overlay and small icons
                Image img = mJavaProvider.getImageLabel(elem, 3);
                img = mProblemDecorator.decorateImage(img, rsrc);
                ILabelDecorator dec = PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator();
                if (dec != null)
                    img = dec.decorateImage(img, rsrc);
                return img;
            }
        }
        return null;
    }

    /**
     * See @see org.eclipse.jface.viewers.ILabelProvider#getText(Object)
     */
    public String getText(Object obj)
    {
        ArtifactItem item = (ArtifactItem) obj;
        // Source containers are labelled with their project-relative path, for example
        // "src/main/java".
        if (item.isSrc() && item.isSrcContainer())
        {
            IResource rsrc = AppExplorerTreeViewer.getItemResource(item);
            if (rsrc != null)
            {
                return rsrc.getProjectRelativePath().toString();
            }
        }

        // Only one project status suffix appears: building takes priority over cancelled, which
        // takes priority over a disabled builder.
        if ((item instanceof ProjectArtifactItem) && item.getProject().isBuilding())
        {
            return item.getName()
                    + " "
                    + NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                            "appxray.label.building");
        }
        if ((item instanceof ProjectArtifactItem) && item.getProject().isAppXRayCancelled())
        {
            return item.getName()
                    + " "
                    + NitroxResourceUtil.getInstance()
                            .getMessage(ResourceKeys.baseName(), "appxray.label.dboutofsynch");

        }

        if ((item instanceof ProjectArtifactItem) && !item.getProject().isAppXRayEnabled())
        {
            return item.getName()
                    + " "
                    + NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                            "appxray.label.builder.disabled");

        }

        if (item.isFile() && item.isWebApp())
        {
            String addition = NitroxResourceUtil.getInstance().getMessage(
                    com.m7.wide.project.artifact.resources.ResourceKeys.baseName(), "webapp.display.addition");
            return item.getName() + " " + addition;
        }
        else
        {
            // Source folders are shown as package names. When the Java model sees the folder as a
            // package, getParent returns its source root, so a relative path such as "com/m7/util"
            // becomes "com.m7.util". Plain files keep their name.
            if (item.isFile() && item.isSrc() && !item.isSrcContainer())
            {
                if (item.getFile().isFile())
                    return item.getName();
                AppExplorerTreeContentProvider contentProvider = (AppExplorerTreeContentProvider) mViewer
                        .getContentProvider();
                ArtifactItem srcRootItem = (ArtifactItem) contentProvider.getParent(obj);
                String rel = FileUtil.getRelative(srcRootItem.getFile(), item.getFile());
                item.getProject().getSrcFolders(srcRootItem.getFile());
                return StringUtil.strReplaceAll(rel, "/", ".");

            }
            return item.getName();
        }
    }

    /**
     * See @see org.eclipse.jface.viewers.ILabelProvider#addListener(ILabelProviderListener)
     */
    public void addListener(ILabelProviderListener listener)
    {
        // Listeners are registered with the problem decorator, so its marker change events reach
        // the viewer.
        mProblemDecorator.addListener(listener);
    }

    /**
     * See @see org.eclipse.jface.viewers.ILabelProvider#dispose()
     */
    public void dispose()
    {
        // Frees every image in the URL cache and the web application image, then the JDT image
        // provider.
        for (Iterator iter = mURLImageMap.values().iterator(); iter.hasNext();)
        {
            Image image = (Image) iter.next();
            image.dispose();
        }
        mURLImageMap.clear();
        if (mWebAppImage != null)
        {
            mWebAppImage.dispose();
            mWebAppImage = null;
        }
        mJavaProvider.dispose();
    }

    /**
     * See @see org.eclipse.jface.viewers.ILabelProvider#isLabelProperty(Object, String)
     */
    public boolean isLabelProperty(Object obj, String property)
    {
        // Every property change is treated as affecting the label, so the viewer always refreshes
        // the item.
        return true;
    }

    /**
     * See @see org.eclipse.jface.viewers.ILabelProvider#removeListener(ILabelProviderListener)
     */
    public void removeListener(ILabelProviderListener listener)
    {
        mProblemDecorator.removeListener(listener);
    }

    /**
     * The first request for a URL creates the image and stores it; later requests return the same
     * instance, which stays owned by the cache until dispose().
     */
    Image getImage(URL imageUrl)
    {
        Image image = (Image) mURLImageMap.get(imageUrl);
        if (image == null)
        {
            ImageDescriptor desc = ImageDescriptor.createFromURL(imageUrl);
            image = desc.createImage();
            mURLImageMap.put(imageUrl, image);
        }
        return image;
    }

    public Color getForeground(Object element)
    {

        // Project nodes always keep the default colour, whatever their state.
        if ((element instanceof ProjectArtifactItem))
            return null;

        if (((ArtifactItem) element).isArtifact())
        {
            if (((ArtifactItem) element).getArtifact().isMissing())
            {
                // Artifacts flagged as missing are drawn in red; all other items use the default
                // colour.
                return new ColorKey(0xff, 0, 0).getColor();
            }
        }

        return null;
    }

    public Color getBackground(Object element)
    {
        return null;
    }
}
