package com.m7.wide.mldoc.internal;

import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.AttrValueUtil;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.collectors.IArtifactCollectionMgr;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a helper to collect document dependencies.
 */
public class DocumentCollector {
	/**
	 * Helper method to collect document artifacts.
	 * 
	 * @param mgr	the collection manager.
	 * @param doc   The document to be collected.
	 * @param checkcollectionDate A flag to determine whether a check should be made on the last collection date  to
	 * attempt and retrieve artifacts
	 * @return returns true if the document collection was performed; false if the artifacts were retrieved instead
	 */
	public static boolean collectArtifacts(final IArtifactCollectionMgr mgr, final Document doc, final boolean checkcollectionDate) {
		// Cached artifacts are only tried when checkcollectionDate is set. Otherwise every element
		// is walked.
		if (checkcollectionDate) {
			final File file = UrlUtil.getUrlFile(doc.getDocumentUrl());
			// If previously collected artifacts could be retrieved, the document is not collected again.
			if(checkRetrieveArtifacts(mgr,file)){
				return false;
			}
		}
		ElementIterator elemIter = doc.getElementIterator(
			new Range(0, doc.getLength()), ElementIterator.SHOW_DEP, null);

		while (elemIter.hasNext()) {
			final DocumentElement elem = elemIter.nextElement();

			elem.collectArtifacts(mgr);

			final Map values = elem.getElemAttrValues();

			if (!values.isEmpty()) {
				final Iterator iter = values.entrySet().iterator();

				while (iter.hasNext()) {
					final Map.Entry entry = (Map.Entry) iter.next();
					final String attrName = (String) entry.getKey();
					final AttributeValue av = (AttributeValue) entry.getValue();
					// Every element with a non-empty attribute map is cast to TagElem. Attribute
					// values without an element are skipped.
					final DocumentElement attrElem = AttrValueUtil.getAttrValueElem(av, (TagElem) elem, attrName);
					if (attrElem != null) {
						attrElem.collectArtifacts(mgr);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Check to see whether the project's artifact retriever can be used to retrieve the cached artifact collection.
	 * If it is not possible, collection will proceed the regular way.
	 * @param mgr	the collector manager for this collection
	 * @param file	the file to perform the retrieval on
	 * @return true if the retrieval operation now contains the artifacts previously set as dependencies for
	 * the file provided. Otherwise, it returns false.
	 */
	public static boolean checkRetrieveArtifacts(final IArtifactCollectionMgr mgr, final File file) {
		// Any Throwable is logged and reported as false, so the caller falls back to full
		// collection.
		try {
			IArtifact rootArtifactBeingCollected = mgr.getRootArtifactBeingCollected();
			if (rootArtifactBeingCollected.getPersistableRef() == null)
				return false;
			IArtifactRetriever artifactRetriever;
							
			artifactRetriever= mgr.getProjectArtifact().getProject().getArtifactRetriever();
			if(artifactRetriever==null)
				return false;
			IFileArtifact fa = artifactRetriever.getFileArtifact(file);
			
			if (fa==null || !file.exists())
				return false;
			else{
				// The cache is used only when the stored date is positive and exactly equals the
				// file's modification time.
				if(fa.getLastCollectionDate()>0 && file.lastModified()== fa.getLastCollectionDate()){
					return retrieveArtifacts(mgr,artifactRetriever,fa);
				}
			}	
			return false;
		} catch (Throwable t) {
			LogMgr.getUnhandledExceptionLogger().error(t);
			return false;
		}
	}
	
	
	/**
	 * Re-adds the previously retrieved artifacts owned by the root being collected
	 * and defined in the given file as defined artifacts of this collection.
	 * 
	 * @param mgr the collection manager.
	 * @param retriever the artifact retriever.
	 * @param fa the file artifact.
	 * @return true if at least one artifact was added.
	 */
	private static boolean retrieveArtifacts(final IArtifactCollectionMgr mgr, final IArtifactRetriever retriever, final IFileArtifact fa) throws ArtifactException {
		// Only recursively owned artifacts defined in this same file are re-added. If none match,
		// the result is false and the caller collects normally.
		boolean hasArtifacts = false;
		final IArtifact root = mgr.getRootArtifactBeingCollected();
		
		File file = UrlUtil.getUrlFile(fa.getFullPathUrl());
		Collection childrens = retriever.getAllOwnedArtifacts(root,true);
		if(childrens!=null && childrens.size()>0){
			Iterator iterChildrens = childrens.iterator();
			while(iterChildrens.hasNext()){
				IArtifact kid = (IArtifact)iterChildrens.next();
				if(file.equals(kid.getDefinitionFile())){
					addFromDB(kid,mgr,retriever);
					hasArtifacts=true;
				}
			}
		}
		return hasArtifacts;
	}
	
	
	private static void addFromDB(IArtifact kid, IArtifactCollectionMgr mgr, IArtifactRetriever retriever) throws ArtifactException{
		mgr.addDefinedArtifact(kid);
	}
	
	
	/**
	 * Helper method to collect element artifacts.
	 *
	 * @param mgr	the collection manager.
	 * @param doc   The document containing the element.
	 * @param element the element to be collected.
	 * @param deep if true, the element's children are collected too.
	 */
	public static void collectArtifacts(final IArtifactCollectionMgr mgr, final Document doc,
		final DocumentElement element, final boolean deep) {
		// The shallow path collects only the element itself, not its attribute-value elements.
		if (!deep) {
			element.collectArtifacts(mgr);
			return;
		}

		// The range spans the total model length, so descendants come from the iterator.
		final ElementIterator elemIter = doc.getElementIterator(
			new Range(element.getModelOffset(), element.getTotalModelLength()),
			ElementIterator.SHOW_DEP,
			null);

		while (elemIter.hasNext()) {
			final DocumentElement elem = elemIter.nextElement();

			elem.collectArtifacts(mgr);

			final Map values = elem.getElemAttrValues();

			if (!values.isEmpty()) {
				final Iterator iter = values.entrySet().iterator();

				while (iter.hasNext()) {
					final Map.Entry entry = (Map.Entry) iter.next();
					final String attrName = (String) entry.getKey();
					final AttributeValue av = (AttributeValue) entry.getValue();
					final DocumentElement attrElem = AttrValueUtil.getAttrValueElem(av, (TagElem) elem, attrName);
					if (attrElem != null) {
						attrElem.collectArtifacts(mgr);
					}
				}
			}
		}
	}
}
