/*
 * Shows artifacts and their located references as diagram nodes, and decides which objects appear
 * and how the links between them are built. DiagramNode expansion calls back into createNode,
 * createLinkTo, createLinkFrom and isFiltered. The filter checks read the shared preference
 * manager and the artifact controller's per-web-app type filters. The view registers with the
 * artifact controller in init and unregisters in dispose. Of the controller events, only
 * collectionDone does anything: it rebuilds the view from its root objects.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.jstudio.appexplorer.ArtifactListener;
import com.m7.wide.jstudio.appexplorer.ArtifactRefViewer;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.FontPreferences;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactRefLocation;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.LocatedReference;
import com.m7.wide.webapp.WebApp;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoText;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArtifactView extends DiagramView implements ArtifactListener
{
    //Preferences used for filtering
    public static final String INCLUDE_FILTER_PREFIX = "Xaminer_include_filter";
    public static final String RESOURCE_FILTER_PREFIX = "Xaminer_resource_filter";
    public static final String TAGDEF_FILTER_PREFIX = "Xaminer_tagdef_filter";
    /**
     * Preference key for the comma-separated extension list that setFileFilter writes and
     * isFileFiltered reads.
     */
    public static final String FILE_FILTER_PREFIX = "Xaminer_file_filter";
    private DiagramNode mRootNode;
    private ArtifactRefViewer mRefViewer;
    
    /**
     * The ref viewer is only stored here and handed back by getRefViewer.
     */
    public ArtifactView(ArtifactRefViewer refViewer)
    {
        mRefViewer = refViewer;
        super.setAllowMultipleExpansions(true);
    }

    public ArtifactRefViewer getRefViewer() { return mRefViewer; }
    public DiagramNode getRootNode() { return mRootNode; }
    
    /**
     * When the license lacks the feature, a red message label goes to the head of the view and the
     * normal restore is skipped, so objectsToSelect and removeAll are ignored in that case.
     */
    protected void restoreView(Object [] objectsToSelect, boolean removeAll)
    {
    	if(!LicenseMgr.hasFeature("aaa"))
    	{
   			JGoText viewLabel = new JGoText();
       		viewLabel.setFontSize(14);
       		viewLabel.setFaceName(FontPreferences.getFontName("diagram"));
       		viewLabel.setTop(20);
       		viewLabel.setLeft(20);
       		viewLabel.setTextColor(Color.RED);
       		viewLabel.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "appXaminer.notavailable"));
       		super.getJGoView().addObjectAtHead(viewLabel);
       		return;
    	}
    	
    	super.restoreView(objectsToSelect, removeAll);
    }
    
    public void init()
    {
        super.init();
        // Registration here pairs with removal in dispose, so the controller stops calling
        // collectionDone once the view is disposed.
        ArtifactController.getArtifactController().addArtifactListener(this);
    }
    
    public void dispose()
    {
        super.dispose();
        ArtifactController.getArtifactController().removeArtifactListener(this);
    }
    
    /**
     * Artifacts and located references both become ArtifactNode; any other object yields null.
     */
    public DiagramNode createNode(Object obj, DiagramNodeContext context)
    {
        if(obj instanceof IArtifact)
            return new ArtifactNode(this, context, (IArtifact)obj);
        if(obj instanceof LocatedReference)
            return new ArtifactNode(this, context, (LocatedReference)obj);
        return null;
    }

    /**
     * Links the referrer's right port to the target's left port and labels the from end with the
     * referrer's reference locations, which also become the link's user object. The link is added
     * at the head of the document and its label is sent to the back.
     */
    public DiagramLink createLinkTo(DiagramNode referrerNode, DiagramNode targetNode, DiagramNodeContext context)
    {
        IArtifact referrerArtifact = ((ArtifactNode)referrerNode).getArtifact();
        IArtifact targetArtifact = ((ArtifactNode)targetNode).getArtifact();
        // Locations come from the referrer node, since that node holds the reference to the
        // target.
        Collection locations = ((ArtifactNode)referrerNode).getLocations();

        ArtifactLink link = new ArtifactLink(referrerNode.getRightPort(), targetNode.getLeftPort(), 2);
        ArtifactLinkLabel text = new ArtifactLinkLabel(this, referrerArtifact, locations, false, targetArtifact);
        link.setFromLabel(text);
        link.setUserObject(locations);
        link.setPen(LINK_PEN);
        
        getJGoView().getDocument().addObjectAtHead(link);
        getJGoView().getDocument().sendObjectToBack(text);
        return link;
    }

    /**
     * Counterpart of createLinkTo for outgoing references. The link still runs from the source's
     * right port to the reference's left port, but the locations come from the reference node, and
     * the label sits at the to end with its flag set to true.
     */
    public DiagramLink createLinkFrom(DiagramNode sourceNode, DiagramNode referenceNode, DiagramNodeContext context)
    {
        IArtifact sourceArtifact = ((ArtifactNode)sourceNode).getArtifact();
        IArtifact referenceArtifact = ((ArtifactNode)referenceNode).getArtifact();
        Collection locations = ((ArtifactNode)referenceNode).getLocations();
        
        ArtifactLink link = new ArtifactLink(sourceNode.getRightPort(), referenceNode.getLeftPort(), -5);
        ArtifactLinkLabel text = new ArtifactLinkLabel(this, sourceArtifact, locations, true, referenceArtifact);
        link.setToLabel(text);
        link.setUserObject(locations);
        link.setPen(LINK_PEN);
        
        getJGoView().getDocument().addObjectAtHead(link);
        getJGoView().getDocument().sendObjectToBack(text);
        return link;
    }

    /**
     * Artifacts are keyed by their persistable reference's unique id when they have one, otherwise
     * by their hash code boxed as an Integer; null and anything that is not an IArtifact get a
     * null key.
     */
    public Object getKey(Object obj)
    {
        if(obj == null || !(obj instanceof IArtifact))
            return null;
        IArtifact artifact = (IArtifact)obj;
        if(artifact.getPersistableRef() != null)
            return artifact.getPersistableRef().getUniqueId();
        else
            return new Integer(artifact.hashCode());
    }

    /**
     * A located reference is hidden if its relation is filtered; otherwise its artifact decides.
     * File artifacts are judged by the file rules alone. Other artifacts look up their type id in
     * the web app's Xaminer filter map: a missing entry means shown and Boolean.FALSE means
     * hidden. Objects of any other type are never filtered.
     */
    public boolean isFiltered(Object obj)
    {
    	if(obj instanceof LocatedReference)
    	{
    		if(isRelationFiltered((LocatedReference)obj))
    			return true;
    		else
    			obj = ((LocatedReference)obj).getArtifact();
    	}
    		
    	if(obj instanceof IFileArtifact)
    	{
    		return isFileFiltered((IFileArtifact) obj);
    	}
    	
        if(obj instanceof IArtifact)
        {
            IArtifact artifact = (IArtifact)obj;
            WebApp webApp = artifact.getWebApp();
            // An artifact without its own web app falls back to its project's first web app.
            if (webApp == null)
            	webApp = artifact.getProject().getWebApp(0);
            
            Map filters = ArtifactController.getArtifactController().getXaminerFilters(webApp);
            Boolean show = (Boolean)filters.get(artifact.getTypeID());
            return (show == null) ? false : !show.booleanValue();
            
        }
        return false;
    }

	/**
	 * Hides the reference only when the include preference is false (it defaults to true) and at
	 * least one of its locations has reference type 2. While the preference is true, nothing is
	 * hidden here.
	 */
	private boolean isRelationFiltered(LocatedReference lref)
	{
		lref.getArtifact();
		PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
		
		Iterator iter = lref.getLocations().iterator();
		
		boolean filterInclude = !mgr.getBoolean(INCLUDE_FILTER_PREFIX, true);
		while(iter.hasNext())
		{
			ArtifactRefLocation refLoc = (ArtifactRefLocation)iter.next();
			int refType = refLoc.getReferenceType();
			boolean filtered = (refType == 2);
			if(filtered && filterInclude)
				return true;
		}
		
		return false;
	}

	/**
	 * Scans every object in the document and collects each ArtifactNode whose artifact equals the
	 * given one; the list is empty if none match.
	 */
	private List getNodeByArtifact(IArtifact artifact)
    {
    	List list = new ArrayList();
    	
    	for(JGoListPosition pos = getJGoView().getDocument().getFirstObjectPos(); pos != null; pos = getJGoView().getDocument().getNextObjectPos(pos))
        {
            JGoObject object = getJGoView().getDocument().getObjectAtPos(pos);
            if(object instanceof ArtifactNode
            	&& ((ArtifactNode)object).getArtifact().equals(artifact))
            {
            	list.add(object);
            }
        }
        
        return list;
    }
    
    public String getFileFilter()
    {
    	PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
		return mgr.getString(FILE_FILTER_PREFIX);
    }
 
  //Comma-separated list
    public void setFileFilter(String extensions)
    {
    	// A null argument is stored as an empty string.
    	PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
		mgr.setString(FILE_FILTER_PREFIX, (extensions == null) ? "" : extensions);
    }
    
    /**
     * Directories and any file named web.xml are always hidden. Otherwise a file is hidden only
     * when the extension FileUtil derives from its full path URL is an element of the stored list.
     */
    private boolean isFileFiltered(IFileArtifact artifact)
    {
    	PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
		
		if (artifact.isDirectory())
			return true;

		// Never show the web.xml file
		if (artifact.getName().equals("web.xml"))
			return true;

		String filters = mgr.getString(FILE_FILTER_PREFIX);
		// With no stored list, no extensions are filtered.
		if (filters == null)
			return false;
				
		String fileExt = FileUtil.getFileExtension(artifact.getFullPathUrl().toString());
        List extensions = StringUtil.strToList(filters, ',', true);
		
		
    	return extensions.contains(fileExt);
    }

	/**
	 * These controller events are deliberately ignored; only collection completion redraws.
	 */
	public void projectAdded(WebProject project) { }
    public void projectRemoved(WebProject project) { }
    public void projectChanged(WebProject project) { }
    public void artifactAdded(IArtifact artifact) { }
    public void artifactRemoved(IArtifact artifact) { }
    public void artifactChanged(IArtifact artifact) { }

    public void collectionDone(WebProject Project)
    {
        // The view is rebuilt from its current root objects whichever project finished collecting.
        initializeView(super.getRootObjects(), true);
    }
}
