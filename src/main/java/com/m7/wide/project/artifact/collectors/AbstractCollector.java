/*
 * Gives every IArtifactCollector method an empty or pass-through body, so a concrete collector
 * overrides only the hooks it needs. By default both collectArtifacts variants do nothing, no file
 * or type needs collection, and validation uses the URL it was given.
 */
package com.m7.wide.project.artifact.collectors;

import com.m7.wide.LocatedType;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.collectors.helper.DocArtifactCollectionHelper;
import com.m7.wide.project.artifact.collectors.helper.TypeCollectionHelper;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;

public abstract class AbstractCollector implements IArtifactCollector{

	public void addResourceRef(IArtifact artifactOwner,
				IArtifactCollectionMgr helper,
				DocumentElement docElem, 
				String attrTagName, 
				String bundleBaseName, 
				String key) {
		
	}

	public void collectArtifacts(DocArtifactCollectionHelper helper, DocumentElement documentNode, boolean abort){
		
	}
	
	public boolean collectArtifacts(DocArtifactCollectionHelper helper, File file, ElementIterator docIterator, boolean scriptInit){
		return false;
	}

	/**
	 * Returning false by default means a subclass that does not override this never asks for any
	 * file to be collected or validated.
	 */
	public boolean fileNeedsCollectionOrValidation(File file, WebApp webApp){
		return false;
	}
	public URL getDocUrlForValidation(URL url){
		return url;
	}

	
	public void collectFromType(TypeCollectionHelper helper, LocatedType type){
		// do nothing
	}
	public boolean typeNeedsCollection(LocatedType type, WebApp webApp){
		return false;
	}
}
