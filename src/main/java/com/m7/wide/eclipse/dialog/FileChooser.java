/*
 * Lets the user pick a file or folder, either from a workspace resource tree or, for folders with
 * no root restriction, from the native directory dialog. The tree path builds a selection dialog
 * with a viewer filter and a FileChooserValidator. The filter hides resources outside the allowed
 * roots or rejected by the file filter, and the validator decides which selection enables OK. The
 * last file chosen in the tree is kept in a static field shared by all instances and written to
 * the preference store, so it outlasts both the instance and a restart. Folders chosen natively
 * are remembered under a separate preference key.
 */
package com.m7.wide.eclipse.dialog;

import com.m7.util.FolderFileFilter;
import com.m7.util.UrlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.resources.ResourceKeys;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Shows file and folder choosers for the workspace or the file system.
 */
class FileChooser
{
	// Store the last selected value
	private static File mLastSelectedFile;

	/**
	 * Preference key for the tree chooser's result; chooseFile writes it in both file and folder
	 * mode.
	 */
	private static final String LAST_SELECTED_FILE_PREF_KEY = "lastSelectedFile";
	// Separate key for the last selected folder so that chooseFile does not overwrite it.
	private static final String LAST_SELECTED_FOLDER_PREF_KEY = "lastSelectedFolder";
	
	public FileChooser()
	{
	}

