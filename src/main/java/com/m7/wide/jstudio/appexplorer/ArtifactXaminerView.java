/*
 * Draws a dependency diagram around one artifact: a centre node, the artifacts referring to it on
 * the left, and the artifacts it refers to on the right, joined by labelled orthogonal links.
 * createNode starts from the centre with one level each way, and addArtifactNode recurses through
 * addReferrers and addReferences. Every related artifact passes through isFiltered, which combines
 * the include-relation preference, the file-extension preference and the controller's per-type
 * filters. Nodes go into the graphics document and are registered in myMap by unique id. Between
 * init and dispose the view listens to the artifact controller and rebuilds itself when its
 * project's collection finishes.
 */
package com.m7.wide.jstudio.appexplorer;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.action.WideAction;
import com.m7.wide.action.WideMenu;
import com.m7.wide.action.WideMenuItem;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.diagram.DiagramView;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.FontPreferences;
import com.m7.wide.license.LicenseMgr;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.ArtifactRefLocation;
import com.m7.wide.project.artifact.ArtifactUtil;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.LocatedReference;
import com.m7.wide.project.artifact.action.ArtifactAction;
import com.m7.wide.project.artifact.action.ShowDependencies;
import com.m7.wide.webapp.WebApp;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoText;
import com.nwoods.jgo.JGoViewEvent;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;

public class ArtifactXaminerView extends XaminerView  implements ArtifactListener{

	
	/**
	 * The viewer is only stored here and handed out through getRefViewer.
	 */
	public ArtifactXaminerView(ArtifactRefViewer refViewer) {
		mRefViewer = refViewer;
	}
	
	
	public  ArtifactRefViewer getRefViewer() {
		return mRefViewer;
	}
	
	/**
	 * Builds a popup from the controller's context menu, followed after a separator by any actions
	 * the controller offers for this artifact. A node without an artifact, or a missing context
	 * menu, shows nothing.
	 */
	protected void showNodeContextMenu(JGoViewEvent event, XaminerNode node) {
		
		 
		if (node.mArtifact == null) {
			return;
		}


        WideMenu wMenu = null;
        ArtifactItem []selArray = new ArtifactItem[1];
        selArray[0] = new ArtifactItem((IArtifact) node.getObject());
        wMenu = ArtifactController.getArtifactController().getContextMenu();

        if (wMenu == null) {
            return;
        }

        JPopupMenu popupMenu = new JPopupMenu();

        // Each action's state is computed against a one-element selection of the clicked artifact
        // before its Swing item is made; separator items become popup separators.
        for (int i = 0;  i < wMenu.countItems(); i++) {
            WideAction action = wMenu.getItem(i).getAction();
            //don't show the dependencies for the self node
            if (action instanceof ShowDependencies && node == mArtifactNode) {
            	continue;
            }
            if (action instanceof ArtifactAction) {
                ((ArtifactAction) action).computeState(selArray);
            }

            WideMenuItem menuItem = new WideMenuItem(action);
            if (menuItem.isSeparator()) {
                popupMenu.addSeparator();
            }
            else {
                popupMenu.add(menuItem.getSwingMenuItem(selArray));
            }
        }



        Collection list = ArtifactController.getArtifactController().getActions(selArray);
        if ((list != null) && (list.size() > 0)) {
            // We have action handlers for the selected item.
            popupMenu.addSeparator();

            Iterator iter = list.iterator();

            while (iter.hasNext()) {
                ArtifactAction action = (ArtifactAction) iter.next();
                action.computeState(selArray);
                WideMenuItem menuItem = new WideMenuItem(action);

                popupMenu.add(menuItem.getSwingMenuItem(selArray));
            }
        }

        // The event point is in view coordinates, so the view's own location is added before the
        // popup is shown.
        Point point =event.getPointViewCoords();

        SwingUtil.showPopupMenu(popupMenu, this, (int) (point.getX() + this.getLocation().getX()),
                (int) (point.getY() + this.getLocation().getY()));		
		
	}
	
