/*
 * Runs an Eclipse search that lists where one artifact references another, reusing the file search
 * query and result classes for display. A query fixes a source artifact, a destination artifact
 * and a direction; either may be null except the one the direction starts from, which run and its
 * message read directly. run asks the ArtifactController for the references of the source or the
 * referers of the destination and filters them by the other artifact when it is given. Each
 * reference location becomes a Match in the referencing artifact's definition file. The matches go
 * into the result created lazily by getSearchResult, and a count message is returned in the OK
 * status; showReferences builds and starts a query.
 */
package com.m7.wide.eclipse.jstudio.appexplorer.search;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.project.artifact.ArtifactRefLocation;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.LocatedReference;

import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.internal.ui.text.FileSearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.Match;

/*
 Query for the finding usages of artifacts.
 */

public class ArtifactReferenceQuery
    extends
        FileSearchQuery
{

    //--------------------------------------------------------------------
    /*
      Create an artifact reference query.
      @param src  The source of the reference, can be null
      @param dest  The destination of the query, can be null
      @param srcToDest  True if you want references from src to dest
      */
    public
    ArtifactReferenceQuery(
        IArtifact src,
        IArtifact dest,
        boolean srcToDest
        )
    {
        // The superclass gets empty search text, two false flags and a null scope; the actual
        // search is done by the overriding run, not by the superclass's text search.
        super("", false, false, null);
        
        // Set the superclass's private scope field by reflection
        try 
        {
            // The field is looked up on the direct superclass of the runtime class and given the
            // value from getSearchScopeClass; any Throwable here, such as a missing field, is
            // swallowed so construction still completes.
            Field f = getClass().getSuperclass().getDeclaredField("fScope");
            f.setAccessible(true);
            f.set(this, getSearchScopeClass());
        }
        catch (Throwable ex) 
        {
        }

        mSrc = src;
        mDest = dest;
        mSourcetoDest = srcToDest;
    }

    //--------------------------------------------------------------------
    private static Class 
    getSearchScopeClass() 
    {
        try
        {
            Class clazz = null;
            try 
            {
                // The first name is tried quietly; if it cannot be loaded the second name is
                // tried, and a failure there is logged and yields null.
                clazz = Class.forName("org.eclipse.search.internal.core.text.TextSearchScope");
            }
            catch (Throwable ex) 
            {
            }
            
            if (clazz == null) 
            {
                clazz = Class.forName("org.eclipse.search.internal.core.SearchScope");
            }
            
            if (clazz != null) 
            {
                return clazz;
            }
            else 
            {
                assert(false);
                return null;
            }
        }
        catch (Throwable e)
        {
            LogMgr.getUnhandledExceptionLogger().error(e);
            return null;
        }
    }

    //--------------------------------------------------------------------
    public IStatus 
    run(
        IProgressMonitor monitor
        )
    {
        ArtifactController controller = ArtifactController.getArtifactController();

        // Clearing first lets the same query rerun without stacking duplicate matches on the
        // previous ones; mResult must already exist, since run does not create it.
        mResult.removeAll();

        // With srcToDest true the references going out of mSrc are used, otherwise the references
        // coming into mDest.
        Collection coll = 
            (mSourcetoDest ? controller.getArtifactReferences(mSrc) :
                             controller.getArtifactReferers(mDest));

        Iterator iter = coll.iterator();
        while (iter.hasNext())
            {
                LocatedReference ref = (LocatedReference)iter.next();
                
                // Keeps only references whose artifact equals the opposite side when that side is
                // given; a null opposite side keeps every reference. For example, with srcToDest,
                // source A and destination B, a reference from A to C is skipped and one from A to
                // B is kept.
                if (mSourcetoDest ? (mDest != null && !ref.getArtifact().equalArtifact(mDest)) :
                    (mSrc != null && !ref.getArtifact().equalArtifact(mSrc)))
                    {
                        continue;
                    }

                // Matches are placed in the referencing artifact's file: the source's own
                // definition file in the forward direction, and each referring artifact's file in
                // the backward one. A null file or a reference without locations adds no match.
                File file = (mSourcetoDest ? mSrc.getDefinitionFile() :
                                             ref.getArtifact().getDefinitionFile());

                if (file != null && ref.getLocations() != null)
                    {
                        Iterator iterLocs = ref.getLocations().iterator();
                        while (iterLocs.hasNext())
                            {
                                ArtifactRefLocation rl = (ArtifactRefLocation)iterLocs.next();
                                try
                                {
                                    // The file is converted to a workspace IFile through its URL
                                    // for every location, then marked by offset and length; for B
                                    // referenced at offsets 120 and 340 in A, two matches land in
                                    // A's file. A malformed URL drops just that location.
                                    IFile iFile = (IFile)Util.UrlToResource(null, file.toURL());
                                    mResult.addMatch(new Match(iFile, rl.getOffset(), rl.getLength()));
                                }
                                catch (MalformedURLException e)
                                {
                                }
                            }
                    }
            }

        // construct a message about the result found
        
        String dispSrc = null, dispDest = null;
        String message;
        // When both artifacts are given, the message names both; otherwise it names only the one
        // the direction starts from and picks the key that goes with that direction.
        if (mSrc != null && mDest != null)
            {
                dispSrc = mSrc.getDisplayName();
                dispDest = mDest.getDisplayName();
                String key = "ArtifactSearchQuery.status.ok.src.dest.message";
                message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                                      key,
                                                                      new Object[] {
                                                                          new Integer(mResult.getMatchCount()),
                                                                          new String(dispSrc),
                                                                          new String(dispDest)
                                                                      });
            }
        else
            {
                String disp = (mSourcetoDest ? mSrc.getDisplayName() :
                               mDest.getDisplayName());

                String key = ((mSourcetoDest) ? "ArtifactSearchQuery.status.ok.src.message" :
                              "ArtifactSearchQuery.status.ok.dest.message");
                
                message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                                      key,
                                                                      new Object[] {
                                                                          new Integer(mResult.getMatchCount()),
                                                                          new String(disp)
                                                                      });
            }

        // trick--- use the search status to tell about the message
        return new Status(IStatus.OK, Plugin.getDefault().getBundle().getSymbolicName(), IStatus.OK,
                          message, null);
    }

    //--------------------------------------------------------------------
    public String 
    getLabel() 
    {
        return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                                                           "ArtifactSearchQuery.label");
    }

    //--------------------------------------------------------------------
    public boolean 
    canRerun() 
    {
        // Rerunning works because run starts by clearing the shared result.
        return true; 
    }
    
    //--------------------------------------------------------------------
    public boolean
    canRunInBackground()
    {
        return true;
    }

    //--------------------------------------------------------------------
    public ISearchResult 
    getSearchResult() 
    {
        // The result is created once per query and reused, so every rerun writes into the same
        // object.
        if (mResult == null)
            {
                mResult = new ArtifactReferenceSearchResult(this);
            }
        
        return mResult;
    }
	
    //--------------------------------------------------------------------
    public IArtifact
    getDestArtifact()
    {
        return mDest;
    }

    //--------------------------------------------------------------------
    public IArtifact
    getSrcArtifact()
    {
        return mSrc;
    }

    //--------------------------------------------------------------------
    public static void
    showReferences(
        IArtifact src,
        IArtifact dest,
        boolean srcToDest
        )
    {
        // Brings the search result view forward, then hands the query to the search framework to
        // run.
        ArtifactReferenceQuery query = new ArtifactReferenceQuery(src, dest, srcToDest);
        NewSearchUI.activateSearchResultView();
        NewSearchUI.runQuery(query);
    }

    //--------------------------------------------------------------------
    public boolean
    isSrcToDest()
    {
        return mSourcetoDest;
    }

    //-----------------
    // instance data
    IArtifact mSrc;
    /**
     * Destination artifact: a filter in the forward direction, the starting point otherwise.
     */
    IArtifact mDest;
    /**
     * True for references from mSrc, false for referers of mDest; it also selects the message key.
     */
    boolean mSourcetoDest;
    /**
     * Null until getSearchResult is first called.
     */
    ArtifactReferenceSearchResult mResult;
}
