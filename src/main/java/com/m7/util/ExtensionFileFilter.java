package com.m7.util;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * Extension file filter.
 */
public class ExtensionFileFilter extends FileFilter
{
    // -------------------------------------------------------------------------
    // Constructor.

    
    /**
     * Constructor with a List of extensions.
     *
     * @param extensions
     *            List of extensions to accept as strings. Extensions are not
     *            case sensitive.
     * @param description
     *            filter description string.
     */
    public ExtensionFileFilter(List extensions, String description)
    {
        // The list is kept as given for getExtensions, while matching uses the lowercased set
        // built here. Later changes to the list do not affect accept. Every element must be a
        // String.
        mExtensions = extensions;
        int count = extensions.size();
        mExtensionsSet = new HashSet(count);
        for (int i = 0; i < count; i++)
        {
            String xtension = ((String) extensions.get(i)).toLowerCase();
            mExtensionsSet.add(xtension);
        }
        mDescription = description;
    }

    
    // -------------------------------------------------------------------------
    // Public methods.

    
    public List getExtensions()
    {
        return mExtensions;
    }
    
    
    /**
     * Returns true if file is to be displayed in a file chooser list.
     *
     * Returns true if the file is a directory or if the file extension is
     * among the specified extensions.
     *
     * @param file
     *            file to check.
     * @return true if the file is to be listed.
     */
    @Override
    public boolean accept(File file)
    {
        // Directories are always accepted so a file chooser can still navigate into them.
        if (file.isDirectory())
            return true;
        String extension = FileUtil.getFileExtension(file.getName());
        // A file with no extension is rejected.
        if (extension == null)
            return false;
        // Matching ignores case, because both the stored extensions and this one are lowercased.
        // For example, "IMG.PNG" matches an extension given as "png".
        return mExtensionsSet.contains(extension.toLowerCase());
    }

    
    /**
     * Returns the filter description string.
     *
     * @return The description of this filter.
     */
    @Override
    public String getDescription()
    {
        return mDescription;
    }


    // -------------------------------------------------------------------------
    // Instance Variables.

    
    /** String representation of extensions. */
    private List mExtensions;

    /** File extensions in lowercase for quick lookup. */
    private Set mExtensionsSet;

    /** Description. */
    private String mDescription;
}
