/*
 * A diagram node wrapping an artifact, which answers what the base node asks: whether either side
 * has anything to expand, which icon to draw, the display name, description and missing state, and
 * how to open the artifact. The expansion checks ask the project's artifact retriever for related
 * artifacts and then consult the owning ArtifactXaminerView's isFiltered. As a result, a side
 * counts as expandable only when at least one related artifact would survive the view's filters.
 * The node object is cast to IArtifact throughout, and mPanel to ArtifactXaminerView.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.FileArtifact;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.LocatedReference;
import com.m7.wide.project.artifact.action.ArtifactAction;

import java.awt.Image;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

public class ArtifactXaminerNode  extends XaminerNode {
	

	public ArtifactXaminerNode(Object c,  XaminerView panel, boolean isCenter, boolean addLeftExpander, boolean leftExpanded, boolean addRightExpander, boolean rightExpanded) {
		super(c, panel, isCenter, addLeftExpander, leftExpanded, addRightExpander, rightExpanded);
	}
	
    /**
     * Returns true at the first referrer that passes the view's filter; relation filtering is
     * applied only when this node is not the centre. A missing retriever, an empty collection,
     * every referrer filtered, or a logged ArtifactException all give false.
     */
    protected boolean hasReferrers(Object nodeObject) {
    	IArtifactRetriever r = ((IArtifact) nodeObject).getProject().getArtifactRetriever();
    	try {
    		if (r == null) {
    			return false;
    		}
	    	Collection coll =  r.getReferringArtifacts((IArtifact) nodeObject);
	    	
	    	if (coll.size() == 0) {
	    		return false;
	    	}
	    	Iterator iterReferrers = coll.iterator();

	    	while (iterReferrers.hasNext()) {
	    		LocatedReference lref = (LocatedReference) iterReferrers.next();
	            if (((ArtifactXaminerView)mPanel).isFiltered(lref, !mIsCenter)) {
	            	continue;
	            }
	            else {
	            	return true;
	            }
	    	}

	    	return false;
    	}
    	catch (ArtifactException e) {
    		LogMgr.getUnhandledExceptionLogger().error(e);
    		return false;
    	}
    }
    
    /**
     * Same scan over outgoing references, except that relation filtering is always applied here,
     * whatever the node's position.
     */
    protected boolean hasReferences(Object nodeObject) {
    	IArtifactRetriever r = ((IArtifact) nodeObject).getProject().getArtifactRetriever();
    	try {
    		if (r == null) {
    			return false;
    		}
	    	Collection coll =  r.getArtifactReferences((IArtifact) nodeObject);
	    	if (coll.size() == 0) {
	    		return false;
	    	}
	    	Iterator iterReferrers = coll.iterator();
	    	while (iterReferrers.hasNext()) {
	    		LocatedReference lref = (LocatedReference) iterReferrers.next();
	    		lref.getArtifact();
	            if (((ArtifactXaminerView)mPanel).isFiltered(lref, true)) {
	            	continue;
	            }
	            else {
	            	return true;
	            }
	    	}
	    	
	    	return false;
    	}
    	catch (ArtifactException e) {
    		LogMgr.getUnhandledExceptionLogger().error(e);
    		return false;
    	}
    }
    
    protected Image getImage(Object nodeObject) {
    	
    	String type = ((IArtifact) nodeObject).getTypeID();
    	Image img = null;
    	// File and project artifacts must be FileArtifact instances and get their icon from the
    	// host project manager by URL. Other types use their definition's icon URL through the
    	// image cache, and a null URL leaves the image null.
    	if (type.equals("file") || type.equals("project")) {
    		URL url = ((FileArtifact) nodeObject).getFullPathUrl();
    		img =  WideEnv.getEnv().getHostProjectMgr().getFileImage(url);
    	}
    	else {
    		URL url = ((IArtifact) nodeObject).getArtifactDefinition().getIconUrl((IArtifact) nodeObject);
            if (url != null) {
            	img =   ImageCache.getImage(mPanel, url, true);
            }
    	}
    	
    	return img;
    	
    }
    
    protected boolean hasError() {
    	
		return ((IArtifact) getObject()).isMissing();
	}
    
	protected String getObjectDisplayName() {
		return ((IArtifact) getObject()).getDisplayName();
	}
	
	protected String getObjectDescription() {
		return ((IArtifact) getObject()).getDescription();
	}
	
	/**
	 * Asks the controller for an open action and runs it on a one-element selection; with no
	 * object or no action nothing happens.
	 */
	public void openObject() {
		
		if (getObject() == null)
			return;
		
		ArtifactAction action = ArtifactController.getArtifactController().getOpenAction(new ArtifactItem((IArtifact) getObject()));
		if (action != null) {
			action.run(new ArtifactItem[] {new ArtifactItem((IArtifact) getObject())});
		}
	}	

}