	/**
	 * Uses MAXLEVELReferrer and MAXLEVELReferTo, both 1, so the first diagram holds only direct
	 * referrers and direct references; an ArtifactException is logged and gives null.
	 */
	protected XaminerNode createNode(Object nodeObject)   {
		try {
			return addArtifactNode((IArtifact) nodeObject,MAXLEVELReferrer, MAXLEVELReferTo, true, true, true );
		}
		catch (ArtifactException e) {
			LogMgr.getUnhandledExceptionLogger().error(e);
			return null;
		}
	}

	
    /**
     * Each level is decremented before being passed on, so with levels 1 and 1 the centre gets its
     * neighbours. Those neighbours are built with level 0 and stop there.
     */
    public XaminerNode addArtifactNode(IArtifact c, int levelReferrer, int levelReferTo, boolean addLeftExpander, boolean addRightExpander, boolean isCenter) throws ArtifactException {
       
         
        if (c == null) {
            return null;
        }

        // findNode returns null while DUPLICATE is true, so a new node is made on each call and an
        // artifact reached by two paths appears twice.
        XaminerNode cnode = findNode(c.getPersistableRef().getUniqueId());
        if (cnode != null) {
            return cnode;
        }

        // A positive level means that side is being filled now, which becomes the expanded state
        // of that side's expander.
        cnode = getNode(c.getPersistableRef().getUniqueId(), c, isCenter, addLeftExpander, levelReferrer > 0, addRightExpander, levelReferTo > 0);

        if (levelReferrer > 0) {
            addReferrers(cnode, levelReferrer - 1);
        }

        if (levelReferTo > 0) {
            addReferences(cnode, levelReferTo - 1);
        }

      
        return cnode;
     }

    

