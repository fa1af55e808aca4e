/*
 * Holds the choices made in the web service library dialog as a plain mutable bean that is passed
 * between wizard pages. The jar-lib descriptors come lazily from a JarLibReader built on the
 * jarlib directory and are cached in the list field. getJarLibInfo matches the selected library
 * version against that list to find the active descriptor. The WsLibraryManager is also created
 * lazily from the stored manager name. clone is shallow, so a copy shares the lists, files, reader
 * and manager with the original.
 */
package com.m7.wide.eclipse.library;

import com.m7.util.FileUtil;
import com.m7.wide.ConfigException;
import com.m7.wide.webapp.jarlib.JarLibInfo;
import com.m7.wide.webapp.jarlib.JarLibReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WsLibraryConfig implements Cloneable {
	/**
	 * Configure what user entered in the new or edit WS library dialog.
	 * <li> Choose download from BEA or exisiting lib from local disk
	 * <li> Choose library version
	 * <li> Choose library jars
	 * <li> Library name
	 */
	
	private String mLibraryName;
	private String mLibraryLabel;
	private List	mJarLibInfolist;
	private File 	mDownloadScratchLocation;
	private File 	mLibraryLocation;
	private File 	mLibraryLocation2;
	
	private boolean isDownloadFromBea;
	private String 	mLibraryVersion;
	private String  mLibraryExactVersion;
	private List	mLibraryJars;
	private String  mLibraryManagerName;
	private WsLibraryManager mManager;

	private JarLibReader mReader;

	/**
	 * Only the manager name is stored here; the manager itself is built on the first
	 * getWsLibraryManager call.
	 */
	public WsLibraryConfig(File jarlibDir, String libraryManagerName) throws ConfigException {
		mLibraryManagerName = libraryManagerName;
		mReader = new JarLibReader(FileUtil.getFileUrl(jarlibDir));
	}
	
	/**
	 * Created once and then reused, so every caller of this config sees the same manager instance.
	 */
	public WsLibraryManager getWsLibraryManager() {
		if(mManager == null){
			mManager = new WsLibraryManager(mLibraryManagerName);
		}
		return mManager;
	}
	
	public String getLibraryName() {
		return mLibraryName;
	}

	public void setLibraryName(String libraryName) {
		this.mLibraryName = libraryName;
	}

	public boolean isDownloadFromBea() {
		return isDownloadFromBea;
	}

	public void setDownloadFromBea(boolean isDownloadFromBea) {
		this.isDownloadFromBea = isDownloadFromBea;
	}

	public File getDownloadScratchLocation() {
		return mDownloadScratchLocation;
	}

	public void setDownloadScratchLocation(File downloadScratchLocation) {
		this.mDownloadScratchLocation = downloadScratchLocation;
	}

	public File getLibraryLocation() {
		return mLibraryLocation;
	}

	public void setLibraryLocation(File existingLib) {
		this.mLibraryLocation = existingLib;
	}
	
	public File getLibraryLocation2() {
		return mLibraryLocation2;
	}

	public void setLibraryLocation2(File libraryLocation2) {
		this.mLibraryLocation2 = libraryLocation2;
	}

	/**
	 * Versions come back in the same order as getJarLibInfoList, and calling this triggers the
	 * descriptor read if it has not happened yet.
	 */
	public List getJarLibInfoVersions() {
		List list = new ArrayList(getJarLibInfoList().size());
		for (Iterator iter = getJarLibInfoList().iterator(); iter.hasNext();) {
			JarLibInfo info = (JarLibInfo) iter.next();
			list.add(info.getVersion());
		}
		return list;
	}

	/**
	 * The first call reads every descriptor through mReader and caches the result. Setting the
	 * list to null through setJarLibInfoList forces a fresh read on the next call.
	 */
	public List getJarLibInfoList() {
		if (mJarLibInfolist == null) {
			mJarLibInfolist = mReader.getAllJarLibInfo();
		}
		return mJarLibInfolist;
	}

	public void setJarLibInfoList(List jarLibInfos) {
		this.mJarLibInfolist = jarLibInfos;
	}

	public String getLibraryLabel() {
		return mLibraryLabel;
	}

	public void setLibraryLabel(String libraryLabel) {
		this.mLibraryLabel = libraryLabel;
	}

	public String getLibraryVersion() {
		return mLibraryVersion;
	}

	public void setLibraryVersion(String libraryVersion) {
		this.mLibraryVersion = libraryVersion;
	}

	public String getLibraryExactVersion() {
		return mLibraryExactVersion;
	}

	public void setLibraryExactVersion(String libraryExactVersion) {
		this.mLibraryExactVersion = libraryExactVersion;
	}

	public JarLibInfo getJarLibInfo() {
		return getJarLibInfo(getLibraryVersion());
	}

	/**
	 * Linear scan where the first descriptor with an equal version wins, and null means no match.
	 * version must be non-null, because equals is called on it, so getJarLibInfo() throws
	 * NullPointerException until a library version is set.
	 */
	public JarLibInfo getJarLibInfo(String version) {
		for (Iterator iter = getJarLibInfoList().iterator(); iter.hasNext();) {
			JarLibInfo info = (JarLibInfo) iter.next();
			if (version.equals(info.getVersion())) {
				return info;
			}
		}
		return null;
	}
	
	public List getLibraryJars() {
		return mLibraryJars;
	}

	public void setLibraryJars(List libraryJars) {
		this.mLibraryJars = libraryJars;
	}
	
	public boolean allowExistingLib() {
		return mReader.allowExistingLib();
	}
	
	/**
	 * Object.clone copies field references only; Cloneable is implemented, so the null branch is
	 * not reached.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
