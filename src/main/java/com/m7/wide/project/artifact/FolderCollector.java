/*
 * Walks a folder tree with a FileVisitor, registering an artifact in the manager for each file not
 * yet known and updating each known one. The walk only records further work: new folders go into a
 * map so that their children can find a parent artifact, and web-app folders, new files and
 * updated files go into lists. Afterwards collectFiles processes web.xml for each web app, then
 * the document artifacts of new files, then those of updated files, and stops early when progress
 * is cancelled. It sets the map and the added-files list to null when done, so an instance
 * supports only one collectFiles call.
 */
package com.m7.wide.project.artifact;

import com.m7.util.FileVisitor;
import com.m7.wide.ITaskProgress;
import com.m7.wide.LogMgr;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * a collector that recursively scans a folder and creates and adds it artifacts to
 * the database. 
 */
public class FolderCollector
{
	private IFileArtifactFactory mFactory;
	private File mFolder;
	private IFileArtifactMgr mMgr;
	private IFileArtifact mRootArtifact;
	/**
	 * When false, a file not yet in the database is logged as an error, but it is still created
	 * and added.
	 */
	private boolean mAlwaysAdd;
	private WebProject mProject;

    /**
     * map of folders added by this collector to their artifacts 
     */
    private HashMap mFoldersMap = new HashMap(4);

	/**
	 * Filled during the walk and processed in later passes, after every artifact from the walk has
	 * been registered.
	 */
	private ArrayList mAddedFiles = new ArrayList();
	private ArrayList mFilesToUpdate = new ArrayList();
    private ArrayList mWebAppArtifacts = new ArrayList();
    
    /**
     * create a folder collector.
     * scans the folder referred to by folderArtifact collecting all the artifacts.
     * the root itself is included in the collect.
     */
    public FolderCollector(WebProject project, IFileArtifact folderArtifact, IFileArtifactFactory factory, 
            IFileArtifactMgr mgr, boolean alwaysAdd)
    {
        this(project, new File(folderArtifact.getFullPathUrl().getPath()), folderArtifact, factory, mgr, alwaysAdd);
    }

	/**
	 * create a folder collector.
	 * scans the given folder collecting all the artifacts.
     * the root itself is included in the collect.
	 */
	public FolderCollector(WebProject project, File folder, IFileArtifact folderArtifact, 
            IFileArtifactFactory factory, IFileArtifactMgr mgr,
            boolean alwaysAdd)
	{
        assert folder.exists() && folder.isDirectory();
		mFolder = folder;
		mFactory = factory;
		mRootArtifact = folderArtifact;
		mAlwaysAdd = alwaysAdd;
        mProject = project;
        mMgr = mgr;

	}
        