    /**
     * Adds a node and an incoming link for each referrer that passes isFiltered and has an
     * artifact, in DisplayArtifactComparator order, and reports whether any was added.
     */
    public boolean addReferrers(XaminerNode cnode, int levelReferrer) throws ArtifactException {
    	if (cnode.getObject() == null) {
    		return false;
    	}


        Collection coll = ArtifactController.getArtifactController().getArtifactReferers(((IArtifact) cnode.getObject()));
        ArrayList list = new ArrayList();
        list.addAll(coll);
		Collections.sort(list, new DisplayArtifactComparator());
        Iterator iter = list.iterator();
        LocatedReference ref;
        boolean added = false;

        while (iter.hasNext()) {
            ref = (LocatedReference) iter.next();
            ref.getLocations().size();

            // Relation filtering is skipped only when the node being expanded is the diagram's
            // centre object.
            if (isFiltered(ref, cnode.getObject() != mNodeObject)) {
                continue;
            }
          	
        
            if (ref.getArtifact() == null) {
            	continue;
            }
			// Referrers get a left expander only and no references, so this branch grows
			// leftwards.
			XaminerNode referrerNode = addArtifactNode(ref.getArtifact(), levelReferrer, 0,
				true,false, false);
			

            if (referrerNode == null) {
                continue;
            }
			
			added = true;

                // The link runs from the referrer's right port into this node's left port; the
                // reference locations feed the label and are also kept as the link's user object.
                DependencyLink link = new DependencyLink(referrerNode.getRightPort(), cnode.getLeftPort(), false);
                DependencyLinkLabel text = new DependencyLinkLabel(this, ref.getArtifact(), ref.getLocations(), false, (IArtifact) cnode.getObject());
                link.setArrowLength(5.0);
                link.setArrowWidth(4.0);
                link.setArrowShaftLength(3.0);
                link.setOrthogonal(true); // xaminer links always draw orthogonal
                link.setFromLabel(text);
                link.setUserObject(ref.getLocations());
                link.setSelectable(false);
                link.setResizable(false);
                link.setRelinkable(false);
                link.setPen(DiagramView.LINK_PEN);
                // The link is inserted at the document head, whereas getNode appends nodes at the
                // tail.
                mGraphicsDocument.addObjectAtHead(link);

                mGraphicsDocument.sendObjectToBack(text); // make sure text is behind others
        }

        return added;
    	
    }

    
    /**
     * Mirrors addReferrers for outgoing references, after merging the controller's references with
     * the artifact's display references. Returns the first node linked, or null when none is
     * linked or the node has no object.
     */
    public XaminerNode addReferences(XaminerNode cnode, int levelReferTo) throws ArtifactException {
		if (cnode.getObject() == null) {
			return null;
		}


		IArtifact ia = (IArtifact) cnode.getObject();
		Collection coll = ArtifactController.getArtifactController().getArtifactReferences(ia);
		
		Collection display = ia.getDisplayReferences();
		coll = ArtifactUtil.mergeReferences(coll, display);
		
        ArrayList list = new ArrayList();
        list.addAll(coll);
		Collections.sort(list, new DisplayArtifactComparator());
		Iterator iter = list.iterator();
		LocatedReference lref;
		
		boolean added = false;

        XaminerNode first = null;
		while (iter.hasNext()) {
			lref = (LocatedReference) iter.next();
			lref.getLocations().size();

			IArtifact ref = lref.getArtifact();
			if (isFiltered(lref, true)) {
				continue;
			}
			if (ref == null) {
				continue;
			}

			added = true;
			// Referenced artifacts get a right expander only and no referrers, so this branch
			// grows rightwards.
			XaminerNode refNode = addArtifactNode(ref, 0, levelReferTo, false,
				true,false);
			if (refNode == null) {
				continue;
			}
			if (first == null) {
				first = refNode;
			}
			 
			
				// This link runs from this node's right port to the referenced node's left port
				// and carries its label at the target end; the label itself is fixed in place.
				DependencyLink link = new DependencyLink(cnode.getRightPort(), refNode.getLeftPort(),
					true);
				DependencyLinkLabel text = new DependencyLinkLabel(this,(IArtifact) cnode.getObject(), lref.getLocations(), true, (IArtifact) refNode.getObject());
				text.setSelectable(false);
				text.setResizable(false);
				text.setDraggable(false);
				link.setArrowLength(5.0);
				link.setArrowWidth(4.0);
				link.setArrowShaftLength(3.0);
				link.setOrthogonal(true); // xaminer links always draw orthogonal
				link.setToLabel(text);
				link.setUserObject(lref.getLocations());
				link.setPen(DiagramView.LINK_PEN);
				link.setRelinkable(false);
				
				mGraphicsDocument.addObjectAtHead(link);
				mGraphicsDocument.sendObjectToBack(text); // make sure text is behind others
				link.setSelectable(false);
				link.setResizable(false);
		}
		
		return first;
	}
    
    
    /**
     * Hides a reference when it or its artifact is null, or when filterRelations is set and
     * isRelationFiltered holds. File artifacts are then decided by isFileFiltered alone. Any other
     * artifact is hidden only when the controller's filter map for its web app maps its type id to
     * false; a type with no entry is shown.
     */
    public boolean isFiltered(LocatedReference lref, boolean filterRelations) {

        if ((lref == null) || (lref.getArtifact() == null)) {
            return true;
        }
		
		if (filterRelations) {
		
	      	if (isRelationFiltered(lref)) {
	            return true;
	        }
		}
    	
    	if (lref.getArtifact() instanceof IFileArtifact) {
    		return isFileFiltered((IFileArtifact) lref.getArtifact());
    	}
    
        WebApp webApp = lref.getArtifact().getWebApp();
        // An artifact without its own web app falls back to its project's web app at index 0 for
        // the filter lookup.
        if (webApp == null) {
            webApp = lref.getArtifact().getProject().getWebApp(0);
        }

        Map filters = ArtifactController.getArtifactController().getXaminerFilters(webApp);
        Boolean show = (Boolean) filters.get(lref.getArtifact().getTypeID());
        return (show == null) ? false : !show.booleanValue();

    }
    
