/*
 * Holds the collection state for one file artifact: artifacts referenced by owner, files the
 * document references, file dependencies and files queued for validation. These sit on top of the
 * defined artifacts and type references kept by the parent class. A repeated reference to the same
 * target is merged into the existing entry as an extra location, so each entry lists every place
 * its target appears. The helper also carries the web app and file artifact manager that
 * collectors reach through it. Its real owner starts as the collected file and can be replaced.
 */
package com.m7.wide.project.artifact.collectors.helper;

import com.m7.wide.LogMgr;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactRef;
import com.m7.wide.project.artifact.ArtifactRefLocation;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.IFileArtifactMgr;
import com.m7.wide.project.artifact.WebAppArtifact;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DocArtifactCollectionHelper extends ArtifactCollectionHelper{
		/**
		 * Keyed by the entry's own key, so a later reference that yields an equal key is merged
		 * into the existing entry.
		 */
		private Map<ReferenceEntry.Key, ReferenceEntry> mReferencedArtifacts = new HashMap<ReferenceEntry.Key, ReferenceEntry>();
		/**
		 * A set, so a dependency equal in source and dest to one already present is dropped, and
		 * the first entry keeps its flag and ref type.
		 */
		private Set<FileDependancyEntry> mDependsOnFileArtifacts = new HashSet<FileDependancyEntry>();
		/**
		 * Keyed by destination file alone, so every reference to the same file shares one entry.
		 */
		private Map<File, FileReferenceEntry> mReferencedFiles = new HashMap<File, FileReferenceEntry>();

		
		private final Set<File> mValidationFiles = new HashSet<File>();
		
		/** 
		 * The artifact being collected for all the
		 * visitors.
		 */
		private IFileArtifact mFileToCollectFrom;
		/**
		 * The real owner of this artifactFile.
		 */
		private IArtifact     mRealOwnerArtifact;
		private WebApp mWebApp;
		private IFileArtifactMgr mArtifactFileMgr;

	public DocArtifactCollectionHelper(IFileArtifact fileArtifact, IFileArtifactMgr mgr, WebProject project, WebApp webApp) {
		super(project);
		mFileToCollectFrom = fileArtifact;
		mProject = project;
		mWebApp = webApp;
		mArtifactFileMgr = mgr;
		// Until setRealArtifactOwner is called, the real owner is the file being collected.
		mRealOwnerArtifact = fileArtifact;
	}
	
	public void setRealArtifactOwner(IArtifact artifact){
		mRealOwnerArtifact = artifact;
	}
	
	public IArtifact getRealArtifactOwner(){
		return mRealOwnerArtifact;
	}
	
	
	  /**
	   * Add a Resource reference to this entry source
	   */
	  public ArtifactRefLocation addReferencedArtifact(IArtifact artifact, ArtifactRef ref, boolean validateOnContentChange, int offset, int len, byte refType) {
	    // The new entry is built before the lookup and stored only when its key is new; its
	    // constructor-made location is then returned. Otherwise the new entry is discarded and the
	    // existing one gains a location, and its validate flag can only turn on. For example, two
	    // references with equal keys at offsets 10 and 40 give one entry with locations at 10 and
	    // 40.
	    ReferenceEntry refEntry = new ReferenceEntry(artifact, ref, validateOnContentChange, offset, len, refType);
		ArtifactRefLocation result;
	    if (!mReferencedArtifacts.containsKey(refEntry.getKey())) {
	      mReferencedArtifacts.put(refEntry.getKey(), refEntry);
	      result = refEntry.getFirstLocation();
	    }
	    else {
	      ReferenceEntry entry = mReferencedArtifacts.get(refEntry.getKey());
	      if (entry.getValidateOnContentChange() == false) {
	        entry.setValidateOnContentChange(validateOnContentChange);
	      }
	      
	      result = entry.addLocation(offset, len, refType);
	    }
	    assert result != null;
	    
	    return result;
	  }

	  /**
	   * Add a File reference to this entry source
	   */
	  public ArtifactRefLocation addReferencedFile(File file, boolean validateOnContentChange, int offset, int len, byte refType) {
	    assert file != null;
	    
	    // Merges the same way as addReferencedArtifact, keyed by the destination file.
	    FileReferenceEntry refFilentry = new FileReferenceEntry(file, validateOnContentChange, offset, len, refType);
		ArtifactRefLocation result;
	    if (!mReferencedFiles.containsKey(refFilentry.getDest())) {
	      mReferencedFiles.put(refFilentry.getDest(), refFilentry);
	      result = refFilentry.getFirstLocation();
	    }
	    else {
	      FileReferenceEntry entry = mReferencedFiles.get(refFilentry.getDest());
	      if (entry.getValidateOnContentChange() == false) {
	        entry.setValidateOnContentChange(validateOnContentChange);
	      }
	      
	      result = entry.addLocation(offset, len, refType);
	    }
	    return result;
	  }
	  
	  /**
	   * Add a source File (for js files, Java Files, etc) as dependant on this file
	   */
	  public void addDependsOnFile(IArtifact src, File dest, boolean markOwnerFileAsDependant, int refType){
	  	FileDependancyEntry entry = new FileDependancyEntry(src, dest, markOwnerFileAsDependant, refType);
	  	mDependsOnFileArtifacts.add(entry);
	  }
	  
	  public Set<FileDependancyEntry> getDependsOnFileArtifacts() {
	  	return this.mDependsOnFileArtifacts;
	  }
		
	public IFileArtifact getArtifactFileBeignCollected() {
		return mFileToCollectFrom;
	}


	public Collection<ReferenceEntry> getReferencedArtifacts() {
		return mReferencedArtifacts.values();
	}
	public Collection<FileReferenceEntry> getReferencedFiles() {
		return mReferencedFiles.values();
	}
	public WebApp getWebApp() {
		return mWebApp;
	}

	public IFileArtifactMgr getFileArtifactMgr() {
		return mArtifactFileMgr;
	}

	public void addValidateFile(File file) {
		mValidationFiles.add(file);
	}

	public Set<File> getValidationFiles(){
		return mValidationFiles;
	}

	public WebAppArtifact getWebAppArtifact(){
		// Any Throwable from the manager is logged and turned into null, so callers must handle a
		// null result.
		try {
			return mArtifactFileMgr.getWebAppArtifact(getWebApp());
		} catch (Throwable t) {
	    	LogMgr.getUnhandledExceptionLogger().error(t);
	    	return null;
		}				
	}
	

	public void updateCollectionDate(IFileArtifact fa) {
		mArtifactFileMgr.updateCollectionDate(fa);
		
	}

}
