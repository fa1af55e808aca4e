/*
 * Pairs an artifact collector class name with the file extensions it accepts and a flag limiting
 * it to web applications. The constructor turns the validation expression into either a match-all
 * setting or a lowercased extension list. isValidForFile then applies that filter to a file's
 * extension.
 */
package com.m7.wide.project.artifact;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  Holds meta data used to optimize artifact discovery and create new artifacts for specified file extensions
 *  Only files with matching extensions will be passed to the specified collector (mClassName).
 * 
 */
public class ArtifactCollectorMetaData  
{
    
    private String     mClassName;
    private List mExtensions = new ArrayList();
    private boolean mIsWebAppOnly;
    
    private boolean mIsValidForAnyFile = false;
    
    public ArtifactCollectorMetaData( String className, String validationExpression, boolean webAppOnly)
    {
        mClassName = className;
        // A null expression leaves the list empty, so isValidForFile then rejects every file.
        if( validationExpression != null)
        {
            String trimmedStr = validationExpression.trim(); 
            // Only a lone "*" (surrounding spaces ignored) means any file. Otherwise the text is
            // lowercased before splitting on commas, and the lookup lowercases too, so "JSP" and
            // "jsp" match alike.
            if( !trimmedStr.equals("*"))
                mExtensions = StringUtil.strToList( validationExpression.trim().toLowerCase(), ',');
            else
            {
                // The "*" entry is also stored so getExtensions shows the wildcard, though
                // matching relies on the flag.
                mIsValidForAnyFile = true;
                    mExtensions.add( "*");
            }
        }
        
        mIsWebAppOnly = webAppOnly;
    }
    
    public String getCollectorClassName()
    {
        return mClassName;
    }
    
    public List getExtensions() 
    {  
       return mExtensions;   
    }  
    
    public boolean isWebAppOnly()   
    {
        return mIsWebAppOnly;
    }

    
    public boolean isValidForFile( File file)
    {
        return file != null && (mIsValidForAnyFile || isValidForExtension(FileUtil.getFileExtension(file.getName())));  
    }
    
    private boolean isValidForExtension( String extension)
    {
     if( mIsValidForAnyFile) return true; // redundant
     
     return extension != null && mExtensions != null &&  mExtensions.contains( extension.toLowerCase());
    }
    
    /**
     *  Implements object equality based on class name
     * 
     */
    @Override
    public boolean equals( Object other)
    {
     // Two entries with the same collector class name are equal even if their extensions or
     // web-app flag differ.
     return other instanceof ArtifactCollectorMetaData && ((ArtifactCollectorMetaData)other).mClassName.equals( mClassName);
    }
     
}