    /**
     * True only when includes are being hidden and every location has reference type 2; one
     * location of another type keeps the reference. With no locations the loop never runs and the
     * result is true.
     */
    private boolean isRelationFiltered(LocatedReference lref) {
    	
    	PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
    	Iterator iter = lref.getLocations().iterator();
    	ArtifactRefLocation refLoc = null;
    	// The preference defaults to true, meaning includes are shown, so filterInclude is false
    	// unless it was set to false.
    	boolean filterInclude = !mgr.getBoolean(INCLUDE_FILTER_PREFIX, true);
    	
    	while (iter.hasNext()) {
    		refLoc  = (ArtifactRefLocation) iter.next();
			int refType = refLoc.getReferenceType();
    		
			boolean filtered = false;
			
            // reference type 2 is an include relation
            if (refType == 2) {
                filtered = filterInclude;
            }
			
			if (!filtered) {
				return false;
			}
    	}
    	
    	return true;
    }
	

    public String getFileFilter() {
    	PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
    	return mgr.getString(FILE_FILTER_PREFIX);
    }
    
    /**
     * A null list is stored as an empty string, so a string is written in either case.
     */
    public void setFileFilter (String extensions) {
    	PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
    	mgr.setString(FILE_FILTER_PREFIX, (extensions == null) ? "" : extensions);
    }

    /**
     * Directories and web.xml are always hidden. Any other file is hidden only when its extension
     * appears in the comma-separated list stored under FILE_FILTER_PREFIX, and no stored list
     * hides nothing.
     */
    private boolean isFileFiltered(IFileArtifact artifact) {

		PreferenceManager mgr = WideEnv.getEnv().getPreferenceManager();
        if (artifact.isDirectory()) {
            return true;
        }

        if (artifact.getName().equals("web.xml")) {
            return true;
        }

		String filters = mgr.getString(FILE_FILTER_PREFIX);
		if (filters == null) {
			return false;
		}
		
		String fileExt = FileUtil.getFileExtension(artifact.getFullPathUrl().toString());
		List extensions = StringUtil.strToList(filters, ',', true);
		
		return extensions.contains(fileExt);
		
	}
    
    /**
     * Adds one level of referrers around an existing node, built with depth 0 so no further levels
     * follow; an ArtifactException is logged and gives false.
     */
    protected boolean addTransitionsInto(XaminerNode node)  {
    	try {
    		return addReferrers(node, 0);
    	}
    	catch (ArtifactException e) {
    		LogMgr.getUnhandledExceptionLogger().error(e);
    		return false;
    	}
    	
    }

    /**
     * Counterpart for outgoing references, returning the first node added or null on failure.
     */
    protected XaminerNode addTransitionsFrom(XaminerNode node)  {
    	try {
    		return addReferences(node, 0);
    	}
    	catch (ArtifactException e) {
    		LogMgr.getUnhandledExceptionLogger().error(e);
    		return null;
    	}
    }
   	
    
    
	/**
	 * Looks up a registered node by unique id; while DUPLICATE is true the map is bypassed and
	 * null is returned.
	 */
	public XaminerNode findNode(Object key) {
		if (DUPLICATE) {
			return null;
		}
		Object val = myMap.get(key);
		if (val instanceof XaminerNode) {
			return (XaminerNode) val;
		}
		else {
			return null;
		}
	}
	
