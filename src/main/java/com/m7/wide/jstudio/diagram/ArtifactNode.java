/*
 * A diagram node for one artifact, built either from the artifact itself or from a located
 * reference that also carries the places where it is referenced. Children, referrers and
 * references are fetched from the shared ArtifactController and sorted by DiagramUtil. All three
 * come back empty when the artifact is null or has no persistable reference. The context menu is
 * assembled from the controller's context menu plus the actions it offers for this artifact, each
 * computed against a one-item selection. The node's image comes from the host project for file and
 * project artifacts, and from the artifact definition's icon otherwise.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.wide.WideEnv;
import com.m7.wide.action.WideAction;
import com.m7.wide.action.WideMenu;
import com.m7.wide.action.WideMenuItem;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.ArtifactUtil;
import com.m7.wide.project.artifact.FileArtifact;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.LocatedReference;
import com.m7.wide.project.artifact.action.ArtifactAction;
import com.m7.wide.project.artifact.action.ShowDependencies;

import java.awt.Image;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JPopupMenu;

public class ArtifactNode extends DiagramNode

{

	/**
	 * Never null after construction; an empty list stands for no known locations.
	 */
	private Collection mLocations;

	public ArtifactNode(DiagramView view, 

			DiagramNodeContext context,

			IArtifact artifact)

	{

		super(view, context, artifact);

		// A node made from a bare artifact has no locations, so it gets the empty list.
		if (mLocations == null)

		{

			mLocations = Collections.EMPTY_LIST;

		}

	}

	public ArtifactNode(DiagramView view, 

			DiagramNodeContext context,

			LocatedReference artifactRef)

	{

		super(view, 

				context,

				artifactRef.getArtifact());

		mLocations = artifactRef.getLocations();

		if (mLocations == null)

		{

			mLocations = Collections.EMPTY_LIST;

		}

	}

	public IArtifact getArtifact()

	{

		return (IArtifact)super.getObject();

	}

	/**

	 * Open either the source for the artifact or the artifact

	 */

	public void open()

	{

		if (getArtifact() == null) return;

		// The controller chooses how to open the artifact; when it offers no action, open does
		// nothing.
		ArtifactAction action = ArtifactController.getArtifactController().getOpenAction(new ArtifactItem(getArtifact()));

		if (action != null)

		{

			action.run(new ArtifactItem[] {new ArtifactItem(getArtifact())});

		}

	}

	public Collection getChildren()

	{

		IArtifact artifact = getArtifact();

		// Without a persistable reference the controller is not queried.
		if (artifact == null || artifact.getPersistableRef() == null)

			return Collections.EMPTY_LIST;

		Collection children = ArtifactController.getArtifactController().getArtifactChildren(getArtifact());

		return DiagramUtil.sortByDisplayName(children);

	}


	public Collection getReferrers()

	{

		IArtifact artifact = getArtifact();

		if (artifact == null || artifact.getPersistableRef() == null)

			return Collections.EMPTY_LIST;

		Collection referrers = ArtifactController.getArtifactController().getArtifactReferers((IArtifact)getObject());

		return DiagramUtil.sortByDisplayName(referrers);

	}

	/*(non-Javadoc)

	 * @see com.m7.wide.jstudio.diagram.IDiagramNode#getReferences()

	 */

	public Collection getReferences()

	{

		IArtifact artifact = getArtifact();

		if (artifact == null || artifact.getPersistableRef() == null)

			return Collections.EMPTY_LIST;

		Collection references = ArtifactController.getArtifactController().getArtifactReferences(getArtifact());


		// merge the references with display references if there are any.

		// display references are references that the artifact needs resolved for

		// display such as images.

		Collection displayReferences = artifact.getDisplayReferences();

		// Display references are merged in before sorting, so they are ordered together with the
		// ordinary references.
		references = ArtifactUtil.mergeReferences(references, displayReferences);

		return DiagramUtil.sortByDisplayName(references);

	}


	/** 

	 * The node is in error when its artifact is missing

	 */

	protected boolean hasError()

	{

		return ((IArtifact)getObject()).isMissing();

	}

	protected String getDisplayName()

	{

		return ((IArtifact)getObject()).getDisplayName();

	}

	/* (non-Javadoc)

	 * @see com.m7.wide.jstudio.diagram.DiagramNode#getDescription()

	 */

	protected String getDescription()

	{

		return ((IArtifact)getObject()).getDescription();

	}

	/** 

	 * Get the file image for file and project artifacts,

	 * otherwise the icon of the artifact definition

	 */

	protected Image getImage()

	{

		IArtifact artifact = getArtifact();

		if (artifact == null) return null;

		String type = artifact.getTypeID();

		Image img = null;

		// File and project artifacts are cast to FileArtifact and imaged by the host project
		// manager from their full path URL.
		if (type.equals("file") || type.equals("project"))

		{

			URL url = ((FileArtifact)artifact).getFullPathUrl();

			img = WideEnv.getEnv().getHostProjectMgr().getFileImage(url);

		}

		else

		{

			URL url = artifact.getArtifactDefinition().getIconUrl(artifact);

			// A definition without an icon URL leaves the node without an image.
			if (url != null)

			{

				img = ImageCache.getImage(getDiagramView(), url, 

						true);

			}

		}

		return img;

	}

	public JPopupMenu getMenu()

	{

		if (getObject() == null) return null;

		// Every action below is evaluated against this single-item selection.
		ArtifactItem[] selArray = new ArtifactItem[]

		                                           {new ArtifactItem(

				                                           (IArtifact)getObject())};

		WideMenu wMenu = ArtifactController.getArtifactController().getContextMenu();

		if (wMenu == null)

		{

			// Without a controller context menu no popup is shown, even if artifact-specific
			// actions exist.
			return null;

		}

		JPopupMenu popupMenu = new JPopupMenu();

		for (int i=0; i < wMenu.countItems(); i++)

		{

			WideAction action = wMenu.getItem(i).getAction();

			if (action instanceof ShowDependencies)

			{

				// Show Dependencies is left out on the diagram's root node.
				if (getDiagramView().isRootNode(this))

				{

					continue;

				}

			}

			// The state is computed before the menu item is built, so the item reflects this
			// artifact.
			if (action instanceof ArtifactAction)

			{

				((ArtifactAction)action).computeState(selArray);

			}

			WideMenuItem menuItem = new WideMenuItem(action);

			if (menuItem.isSeparator())

			{

				popupMenu.addSeparator();

			}

			else

			{

				popupMenu.add(menuItem.getSwingMenuItem(selArray));

			}

		}

		Collection list = ArtifactController.getArtifactController().getActions(selArray);

		// Artifact-specific actions follow after a separator, which is added only when there is at
		// least one; each entry must be an ArtifactAction.
		if (list != null && list.size() > 0)

		{

			popupMenu.addSeparator();

			Iterator iter = list.iterator();

			while (iter.hasNext())

			{

				ArtifactAction action = (ArtifactAction)iter.next();

				action.computeState(selArray);

				WideMenuItem menuItem = new WideMenuItem(action);

				popupMenu.add(menuItem.getSwingMenuItem(selArray));

			}

		}

		return popupMenu;

	}

	public Collection getLocations()

	{

		return mLocations;

	}

}
