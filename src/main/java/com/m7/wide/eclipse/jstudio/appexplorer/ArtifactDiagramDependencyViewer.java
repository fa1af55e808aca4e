/*
 * Dependency viewer that shows a selected artifact in an ArtifactView placed inside the inherited
 * Swing containers. Each selection records the artifact's definition file as the document. The
 * view is rebuilt only when a different artifact object arrives or a reload is forced, and the
 * filter and JGoView accessors delegate to whichever view is current.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.SwtUtils;
import com.m7.wide.jstudio.diagram.ArtifactView;
import com.m7.wide.project.artifact.IArtifact;
import com.nwoods.jgo.JGoView;

import java.io.IOException;

public class ArtifactDiagramDependencyViewer extends DependencyViewer
{
	/** {@inheritDoc} */
	public void setFocus()
	{
		if (mArtifactView != null)
		{
			mArtifactView.getRootComponent().requestFocus();
		}
	}

	/** {@inheritDoc} */
	protected void artifactSelected(IArtifact artifact, boolean bForceReLoad)
	{
		try
		{
			if (artifact != null)
				setDocumentFile(artifact.getDefinitionFile());
		} catch (IOException e)
		{
			LogMgr.getUnhandledExceptionLogger().error("artifactSelected:", e);
		}

		// Identity comparison: selecting the same artifact object again without a forced reload
		// keeps the existing view and its state.
		if (mArtifact != artifact || bForceReLoad)
		{
			if (mArtifactView != null)
			{
				// Disposes the previous view before a new one replaces it in the container.
				mArtifactView.dispose();
			}

			mArtifactView = new ArtifactView(this);
			mViewContainer.removeAll();

			SwtUtils.preparContainerEclipse(mArtifactView.getRootComponent(), mContainer);

			mViewContainer.add(mArtifactView);

			// Revalidates the outer Swing container and then the view container so the swapped-in
			// view is laid out.
			mSwingContainer.invalidate();
			mSwingContainer.validate();

			mViewContainer.invalidate();
			mViewContainer.validate();

			// A null artifact still yields a fresh empty view, but no init and no root node.
			if (artifact != null)
			{
				mArtifactView.init();
				mArtifactView.addRootNode(artifact);
			}
		}

		mArtifact = artifact;
	}

	/** {@inheritDoc} */
	public void setFileFilter(String item)
	{
		// mArtifactView stays null until artifactSelected has run once.
		mArtifactView.setFileFilter(item);
	}

	/** {@inheritDoc} */
	public String getFileFilter()
	{
		return mArtifactView.getFileFilter();
	}

	/** {@inheritDoc} */
	public JGoView getJGoView()
	{
		return mArtifactView.getJGoView();
	}

	private ArtifactView mArtifactView;
}
