package com.m7.wide.jstudio.util;

import com.m7.swing.SimpleTree;
import com.m7.util.CollectionUtil;
import com.m7.util.ObjectUtil;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jstudio.resources.ResourceKeys;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The JavaRsrcTree displays a collection of java resources. Pass it a set
 * of java class names (e.g. xdb.foo.bar.XmlString) and it will display them
 * as a tree with the package as a node and the class below it (e.g.
 * xdb.foo.bar is the parent node).
 * <p>
 * It can also handle other resources (e.g. gif) by specifying false for 
 * javaClasses.
 */
public class JavaRsrcTree extends SimpleTree 
{
    /**
     * Sorting first puts the leaves under each package in sorted order; packages appear in the
     * order their first resource is reached in that sorted list.
     */
    public JavaRsrcTree(Set resources, boolean javaClasses)
    {
        List sortedResources = CollectionUtil.sort(resources);
        List treeItems = new ArrayList();

        // Fetched once and shared by every package node created below.
        Image pkgImage = ImageCache.getImage(null, "package.gif", 
                                             ResourceKeys.baseClass());

        Iterator iter = sortedResources.iterator();
        while (iter.hasNext())
        {
            String resource = (String)iter.next();
            String pkgName;
            String leafName;
            if (javaClasses)
            {
                pkgName = ObjectUtil.getPackageName(resource);
                leafName = ObjectUtil.getClassName(resource);
            } else {
                // For non-Java resources the text before the last '/' becomes the package. For
                // example, "images/icons/a.gif" gives package "images/icons" and leaf "a.gif".
                int lastSlash = resource.lastIndexOf('/');
                // A slash at index 0 counts as no folder, so "/a.gif" goes to the default package
                // with leaf "/a.gif".
                if (lastSlash > 0)
                {
                    pkgName = resource.substring(0, lastSlash);
                    leafName = resource.substring(lastSlash+1);
                } else {
                    pkgName = null;
                    leafName = resource;
                }
            }

            // check that package name is not null
            if (pkgName == null)
            {
                pkgName = "(default package)";
            }

            // This fresh label-only item is just the key for indexOf. If a node for the package
            // already exists, that node is reused so all of the package's resources share one
            // parent.
            TreeItem pkgItem = new TreeItem();
            pkgItem.setLabel(pkgName);
            int existingIndex = treeItems.indexOf(pkgItem);
            if (existingIndex >= 0)
            {
                pkgItem = (TreeItem)treeItems.get(existingIndex);
            } else {
                // Only newly created package nodes get the image; reused nodes keep theirs.
                pkgItem.setImage(pkgImage);
                treeItems.add(pkgItem);
            }

            // The leaf is built from both the full resource name and the short leaf name.
            TreeItem leafItem = new TreeItem(resource, leafName);
            pkgItem.getChildren().add(leafItem);
        }

        setTreeItems(treeItems, true);
    }
}
