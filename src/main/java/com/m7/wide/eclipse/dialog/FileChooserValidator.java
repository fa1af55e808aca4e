/*
 * Decides whether the current selection in FileChooser's tree may be confirmed, returning an error
 * status with an empty message or an OK status.
 */
package com.m7.wide.eclipse.dialog;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.eclipse.jstudio.Plugin;

import java.io.File;
import java.net.URL;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

class FileChooserValidator implements ISelectionStatusValidator
{
    private boolean mIsChooseFolder;
    private URL[] mRootUrls;
    
    
    /**
     * 
     * @param rootUrls allowed paths
     */
    public FileChooserValidator(URL[] rootUrls, boolean isChooseFolder)
    {
        mRootUrls = rootUrls;
        mIsChooseFolder = isChooseFolder;
    }
    
    public IStatus validate(Object[] selection)
    {
        int nSelected = selection.length;
        String pluginId = Plugin.getDefault().getBundle().getSymbolicName();
        if (nSelected == 0 || nSelected > 1)
        {
            return new Status(IStatus.ERROR, pluginId, IStatus.ERROR,"",null); // No single selection.
        }
        Object curr = selection[0];
        // Elements that are not resources, or that have no filesystem location, fall through to
        // OK.
        if (curr instanceof IResource && ((IResource)curr).getLocation() != null)
        {
            IResource resource = (IResource) curr;
            File selFile = resource.getLocation().toFile(); 
            // In folder mode any resource passes this step.
            if (!mIsChooseFolder && !selFile.isFile())
            {
                return new Status(IStatus.ERROR, pluginId, IStatus.ERROR,"",null); // Not a file.
            }
            if(mRootUrls != null)
            {
                boolean isValid = false;
                // Unlike the tree filter, only containment counts here. The selection must lie
                // inside a root, so ancestor folders that the tree shows on the way to a root
                // cannot be confirmed.
                for(int i = 0; i < mRootUrls.length; i++)
                {
                    if(UrlUtil.isParentUrl(mRootUrls[i], FileUtil.getFileUrl(selFile)))
                    {
                        isValid = true;
                        break;
                    }
                }
                if(!isValid) 
                {
                    return new Status(IStatus.ERROR, pluginId, IStatus.ERROR,"",null); // Outside the allowed paths.
                }
            }
        }
        return new Status(IStatus.OK, pluginId, IStatus.OK,"",null); // ok
    }
}
