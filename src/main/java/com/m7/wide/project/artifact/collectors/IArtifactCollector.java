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

/**
 * Extracts artifacts from documents and from types. Documents can be visited as a tree or through
 * an element iterator. AbstractCollector supplies no-op defaults for every method.
 */
public interface IArtifactCollector {
		/**
		 * Request to collect all the artifacts in the document (tags-wise)
		 */
		public void collectArtifacts(DocArtifactCollectionHelper helper, DocumentElement documentNode, boolean abort);
	
		/**
		 * Could be used to collect all the artifacts in the document "line-by-line" .
		 */
		public boolean collectArtifacts(DocArtifactCollectionHelper helper, File file, ElementIterator docIterator, boolean scriptInit);
	
		/** 
		 * Indicates if the file passed as argument needs to be validated/collected by this collector.
		 */
		public boolean fileNeedsCollectionOrValidation(File file,  WebApp webApp);
		/**
		 * Returns the url to use for validation. It can be different from the passed in url
		 * if this class needs to copy the url file to a temp folder and then validate from there
		 * @param url - the url of the doc to validate
		 */
		public URL     getDocUrlForValidation(URL url);
	
		/** 
		 * Request to collect an artifact from Type
		 */
		public void collectFromType(TypeCollectionHelper helper, LocatedType type);
		
		/**
		 * Counterpart for types of fileNeedsCollectionOrValidation; the AbstractCollector default
		 * answers false.
		 */
		public boolean typeNeedsCollection(LocatedType type, WebApp webApp);
		
		/**
		 * Registers a reference to key in the bundle bundleBaseName, through the given manager, at
		 * the range of docElem and attrTagName.
		 */
		public void addResourceRef(IArtifact owner, IArtifactCollectionMgr helper, DocumentElement docElem, String attrTagName, String bundleBaseName, String key);

}
