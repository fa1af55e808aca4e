/*
 * Supplies the JFace tree viewer with the application explorer's structure by delegating to an
 * ArtifactController. The controller itself is the root input, its project artifacts form the top
 * level, and the controller also supplies the children of every ArtifactItem. getParent works in
 * the opposite direction: it builds a new parent ArtifactItem from the item's kind (project,
 * category, artifact or file) instead of looking up an existing node. hasChildren treats project
 * roots as always expandable and otherwise asks the controller for a count.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.util.UrlUtil;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.project.artifact.ArtifactCategory;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.ProjectArtifact;
import com.m7.wide.project.artifact.ProjectArtifactItem;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AppExplorerTreeContentProvider implements ITreeContentProvider
{
    /**
     * The controller is both the data source and the root input object, which getChildren
     * recognises by identity.
     */
    ArtifactController mController = null;

    public AppExplorerTreeContentProvider(ArtifactController theController)
    {
        mController = theController;
    }

    /**
     * Any element other than the controller is cast to ArtifactItem, so an object of another type
     * throws ClassCastException.
     */
    public Object[] getChildren(Object parentElement)
    {
        // this routine is called with the controller as the input
        // and also by the tree viewer to open the children for
        // an element
        if (parentElement == mController)
            return mController.getProjectArtifacts();
        else
            return mController.getArtifactChildren((ArtifactItem) parentElement);
    }

    public Object getParent(Object element)
    {
        if (element instanceof ArtifactController)
        {
            return null;
        }
        else
        {
            // Expect that this is an Artifact Item
            ArtifactItem item = (ArtifactItem) element;

            // The project check must come first, because the category, artifact and file tests
            // below assume a non-project item.
            if (item instanceof ProjectArtifactItem)
            {
                // project nodes hang directly off the controller.
                return mController;
            }
            else if (item.isCategory())
            {
                // A category owned directly by a project is top-level, so its parent is the
                // project node; a nested category's parent is a node wrapping its owning artifact.
                if (item.getCategoryOwner() instanceof ProjectArtifact)
                {
                    // if the owner is a project, then this is a top level
                    // category.
                    return new ProjectArtifactItem(item.getProject());
                }
                else
                {
                    return new ArtifactItem(item.getCategoryOwner());
                }
            }
            else if (item.isArtifact())
            {
                // An artifact without an owner hangs directly under its project; otherwise it sits
                // under its category if the controller knows one, else under its owner.
                ArtifactCategory cat = mController.getArtifactCategory(item.getArtifact());
                if (item.getArtifact().getOwner() == null)
                {
                    return new ProjectArtifactItem(item.getArtifact().getProject());
                }
                if (cat != null)
                {
                    // parent of an artifact is its category...
                    return new ArtifactItem(cat, item.getArtifact().getOwner());
                }
                else
                {
                    return new ArtifactItem(item.getArtifact().getOwner());
                }
            }
            else if (item.isFile())
            {
                // Web app roots and root source folders are shown directly under the project node,
                // so their real parent directory is skipped.
                if (item.isWebApp() || (item.getFile().isDirectory() && mController.isRootSrcFolder(item.getProject(), item.getFile())))
                {
                    return new ProjectArtifactItem(item.getProject());
                }
                File parentFile = item.getFile().getParentFile();
                boolean isSrc = item.isSrc();
                boolean isRootSrc = item.isSrcContainer();
                if (isRootSrc)
                    return new ProjectArtifactItem(item.getProject());
                else if (isSrc)
                {
                    // The Java model decides a source item's parent. A package's parent is its
                    // source container folder, flagged as a container. Any other element takes the
                    // file's parent directory, which is flagged as a container only when the Java
                    // parent is a package fragment root.
                    IResource rsrc = AppExplorerTreeViewer.getItemResource(item);
                    if (rsrc != null)
                    {
                        IJavaElement jElement = JavaCore.create(rsrc);
                        if (jElement != null)
                        {
                            if (jElement instanceof IPackageFragment)
                            {
                                parentFile = item.getProject().getSrcContainerFolder(item.getFile());
                                return new ArtifactItem(parentFile, item.getWebApp(), item.getProject(), true, true);
                            }
                            else
                            {
                                rsrc = jElement.getParent().getResource();
                                return new ArtifactItem(parentFile, item.getWebApp(), item.getProject(), true,
                                                        (jElement.getParent() instanceof IPackageFragmentRoot));

                            }
                        }
                    }
                    // This is the fallback when no workspace resource or Java element exists: the
                    // parent is treated as a plain source folder, not as a container.
                    assert (parentFile != null);
                    return new ArtifactItem(parentFile, item.getWebApp(), item.getProject(), true, false);
                }
                else if (item.getWebApp() != null && item.getProject().getWebAppForFile(parentFile) == null)
                    // a folder mapped into the web app stands under the web app
                    return new ArtifactItem(UrlUtil.getUrlFile(item.getWebApp().getRootUrl()), item.getWebApp(), item.getProject(), false, false);
                else
                    return new ArtifactItem(parentFile, item.getWebApp(), item.getProject(), false, false);
            }
            else
                return null;
        }
    }

    /**
     * Project root items always report children; any other item has children only when the
     * controller counts at least one defined artifact.
     */
    public boolean hasChildren(Object element)
    {
        if (((ArtifactItem) element).isProjectRootItem())
            return true;
        return mController.getCountDefinedArtifacts((ArtifactItem) element) > 0;
    }

    /**
     * The input is ignored, and the top level is always the controller's project list, the same
     * list getChildren returns for the controller.
     */
    public Object[] getElements(Object inputElement)
    {
        return mController.getProjectArtifacts();
    }

    public void dispose()
    {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }
}