	/**
	 * A missing node is created, appended at the document tail and registered in myMap under the
	 * key.
	 */
	public XaminerNode getNode(Object key, IArtifact c, boolean isCenter, boolean addLeftExpander, boolean leftExpand, boolean addRightExpander, boolean rightExpand) {
		XaminerNode node = findNode(key);
		if (node == null) {
			node = new ArtifactXaminerNode(c, this, isCenter, addLeftExpander, leftExpand, addRightExpander, rightExpand);
			mGraphicsDocument.addObjectAtTail(node);
			myMap.put(key, node);
		}
		return node;
	}
	
	
	/**
	 * Scans every object in the graphics document and collects each node whose object equals the
	 * artifact, so every copy of that artifact is found.
	 */
	private List getNodeByArtifact(IArtifact artifact) {
		
		List list = new ArrayList();
		JGoObject object;
		
		for (JGoListPosition pos = mGraphicsDocument.getFirstObjectPos(); pos != null; pos = mGraphicsDocument.getNextObjectPos(pos)) {
			object = mGraphicsDocument.getObjectAtPos(pos);
			if (object instanceof XaminerNode && ((XaminerNode) object).getObject().equals(artifact)) {
				list.add(object);
			}
			
		}
		
		return list;
		
	}	
	
    /**
     * Without the licensed feature the view neither initialises nor subscribes to artifact events.
     */
    public void init() {
    	if (!LicenseMgr.hasFeature("aaa")) {
    		return;
    	}
		super.init();
		ArtifactController.getArtifactController().addArtifactListener(this);
		

    }
    
    /**
     * The superclass content is always set up; without the feature, a red notice from the resource
     * bundle is drawn at 20,20 in place of the diagram.
     */
    protected void initContent() {
    	super.initContent();
      	if (!LicenseMgr.hasFeature("aaa")) {
      	
  		JGoText text = new JGoText();
  		text.setFaceName(FontPreferences.getFontName("diagram"));
        text.setFontSize(14);
        text.setTop(20);
        text.setLeft(20);
        text.setTextColor(Color.RED);
        text.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),"appXaminer.notavailable"));
        super.getJGoView().addObjectAtHead(text);
      	}
      
    }	

    public void initNodes(Object nodeObject) {
    	if (!LicenseMgr.hasFeature("aaa")) {
    		return;
    	}
    	super.initNodes(nodeObject);
		
    }
    
    /**
     * Unsubscribes so the controller stops notifying this view after disposal.
     */
    public void dispose() {
    	super.dispose();
    	ArtifactController.getArtifactController().removeArtifactListener(this);
    }

	
	public void artifactAdded(IArtifact artifact) {}

	/**
	 * Rebuilds only when the finished project owns the current centre artifact; the other listener
	 * callbacks do nothing.
	 */
	public void collectionDone(WebProject project) {
		if (mArtifactNode.mArtifact != null) {
			if (((IArtifact) mArtifactNode.mArtifact).getProject().equals(project)) {
				rebuildLayout();				
			}
		}
	}
	
	/**
	 * Runs initContent, then init, then initNodes for the same centre artifact, rebuilding the
	 * diagram after a collection pass.
	 */
	private void rebuildLayout() {
		
		if (mArtifactNode.mArtifact == null) {
			return;
		}

		initContent();
		init();
		initNodes(mArtifactNode.mArtifact);
		
		
	}
	public void artifactRemoved(IArtifact artifact) {}
	
	public void artifactChanged(IArtifact artifact) {}
		
	public void projectAdded(WebProject project) {}
	public void projectRemoved(WebProject project) { } 
	public void projectChanged(WebProject project) {} 
	
	
	

	ArtifactRefViewer mRefViewer;
	/**
	 * Node registry keyed by the artifact's persistable unique id, filled by getNode.
	 */
	private Map myMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Depth of referrers and references that createNode builds around the centre.
	 */
	private int MAXLEVELReferrer = 1;
	private int MAXLEVELReferTo = 1;
	/**
	 * While true, findNode ignores myMap, so nodes are not reused.
	 */
	private boolean DUPLICATE = true;

	
	/**
	 * Preference keys read by the file filter and the include-relation filter.
	 */
	public static final String FILE_FILTER_PREFIX =  "Xaminer_file_filter";
	public static final String INCLUDE_FILTER_PREFIX =  "Xaminer_include_filter";
	

	public static final String RESOURCE_FILTER_PREFIX =  "Xaminer_resource_filter";
	public static final String TAGDEF_FILTER_PREFIX =  "Xaminer_tagdef_filter";

}