	/**
	 * Returns the chosen file or folder, or null if nothing was chosen.
	 *  
	 * @param theFilter the filter for shown files; a FolderFileFilter makes this a folder chooser
	 * @param rootUrls null or an array of allowed paths
	 */
	public File chooseFile(File initialFile,
                           final FileFilter theFilter,
                           final URL[] rootUrls,
                           Shell activeShell,
                           String label)
	{
		ILabelProvider lp = new WorkbenchLabelProvider();
		ITreeContentProvider cp = new WorkbenchContentProvider();
	    // A FolderFileFilter switches the whole dialog to folder mode: the tree hides files, the
	    // title changes and the validator accepts folders.
	    final boolean isChooseFolder = theFilter instanceof FolderFileFilter;
	    // An explicit label always wins over the filter's description.
	    if (label == null && theFilter != null)
	    {
	        label = theFilter.getDescription();
	    }
	    
		final FileSelectionDialog dialog = new FileSelectionDialog(activeShell, lp, cp, false);
	    if (isChooseFolder)
	    {
	        // Suppress file resources in chooser dialog tree
	        dialog.setChooseFolder(true);
	    }
	    final FileSelectionDialog theDialog = dialog; // for use in local class
	    
        String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), (isChooseFolder) ? "folderChooser.title" : "fileChooser.title");
        dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
        dialog.setAllowMultiple(false);
        dialog.setTitle(title);
        dialog.setMessage(label);

		if (initialFile == null)
		{
			// Restore the last selected value from the preferences store if this is the first time
			if (mLastSelectedFile == null)
			{
				String prefPath = WideEnv.getEnv().getPreferenceManager().getString(LAST_SELECTED_FILE_PREF_KEY);
				if (prefPath != null)
				{
					mLastSelectedFile = new File(prefPath);
				}
			}
			initialFile = mLastSelectedFile;
		}

		if (initialFile != null)
		{
			Path initialPath = new Path(initialFile.getAbsolutePath());
            IResource selObj = null;
			// Folder mode maps the absolute path to the first workspace container at that
			// location, and file mode to the workspace file there. A path with no matching
			// container leaves selObj null.
			if (isChooseFolder)
            {
                IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocation(initialPath);
                if (containers.length != 0)
                {
                    selObj = containers[0];
                }
            }
			else
            {
                selObj = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(initialPath);
            }
            dialog.setInitialSelection(selObj);
		}

        // Projects that contain the allowed root paths
        final Set rootProjects = new HashSet();
        // Projects are resolved once here, so the filter, which runs for each tree element, only
        // does a set lookup. URLs that map to no project are dropped; if none resolve, or the
        // array is empty, the filter hides every resource.
        if(rootUrls != null)
        {
	        for(int i = 0; i < rootUrls.length; i++)
	        {
	        	IProject project = Util.UrlToProject(rootUrls[i]);
	        	if (project != null)
	        	{
	                rootProjects.add(project);
	        	}
	        }
        }
		dialog.addFilter(new ViewerFilter()
		{
			public boolean select(Viewer viewer, Object parentElement, Object element)
	        {
	            // Resources without a filesystem location, and inaccessible ones such as closed
	            // projects, are never shown.
	            if (!(element instanceof IResource) || ((IResource)element).getLocation() == null)
	            {
	                return false;
	            }
	            IResource pathToFilter = (IResource)element;
	            if (!pathToFilter.isAccessible())
	            {
	                return false;
	            }
	            
	            File file = pathToFilter.getLocation().toFile();

	            // Only show resources on the way to or inside one of the allowed roots
	            if (rootUrls != null)
                {
                    if (!rootProjects.contains(pathToFilter.getProject()))
                    {
                        return false;
                    }
                    // A resource passes when it lies inside a root or contains one, so ancestor
                    // folders stay visible and the tree can be expanded down to the roots. For a
                    // root at /ws/p/web, /ws/p and /ws/p/web/a.jsp pass, while /ws/p/src is
                    // hidden.
                    boolean inPath = false;
                    for (int i = 0; i < rootUrls.length; i++)
                    {
                        if (isResourceInPath(pathToFilter, rootUrls[i]))
                        {
                            inPath = true;
                            break;
                        }
                    }
                    if (!inPath)
                    {
                        return false;
                    }
                }
	            // The dialog's show-all state bypasses only the file filter, not the location,
	            // accessibility and root checks above.
	            return theDialog.isShowAll() || theFilter == null || theFilter.accept(file);
	        }
		});

	    dialog.setValidator(new FileChooserValidator(rootUrls, isChooseFolder));
        
	    if (dialog.open() == Window.OK)
		{
			Object element = dialog.getFirstResult();
		    if (element instanceof IResource)
		    {
                // The static field and the preference are updated before returning, so the next
                // call with no initial file starts at this selection.
                mLastSelectedFile = ((IResource)element).getLocation().toFile();
    			WideEnv.getEnv().getPreferenceManager().setString(LAST_SELECTED_FILE_PREF_KEY, mLastSelectedFile.toString());
    			return mLastSelectedFile;
		    }
		}
		return null;
	}

	public File chooseFolder(File initialDir, URL[] rootUrls, Shell activeShell, String label)
	{
	    // Root-restricted folder choices go through the workspace tree so that the roots can be
	    // enforced; otherwise roots play no part.
	    if (rootUrls != null)
        {
	        return chooseFile(initialDir, new FolderFileFilter(), rootUrls, activeShell, label);
        }
	    

		DirectoryDialog dialog = new DirectoryDialog(activeShell);
        if (label != null)
        {
            dialog.setMessage(label);
        }
		String initialPath = null;
		// initialDir and the stored folder are each used only if they exist on disk; if neither
		// does, the filter path is set to null.
		if (initialDir != null && initialDir.exists())
		{
			initialPath = initialDir.getPath();
		}
		else
		{
			// Fall back to the last selected folder from the preferences store
			String prefPath = WideEnv.getEnv().getPreferenceManager().getString(LAST_SELECTED_FOLDER_PREF_KEY);
			if (prefPath != null && new File(prefPath).exists())
			{
				initialPath = prefPath;
			}
		}
		dialog.setFilterPath(initialPath);
		
        // A cancel returns null without changing the stored folder.
        String selectedDirectory = EclipseDialogManager.openModal(dialog);
        if (selectedDirectory == null)
        {
        	return null;
        }
		WideEnv.getEnv().getPreferenceManager().setString(LAST_SELECTED_FOLDER_PREF_KEY, selectedDirectory);
        return new File(selectedDirectory);
	}

    /**
     * @return whether the resource's filesystem location lies inside the root URL or contains it;
     * true if the root URL is null
     */
    private boolean isResourceInPath(IResource resource, URL rootUrl)
    {
    	// Checking both directions lets folders above a root count as in the path. A resource with
    	// no location, or one whose file cannot be turned into a URL, counts as outside.
    	if(rootUrl != null)
        {
        	if (resource.getLocation() == null)
        	{
        	    return false;
        	}
            File resourceFile = resource.getLocation().toFile();
            try
            {
                URL resourceUrl = resourceFile.toURL();                
                if(UrlUtil.isParentUrl(rootUrl, resourceUrl) || UrlUtil.isParentUrl(resourceUrl, rootUrl))
                {
                    return true;
                }
            } 
            catch (MalformedURLException e)
            {
            }
            return false;
        }
        return true;
    }

}