    public void collectFiles(final Set<File> collecteFilesInSameSession, ITaskProgress progress,
    		Set<File> extraFilesNeedingValidation)
    {
    	// The folder is checked again here because the constructor's assertion does not run when
    	// assertions are disabled.
    	if (mFolder.isDirectory() && mFolder.exists())
    	{
    		// Seeds the map with the root, so that entries directly under the folder find their
    		// parent without asking the factory.
    		mFoldersMap.put(mFolder, mRootArtifact);
    		// Under single-root mapping, each new artifact is created under an explicit parent;
    		// otherwise the factory's ensureFileArtifact creates and places it.
    		final boolean isSingleRoot = mProject.getFolderMapper().isSingleRootMapping();
    		
            new FileVisitor(mFolder)
            {
                public boolean visit(File file)
                {
                	// SUPPORT FOR EMACS - AVOID TEMPORARY FILES:
                	if (file.getName().startsWith(".#")) //$NON-NLS-1$
                		return false;
                    // Emacs lock files starting with ".#" are skipped before any lookup, so they
                    // never become artifacts.
                    IFileArtifact oldArtifact = null;
                	try
                    {
                        oldArtifact = mMgr.getFileArtifact(file);

                        if (!mAlwaysAdd && oldArtifact == null)
                        {
                            ArtifactMgr.getLogger().error("file artifact " + file + " is not in the database");  //$NON-NLS-1$  //$NON-NLS-2$
                        }

                        IFileArtifact parentArtifact = null;
                        if (isSingleRoot)
                        {
							// Only folders created during this walk are in the map. A folder that
							// already had an artifact is never added, so its children get their
							// parent through ensureFileArtifact.
							parentArtifact = (IFileArtifact) mFoldersMap.get(file.getParentFile());
							if (parentArtifact == null)
								parentArtifact = mFactory.ensureFileArtifact(file.getParentFile(), true);
                        }
                        if (oldArtifact == null)
                        {
                            IFileArtifact f;
                            if (isSingleRoot)
                            {
	                            // createFileArtifact only builds the artifact, so it must be added
	                            // to the manager explicitly, unlike the ensureFileArtifact branch.
	                            f = mFactory.createFileArtifact(file, file.isDirectory(), parentArtifact);
	                            mMgr.addFileArtifact(f);
							}
                            else
							{
								f = mFactory.ensureFileArtifact(file, file.isDirectory());
							}

                            if (f.isDirectory())
                            {
                                // Recording the new folder lets its children, visited later, take
                                // it as their parent.
                                mFoldersMap.put(file, f);
								
								//pick up WebAppArtifacts to scan for descriptor references later
								if (f instanceof WebAppArtifact)
								{
									// Web-app folders are kept so that their web.xml is collected
									// after the walk, before any document artifacts.
									mWebAppArtifacts.add(f);
								}
						   	}
                            else
                            {
                               	mAddedFiles.add(f);
                            }
                        }
                        else
                        {
                            // FILE WAS COLLECTED BEFORE, UPDATE ITS ARTIFACTS: 
                            mMgr.updateFileArtifact(oldArtifact);
						   	// The file is updated in the manager now, and its document artifacts
						   	// are collected in the third pass with the new-file flag set to false.
						   	mFilesToUpdate.add(oldArtifact);
                        }
                    }
                    catch (Throwable e)
                    {
						// Any failure on one file is logged, and the walk goes on with the next
						// file.
						LogMgr.getUnhandledExceptionLogger().error("failed coolecting from artifact:"+file, e); //$NON-NLS-1$
                    }
                    return file.isDirectory();
                }
            };
            
            // The map is released once the walk is done; a later call of collectFiles on this
            // instance would fail at the first put.
            mFoldersMap = null;

			//now we have all web artifacts, process them:
        	Iterator iterWebApps = mWebAppArtifacts.iterator();
        	// Cancellation is checked before each web app; once cancelled, the remaining ones are
        	// skipped.
        	while (iterWebApps.hasNext() && !progress.isCanceled())
			{
				WebAppArtifact wappArt = (WebAppArtifact) iterWebApps.next();
	
				try
				{
					// Only ArtifactException is caught here, so any other throwable from web.xml
					// collection leaves collectFiles.
					mMgr.collectWebXml(collecteFilesInSameSession, extraFilesNeedingValidation, wappArt, progress);
	            }
				catch (ArtifactException e)
				{
					LogMgr.getUnhandledExceptionLogger().error("failed collecting webApp artifact:"+wappArt.getFullPathUrl(), e); //$NON-NLS-1$
	    		}
			}
        	        
            for (Iterator iter = mAddedFiles.iterator(); iter.hasNext() && !progress.isCanceled();)
            {
            	IFileArtifact fileArtifact = (IFileArtifact) iter.next();
            	try
            	{
					// The true flag marks these as newly added files, in contrast to the false
					// flag that the update pass passes.
					mMgr.collectDocumentArtifacts(collecteFilesInSameSession, fileArtifact, true, progress, 
							extraFilesNeedingValidation);
				}
            	catch (Throwable e)
            	{
					LogMgr.getUnhandledExceptionLogger().error("failed collecting artifacts:"+fileArtifact.getFullPathUrl(), e); //$NON-NLS-1$
            	}
			}
			// Released after the pass, which also makes this instance unusable for another
			// collectFiles call.
			mAddedFiles = null;

			
			for (Iterator iter = mFilesToUpdate.iterator(); iter.hasNext() && !progress.isCanceled();)
			{
				IFileArtifact fileArtifact = (IFileArtifact) iter.next();
				try
				{
					mMgr.collectDocumentArtifacts(collecteFilesInSameSession, fileArtifact, false, progress, 
							extraFilesNeedingValidation);
				}
				catch (Throwable e)
				{
					LogMgr.getUnhandledExceptionLogger().error("failed collecting artifacts:"+fileArtifact.getFullPathUrl(), e); //$NON-NLS-1$
				}
				
			}
    	}
    }

}
