/*
 * Parses an XML library configuration once, at construction, into one JarLibInfo per lib-version
 * element, keyed by its version text. Each version element supplies download and license
 * locations, which are resolved against the configuration file's directory when relative. It may
 * also hold an existing-lib block naming a jar and manifest key for detecting installed copies,
 * and jar-group elements holding required-jar entries. Callers then look up a version by its exact
 * text or list all versions in descending order.
 */
package com.m7.wide.webapp.jarlib;

import com.m7.util.UrlUtil;
import com.m7.util.XmlUtil;
import com.m7.wide.ConfigException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JarLibReader {
    private URL mUrl;
    /**
     * Maps version text to JarLibInfo; a later lib-version with the same text replaces an earlier
     * one.
     */
    private Map getInfoMap;
    private boolean mExistingLib;

    /**
     * Parsing happens here, so a configuration that cannot be read surfaces as ConfigException
     * from construction.
     */
    public JarLibReader(URL url) throws ConfigException {
        mUrl = url;
        initJarLib();
    }
    
    public boolean allowExistingLib() {
        return mExistingLib;
    }
    
    public JarLibInfo getJarLibInfo(String version) {
        if (getInfoMap.containsKey(version)) {
            return (JarLibInfo)getInfoMap.get(version);
        }
        return null;
    }
    
    public List getAllJarLibInfo() {
        List keys = new ArrayList(getInfoMap.keySet());
        // newest version first
        Collections.sort(keys, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Negating compareTo reverses String order, so the keys "7.0" and "8.1" come out
                // as "8.1", then "7.0".
                return -((Comparable)o1).compareTo(o2);
            }
        });
        
        List list = new ArrayList();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            list.add(getJarLibInfo(key));
        }
        return list;
    }
    
    private void initJarLib() throws ConfigException {
        Element rootNode;
        try {
            rootNode = XmlUtil.parse(mUrl);
        } catch (IOException ex) {
            throw new ConfigException(ex);
        }
        
        getInfoMap = new HashMap();
        
        // The root's existing-lib attribute defaults to true when absent.
        mExistingLib = XmlUtil.getElemBoolAttrValue(rootNode, "existing-lib", true);
        
        // getElementsByTagName matches descendants at any depth, not only direct children; with
        // none, the map stays empty, so lookups return null.
        NodeList versionList = rootNode.getElementsByTagName("lib-version");
        int count = versionList.getLength();
        if (count == 0) return;
        
        for (int i = 0; i < count; i++) {  
            Element versionElem = (Element)versionList.item(i);
            JarLibInfo version = getJarLibInfo(versionElem);
            getInfoMap.put(version.getVersion(), version);
        }
    }
    
    private JarLibInfo getJarLibInfo(Element versionElem) {
        JarLibInfo info = new JarLibInfo();
        File file = UrlUtil.getUrlFile(mUrl);
        
        info.setVersion(XmlUtil.getTagText(versionElem, "version"));
        String beaurl = XmlUtil.getTagText(versionElem, "bea-url");
        // relative locations are resolved against the config file's directory
        if (!beaurl.startsWith("http") && !beaurl.startsWith("file")) {
            // For example "lib/dl.zip" becomes an absolute path under the configuration file's
            // parent directory; the prefix test also lets "https" locations through unchanged.
            File beaFile = new File(file.getParent(), beaurl);
            beaurl = beaFile.getAbsolutePath();
        }
        info.setDownloadSiteName(XmlUtil.getTagText(versionElem, "download-site-name"));
        info.setBeaUrl(beaurl);
        info.setBeaUrlVersion(XmlUtil.getTagText(versionElem, "bea-url-version"));
        
        // A license is resolved under the configuration directory; empty or missing text leaves no
        // license file set.
        String license = XmlUtil.getTagText(versionElem, "bea-license");
        if (license != null && license.length() > 0) {
            File licenseFile = new File(file.getParent(), license);
            info.setLicense(licenseFile);
        }
        
        Element existingElem = XmlUtil.getFirstNamedElement(versionElem, "existing-lib");
        if (existingElem != null) {
            String jarname = XmlUtil.getTagText(existingElem, "jar-name");
            String jarlib = XmlUtil.getTagText(existingElem, "jar-lib");
            String path;
            // Without jar-lib the jar name alone is the path; jar-lib "lib" with jar-name
            // "core.jar" gives "lib/core.jar", which JarLibInfo later resolves under an install
            // directory.
            if (jarlib == null) {
                path = jarname;
            } else {
                path = jarlib + "/" + jarname;
            }
            
            info.setManifestJarPath(path);
            info.setManifestKey(XmlUtil.getTagText(existingElem, "manifest-key"));
        }
        
        Map map = new HashMap();
        List groupNames = new ArrayList();
        NodeList groupList = versionElem.getElementsByTagName("jar-group");
        int count = groupList.getLength();
        
        for (int i = 0; i < count; i++) {
            Element groupElem = (Element)groupList.item(i);
            String groupName = XmlUtil.getElemAttrValue(groupElem, "group-name");
            // Unnamed groups fall under "General"; a repeated group name keeps only the last list
            // in the map but appears again in the name list.
            if (groupName == null || groupName.length() == 0) {
                groupName = "General";
            }
            List jars = getRequiredJars(groupElem);
            map.put(groupName, jars);
            groupNames.add(groupName); 
        }
        
        info.setJarGroup(map, groupNames);
        return info;
    }
    
    /**
     * Returns null, not an empty list, when a group has no required-jar descendants; each element
     * found becomes a LibraryJar built from its child tags.
     */
    private List getRequiredJars(Element groupElem) { 
        NodeList jarList = groupElem.getElementsByTagName("required-jar");
        int count = jarList.getLength();
        if (count == 0) return null;
        
        List list = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            Element jarElem = (Element)jarList.item(i);
            JarLibInfo.LibraryJar requiredjar = new JarLibInfo.LibraryJar();
            
            requiredjar.setJarName(XmlUtil.getTagText(jarElem, "jar-name"));
            requiredjar.setJarLib(XmlUtil.getTagText(jarElem, "jar-lib"));
            requiredjar.setJarDescription(XmlUtil.getTagText(jarElem, "jar-description"));
            requiredjar.setRequired(XmlUtil.getTagBoolValue(jarElem, "required"));
            list.add(requiredjar);
        }
        return list;
    }
}
