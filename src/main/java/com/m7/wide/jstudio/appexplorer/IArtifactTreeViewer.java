package com.m7.wide.jstudio.appexplorer;

import com.m7.wide.project.artifact.IArtifact;

import java.io.File;

/**
 * A tree of artifacts that reports selection changes to listeners and can be told to select an
 * artifact or file.
 */
public interface IArtifactTreeViewer
{
		/**
		Returns the root component of this viewer.
		*/
    public Object getRootComponent ();

		/**
		Clean up.
		End this viewers life cycle.
		*/
    public void dispose ();
	    
    public void addSelectionListener (ArtifactSelListener l);

    public void removeSelectionListener (ArtifactSelListener l);

		public void select (IArtifact artifact);

		public void selectFile (File file);

		public boolean hasProjects ();
};
