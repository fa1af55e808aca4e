/*
 * Holds the configuration of one library version: where to download it, its license, named groups
 * of jar entries, and how to recognize an already installed copy. JarLibReader fills an instance
 * through the setters and setJarGroup, after which the group queries read the shared map from
 * group name to jar list. An installed copy is checked by opening a jar at a configured relative
 * path under a given directory and reading one manifest attribute, whose value must begin with
 * this entry's version string.
 */
package com.m7.wide.webapp.jarlib;

import com.m7.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class JarLibInfo {
    /**
     * One jar entry of a group; it keeps default Object equality, so group lookups match the same
     * instance, not an equal description.
     */
    public static class LibraryJar {
        private String mJarName;
        private String mJarLib;
        private String mJarDescription;
        private boolean mRequired;
        
        private File mJarFile;
        
        public String getJarName() { return mJarName; }
        public void setJarName(String jarName) { mJarName = jarName; }

        public String getJarLib() { return mJarLib; }
        public void setJarLib(String jarLib) { mJarLib = jarLib; }

        public String getJarDescription() { return mJarDescription; }
        public void setJarDescription(String description) { mJarDescription = description; }
        
        public File getJarFile() { return mJarFile; }
        public void setJarFile(File jarFile) { mJarFile = jarFile; }
        
        public boolean isRequired() { return mRequired; }
        public void setRequired(boolean required) { mRequired = required; }
    }
    
    private String mVersion;
    private String mBeaUrl;
    private String mDownloadSiteName;
    private String mBeaUrlVersion;
    private File mLicense;
    
    /**
     * Maps each group name to its list of LibraryJar; mJarGroupNames keeps the names in
     * configuration order, which the map need not keep.
     */
    private Map mJarGroup;
    private List mJarGroupNames;
    
    private String mManifestJarPath;
    private String mManifestKey;
    
    public String getVersion() { return mVersion; }
    public void setVersion(String version) { mVersion = version; }
    
    /**
     * Must be called before getAllRequiredJars, getRequiredJars or getLibraryJarGroup, since they
     * dereference the map.
     */
    void setJarGroup(Map jarGroup, List groupNames) { 
        mJarGroup = jarGroup; 
        mJarGroupNames = groupNames; 
    }
    
    /**
     * Concatenates every group's list into a new list, in the map's iteration order rather than
     * getGroupNames order.
     */
    public List getAllRequiredJars() {
        List list = new ArrayList();
        Iterator iter = mJarGroup.values().iterator();
        while (iter.hasNext()) {
            List jars = (List)iter.next();
            list.addAll(jars);
        }
        return list;
    }
    
    /**
     * Returns the stored list itself for a known group, and the shared immutable empty list for an
     * unknown name.
     */
    public List getRequiredJars(String groupName) {
        if (mJarGroup.containsKey(groupName)) {
            return (List)mJarGroup.get(groupName); 
        }
        return Collections.EMPTY_LIST;
    }
    
    /**
     * Scans the groups and returns the key of the first list that contains this instance, or null
     * when none does.
     */
    public String getLibraryJarGroup(LibraryJar libJar) {
        Iterator iter = mJarGroup.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            List jars = (List)entry.getValue();
            if (jars.contains(libJar)) {
                return (String)entry.getKey();
            }
        }
        return null;
    }
    
    public List getGroupNames() { return mJarGroupNames; }

    public String getBeaUrl() { return mBeaUrl; }
    public void setBeaUrl(String beaUrl) { mBeaUrl = beaUrl; }
    
    /**
     * Falls back to a fixed site name when none was configured.
     */
    public String getDownloadSiteName() { return (mDownloadSiteName != null) ? mDownloadSiteName : "BEA"; }
    public void setDownloadSiteName(String name) { mDownloadSiteName = name; }
    
    public String getBeaUrlVersion() { return mBeaUrlVersion; }
    public void setBeaUrlVersion(String beaUrlVersion) { mBeaUrlVersion = beaUrlVersion; }
    
    public File getLicense() { return mLicense; }
    public void setLicense(File license) { mLicense = license; }
    
    public String getManifestJarPath() { return mManifestJarPath; }
    public void setManifestJarPath(String manifestJarPath) { mManifestJarPath = manifestJarPath; }
    
    public String getManifestKey() { return mManifestKey; }
    public void setManifestKey(String manifestKey) { mManifestKey = manifestKey; }
    
    /**
     * Resolves the manifest jar path against the given install directory; without a manifest key
     * there is nothing to check, so the result is false.
     */
    public boolean isValidVersion(File file) {
        if (getManifestKey() != null) {
            File jarFile = new File(file, getManifestJarPath());
            return isValidManifest(jarFile, getManifestKey(), getVersion());
        }
        return false;
    }
    
    public String getManifestVersion(File file) {
        if (getManifestKey() != null) {
            File jarFile = new File(file, getManifestJarPath());
            return getManifestVersion(jarFile, getManifestKey());
        }
        return null;
    }
    
    /**
     * Prefix match: an expected version "8.1" accepts a manifest value "8.1.4", while a missing
     * jar, manifest or attribute gives null and so false.
     */
    public boolean isValidManifest(File jarfile, String keyValue, String theVersion) {
        String version = getManifestVersion(jarfile, keyValue);
        if (version != null && version.startsWith(theVersion)) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads only the manifest from the jar stream, looking up keyValue as an attribute name.
     */
    public String getManifestVersion(File jarfile, String keyValue) {
        if (!jarfile.exists()) return null;
        
        URL url = FileUtil.getFileUrl(jarfile);
        // Checked only when assertions are enabled.
        assert url.getPath().endsWith(".jar");
        
        String version = null;
        JarInputStream jin = null;
        try {
            jin = new JarInputStream(url.openStream());
            Manifest mf = jin.getManifest();
            // a jar without a manifest has no version
            if (mf == null) return null;
            Attributes.Name name = new Attributes.Name(keyValue);
            version = (String)mf.getMainAttributes().get(name);
            // Main attributes take precedence; otherwise the first per-entry section holding the
            // key wins, in the manifest's entry-map order.
            if (version == null) {
                Iterator iter = mf.getEntries().values().iterator();
                while (iter.hasNext()) {
                    Attributes attrs = (Attributes)iter.next();
                    version = (String)attrs.get(name);
                    if (version != null) break;
                }
            }
        } catch (IOException e) {
            // unreadable jar: return what was found so far
        } finally {
            // Closing also closes the underlying URL stream; a failure here is ignored because the
            // version has already been read.
            if (jin != null) {
                try {
                    jin.close();
                } catch (IOException e1) { }
            }
        }
        
        return version;
    }
}
