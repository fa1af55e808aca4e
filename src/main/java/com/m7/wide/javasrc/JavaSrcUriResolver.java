package com.m7.wide.javasrc;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper used for resolving web application class source file URIs, manipulating
 * them, etc.
 */
public class JavaSrcUriResolver
{
    //
    // Data
    //

    /** Java folders of the source subtree within the project. */
    private File[] mPackageRoots;

    //
    // Constructor
    //

    public JavaSrcUriResolver(WebApp webApp)
    {
        // Roots are captured once, at construction. Their order decides which root wins when the
        // same path exists in several of them.
        mPackageRoots = webApp.getProject().getSrcContainerFolders();
    }

    //
    // Public
    //

    /**
     * Return the file whose location within the web app class source tree
     * is defined by the given relative URI or null if no such file exists.
     */
    public File resolve(String uri)
    {
        // Roots are tried in order and the first existing match wins, so a file present in two
        // roots resolves to the earlier one.
        for (int i = 0; i < mPackageRoots.length; i++) {
            File packageRoot = mPackageRoots[i];
            File file = new File(packageRoot, uri);
            if (file.exists()) {
                return file;
            }
        }

        // no such file exists within the source subtree
        return null;
    }

    /**
     * Return the file for the Java class having the given fully qualified name
     * or null there is no file in which it should be located.
     * @see #resolve(String)
     */
    public File resolveClass(String className)
    {
        // For example, "a.b.C" becomes "a/b/C.java", looked up under each root in turn.
        return resolve(className.replace('.', '/') + ".java");
    }

    /**
     * Return the file for the Java package having the given fully qualified name,
     * or null there is no folder in which it should be located.
     * Returned information is same as for resolve().
     */
    public File resolvePackage(String packageName)
    {
        // A null or empty name means the default package. It maps to the first root alone, or to
        // null when the project has no source folders.
        if (packageName == null) {
            packageName = "";
        }
        if (packageName.length() == 0) {
            return (mPackageRoots.length > 0 ? mPackageRoots[0] : null);
        }
        // For example, "a.b" becomes "a/b/", resolved like any other relative URI.
        return resolve(packageName.replace('.', '/') + "/");
    }

    /**
     * Return the source root folder containing the package having the given
     * name, or null if no such package exists in the project source folders.
     * 
     * @see #resolvePackage(String)
     */
    public File getPackageSourceFolder(String packageName)
    {
        File pckgFolder = resolvePackage(packageName);
        if (pckgFolder == null) {
            return null;
        }

        // Returns the first root whose subtree holds the resolved folder.
        for (int i = 0; i < mPackageRoots.length; i++) {
            File packageRoot = mPackageRoots[i];
            if (FileUtil.isParentFile(packageRoot, pckgFolder)) {
                return packageRoot;
            }
        }
        assert(false); // a resolved package folder always lies under one of the roots
        return null;
    }

    /**
     * Make the given URL relative to the web app source folder, returning
     * null if that is not possible.
     */
    public String makeRelative(URL url)
    {
        // Only URLs under one of the roots can be made relative; the first containing root wins.
        for (int i = 0; i < mPackageRoots.length; i++) {
            URL pkgRootUrl = FileUtil.getFileUrl(mPackageRoots[i]);
            if (UrlUtil.isParentUrl(pkgRootUrl, url)) {
                return UrlUtil.makeRelative(pkgRootUrl, url);
            }
        }
        return null;
    }

    /**
     * Return a set containing all resources with the given file extension
     * found under the source folders.
     * @return Set resource names relative to the source folder, without
     * leading '/' and using '/' as a separator (i.e. loadable by
     * ResourceBundle or via ClassLoader)
     */
    public Set getResources(String fileExtension)
    {
        // Being a set, same-named resources found in different roots collapse into one entry.
        Set result = new HashSet();
        for (int i = 0; i < mPackageRoots.length; i++) {
            File packageRoot = mPackageRoots[i];
            assert(packageRoot.isDirectory());

            List files = FileUtil.getFiles(packageRoot, fileExtension, true);
            Iterator fileIter = files.iterator();
            while (fileIter.hasNext()) {
                File propFile = (File)fileIter.next();
                String resource = FileUtil.getRelative(packageRoot, propFile);
                // Separators are normalised to '/' for the ClassLoader form, e.g.
                // "a\b\x.properties" becomes "a/b/x.properties".
                resource = resource.replace('\\', '/');
                result.add(resource);
            }
        }
        return result;
    }
}
