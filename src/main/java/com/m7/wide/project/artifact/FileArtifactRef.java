package com.m7.wide.project.artifact;

import com.m7.wide.LogMgr;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.net.MalformedURLException;

public class FileArtifactRef extends ArtifactRef
{
    File mFile;

    public FileArtifactRef(File file)
    {
        // The parent folder becomes the owner file. A file without a parent gives a null owner
        // file, which fails the constructor's assertion.
        super(file.getParentFile(), "file", null, file.getName()); //$NON-NLS-1$
        mFile = file;
    }

    public File getRefFile()
    {
        return mFile;
    }

    /**
     * @param owner must be an instance of IFileArtifact
     * @param project the project in which the artifact will be created
     * @param inWeb if it will be in web or not
     * @return a new FileArtifact for the referenced file, or null if the file
     * could not be converted to a URL.
     */
    public IArtifact createArtifact(IArtifact owner, WebProject project, boolean inWeb)
    {
        // The owner must be an IFileArtifact. The created artifact is always a file, never a
        // directory.
        assert owner instanceof IFileArtifact;
        try
        {
            return new FileArtifact(mFile.toURL(), false, (IFileArtifact) owner, project, inWeb);
        }
        catch (MalformedURLException e)
        {
           LogMgr.getUnhandledExceptionLogger().error("FileArtifactRef createRef failed for:"+mFile, e); //$NON-NLS-1$
           // Callers get null when the file cannot be turned into a URL.
           return null;
        }
    }
}
