package com.m7.wide.jstudio.newwizards;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.UrlMarker;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.SwingUtilities;

public abstract class NewFileWizard extends NewArtifactWizard {
    private NewFilePage mNewFilePage;
    private File mInitialFile;
    private File mTemplateFile;
    private boolean mOpenEditor = true;
    
    public NewFileWizard() {
        setWindowTitle(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.actionsBaseName(),
                                                                   "newwizards.file.windowTitle"));
    }
    
    /**
     * Before addPages creates the page, the file is held in mInitialFile and applied there.
     * setFileLocation shares that field, so the later of the two calls wins, and it is applied
     * through setFile either way.
     */
    public void setFile(File file) {
        if (mNewFilePage != null) {
            mNewFilePage.setFile(file);
        } else {
            mInitialFile = file;
        }
    }

    /**
     * This method returns the file as chosen by the user on the
     * wizard pages. It is guaranteed to be non-null when the 
     * wizard is finished successfully.
     */
    public File getFile() {
        // Null until addPages has created the page.
        return mNewFilePage != null ? mNewFilePage.getFile() : null;
    }

    /**
     * This method returns the file location as chosen by the user
     * on the wizard pages.
     * The file may not exist at the time of this call.
     */
    public File getFileLocation() {
        return mNewFilePage != null ? mNewFilePage.getFileLocation() : null;
    }

    public void setFileLocation(File file) {
        if (mNewFilePage != null) {
            mNewFilePage.setFileLocation(file);
        } else {
            mInitialFile = file;
        }
    }

    /**
     * Sets whether an editor is opened on the new file. Must be called
     * before the wizard is finished.
     */
    public void setOpenEditor(boolean openIt) {
        mOpenEditor = openIt;
    }
    
    protected URL[] getRestrictedRootUrls() {
        return null;
    }
      
    /**
     * @return the URL to the template file for the new file. If null
     * the file is created empty.
     */
    protected URL getTemplateFileUrl() {
        return null;
    }
    
    /**
     * This allows to determine if the extension is fixed and not changeable
     * by the user or not.
     * By default (if this method returns null), the extension is computed from
     * the template file (see getTemplateFileUrl()).
     */
    protected String getStrictExtension() {
        return null;
    }
    
    /**
     * This default implementation reads the template file, if any, and returns 
     * its content as a string.
     */
    protected String computeFileContent() {
        // An unreadable template gives an empty new file rather than a failed wizard.
        if (mTemplateFile != null) {
            try {
                // Decoded with the platform default charset, which matches the plain getBytes()
                // encoding in performFinish.
                return new String(FileUtil.readFile(mTemplateFile));
            } catch (IOException e) {
                return "";
            }
        } else {
            return "";
        }
    }
    
    //---------- Overrides from Wizard ----------------
    
    /**
     * @see Wizard#addPages();
     */
    @Override
    public void addPages() {
        String defaultExtension = null;
        URL templateUrl = getTemplateFileUrl();
        if (templateUrl != null) {
            mTemplateFile= UrlUtil.getUrlFile(templateUrl);
            assert (mTemplateFile.isFile() && mTemplateFile.exists());
            defaultExtension = FileUtil.getFileExtension(
                    mTemplateFile.getName());
        }
        
        // A strict extension replaces the one taken from the template and also locks it against
        // user edits.
        String extension = getStrictExtension();
        boolean isStrictExtension = false;
        if (extension != null) {
            isStrictExtension = true;
            defaultExtension = extension;
        }
        
        mNewFilePage = new NewFilePage(getPlugin().getWebApp(),
                                       defaultExtension,
                                       isStrictExtension,
                                       getRestrictedRootUrls());
        addPage(mNewFilePage);
        // Applied only after the page exists. From here on, setFile and setFileLocation go
        // straight to the page.
        if (mInitialFile != null) {
            mNewFilePage.setFile(mInitialFile);
        }
    }

    /**
     * @see Wizard#performFinish()
     */
    @Override
    public boolean performFinish() {
        File destFile = getFile();

        // No file chosen: nothing is created and finishing reports failure.
        if (destFile == null) {
            return false;
        }
        
        byte[] content = computeFileContent().getBytes();
        
        //-- Create new file.
        try {
            WideEnv.getEnv().createFile(destFile, new ByteArrayInputStream(content));
        } catch (IOException ex) {
            // On a failed creation no editor is opened and finishing reports failure.
            MessageDialog.showError(ex.getMessage());
            return false;
        }
        
        if (mOpenEditor) {
            final UrlMarker marker = new UrlMarker(FileUtil.getFileUrl(destFile),
                                                   getPlugin().getWebApp());
            // The editor opens on the event thread only after performFinish has returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    marker.open();
                }
            });
        }
        return true;
    }
}
