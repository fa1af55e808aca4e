/*
 * Holds the matches of an artifact reference query and tells the search view and editors how they
 * map to files. It extends the file search result, keeps a typed reference to its query, and acts
 * as its own editor and file match adapter. An editor's input is resolved to a workspace IFile,
 * which is then compared with, or used to look up, the IFile elements that the query's run stored
 * in each Match. The label and tooltip restate the query's count message using the live match
 * count, and the icon is loaded once and cached.
 */
package com.m7.wide.eclipse.jstudio.appexplorer.search;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.jstudio.EditorInputUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.internal.ui.text.FileSearchResult;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

/*
 The class that holds the results of an artifact reference search.
 */

public class ArtifactReferenceSearchResult
    extends
        FileSearchResult
{

    //--------------------------------------------------------------------
    public 
    ArtifactReferenceSearchResult(
        ArtifactReferenceQuery query
        )
    {
        super(query);
        // The typed copy lets the label read the query's artifacts and direction without casting.
        mQuery = query;
    }

    //----------------------------------------------------------
    public IEditorMatchAdapter 
    getEditorMatchAdapter() 
    {
        // Returning this routes editor match lookups to isShownInEditor and
        // computeContainedMatches below.
        return this;
    }
    
    //----------------------------------------------------------
    public IFileMatchAdapter 
    getFileMatchAdapter() 
    {
        return this;
    }
    
    //----------------------------------------------------------
    public boolean 
    isShownInEditor(
        Match match, 
        IEditorPart editor
        )
    {
        IEditorInput editorInput = editor.getEditorInput();
        IFile file = EditorInputUtil.getEditorInputFile(editorInput);
        if (file != null) 
        {
            // Matches created by the query use the IFile as their element, so equality with the
            // editor's file decides whether the match belongs to that editor.
            return file.equals(match.getElement());
        }

        // Inputs that do not resolve to a workspace file never show matches.
        return false;
    }
    
    //----------------------------------------------------------
    public Match[] 
    computeContainedMatches(
        AbstractTextSearchResult result, 
        IEditorPart editor
        )
    {
        IEditorInput editorInput = editor.getEditorInput();
        IFile file = EditorInputUtil.getEditorInputFile(editorInput);
        if (file != null)
        {
            return computeContainedMatches(result, file);
        }

        // Null rather than an empty array when the editor shows no workspace file.
        return null;
    }
    
    //----------------------------------------------------------
    public Match[] 
    computeContainedMatches(
        AbstractTextSearchResult result, 
        IFile file
        )
    {
        // Reads from the result passed in, which need not be this object.
        return result.getMatches(file);
    }
    
    //----------------------------------------------------------
    public IFile 
    getFile(
        Object element
        ) 
    {
        // The cast holds for matches made by the query, whose elements are all IFiles; any other
        // element type throws ClassCastException.
        return (IFile)element;
    }

    //----------------------------------------------------------
    public String getLabel() 
    {
        // construct a message about the result found
        
        String dispSrc = null, dispDest = null;
        String message;
        // Mirrors the status message built in ArtifactReferenceQuery.run, but uses getMatchCount
        // at call time, so the label follows matches added or removed later.
        if (mQuery.getSrcArtifact() != null && mQuery.getDestArtifact() != null)
            {
                dispSrc = mQuery.getSrcArtifact().getDisplayName();
                dispDest = mQuery.getDestArtifact().getDisplayName();
                String key = "ArtifactSearchQuery.status.ok.src.dest.message";
                message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                                      key,
                                                                      new Object[] {
                                                                          new Integer(getMatchCount()),
                                                                          new String(dispSrc),
                                                                          new String(dispDest)
                                                                      });
            }
        else
            {
                // With only one artifact given, the side the query's direction starts from is the
                // one named, and it must be non-null.
                String disp = (mQuery.isSrcToDest() ? mQuery.getSrcArtifact().getDisplayName() :
                               mQuery.getDestArtifact().getDisplayName());

                String key = ((mQuery.isSrcToDest() ?
                               "ArtifactSearchQuery.status.ok.src.message" :
                               "ArtifactSearchQuery.status.ok.dest.message"));
                
                message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                                      key,
                                                                      new Object[] {
                                                                          new Integer(getMatchCount()),
                                                                          new String(disp)
                                                                      });
            }

        return message;
    }
	
    //--------------------------------------------------------------------
    public String 
    getTooltip() 
    {
        return getLabel();
    }
    
    //--------------------------------------------------------------------
    public ImageDescriptor 
    getImageDescriptor() 
    {
        // The descriptor is built on the first request and reused afterwards.
        if (mImageDesc == null)
            {
                // Resolved relative to the jstudio resources class, not the ResourceKeys imported
                // at the top, so link_obj.gif has to sit beside that class.
                URL url = com.m7.wide.jstudio.resources.ResourceKeys.baseClass().getResource("link_obj.gif");
                mImageDesc = ImageDescriptor.createFromURL(url);
            }
        return mImageDesc;
    }
    
    //--------------------------------------------------------------------
    public ISearchQuery
    getQuery()
    {
        return mQuery;
    }

    //-----------------
    // instance data
    ArtifactReferenceQuery mQuery;
    /**
     * Cached icon; null until getImageDescriptor is first called.
     */
    ImageDescriptor mImageDesc;

}
