/*
 * Records what a document defines and references on behalf of collectors, passing each call on to
 * a single DocArtifactCollectionHelper. A reference whose owner is the file being collected is
 * stored directly on the helper as a type or file reference. A reference with any other owner goes
 * through addReferencedArtifact as an artifact reference tied to that owner. getSrcRange turns
 * document elements into source offsets and lengths, and it prefers an attribute value's range to
 * the whole element. A map created on first use holds named context properties that collectors
 * share during one collection.
 */
package com.m7.wide.project.artifact.collectors;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.parser.ParserUtil;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactRef;
import com.m7.wide.project.artifact.ArtifactRefLocation;
import com.m7.wide.project.artifact.FileArtifactRef;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.ProjectArtifact;
import com.m7.wide.project.artifact.TypeArtifactRef;
import com.m7.wide.project.artifact.collectors.helper.DocArtifactCollectionHelper;
import com.m7.wide.project.artifact.collectors.helper.IReferenceEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ArtifactCollectionMgr implements IArtifactCollectionMgr {
	private DocArtifactCollectionHelper mHelper; 
	/**
	 * Stays null until the first setContextProperty call, so getContextProperty returns null for
	 * every name before then.
	 */
	private Map mContextProperties;
	
	
	public ArtifactCollectionMgr(DocArtifactCollectionHelper helper) {
		mHelper = helper;
	}

	public void setContextProperty(String name, Object value){
		if (mContextProperties == null)
			mContextProperties = new HashMap();
			
		mContextProperties.put(name, value);
	}
	
	public Object getContextProperty(String name){
		if (mContextProperties == null)
			return null;
			
		return mContextProperties.get(name);
	}
	
	public void addDefinedArtifact(IArtifact artifact){
		mHelper.addDefinedArtifact(artifact);
	}
	
	public ArtifactRefLocation addTypeReference(
					IArtifact owner,
					String typeName, 
					DocumentElement docElem, 
					String attrTagName,
					boolean addSuperDataTypes) {
		
		// A null or empty type name adds nothing and returns null before any range is computed or
		// the helper is touched.
		if (typeName == null || typeName.length() == 0)
			return null;
			
		ArtifactRefLocation result = null;
		Range range = null;
		
		// Without a document element the reference gets the empty range at offset 0, length 0.
		if (docElem != null)
			range = getSrcRange(docElem, attrTagName);
		else
			range = new Range(0,0);
			
		try {
			// The owner decides where the reference lands. If the owner is the file being
			// collected, the reference goes into the helper's type list, which returns null for
			// java. and javax. names. Any other owner gets a TypeArtifactRef under the project
			// artifact, stored as a DATATYPE_REFERENCE. An exception is logged and leaves result
			// null.
			if (owner.equalArtifact(getArtifactFileBeignCollected()))
				result = mHelper.addTypeReference(typeName, range.mOffset, range.mLength);
			else{
				result = addReferencedArtifact(
									owner,
									new TypeArtifactRef(owner.getProject().getProjectArtifact(), typeName),
									true, range, IReferenceEntry.DATATYPE_REFERENCE);
			}
		} catch (Exception e) {
	    	LogMgr.getUnhandledExceptionLogger().error(e);
		}
		
		
		// Each parent type the web app reports for typeName is registered at the same range, and
		// its location is set not visible. Each parent has its own try, so one failure does not
		// stop the rest. The method still returns only the main type's location.
		if (addSuperDataTypes){
			// add also the type extensions
			Collection c = mHelper.getWebApp().getAppDataTypeParents(typeName);
			Iterator iter = c.iterator();
			while (iter.hasNext()){
				try{
					String iterTypeName = (String) iter.next();
					ArtifactRefLocation temp;
					
					if (owner.equalArtifact(getArtifactFileBeignCollected()))
						temp = mHelper.addTypeReference(iterTypeName, range.mOffset, range.mLength);
					else{
						temp = addReferencedArtifact(
											owner,
											new TypeArtifactRef(owner.getProject().getProjectArtifact(), iterTypeName),
											true, range, IReferenceEntry.DATATYPE_REFERENCE);
					}
					if (temp != null)
						temp.setVisible(false);
				}
				catch (Exception e) {
			    	LogMgr.getUnhandledExceptionLogger().error(e);
				}
			}	
			
		}
		
		return result;
	}



	public ArtifactRefLocation addReferencedArtifact(IArtifact owner, ArtifactRef ref,
							boolean validateOnContentChange, DocumentElement docElem, String attrTagName, byte refType) {
		// docElem must be non-null here, because getSrcRange reads its offsets straight away.
		Range range = getSrcRange(docElem, attrTagName);
		return addReferencedArtifact(owner, ref, validateOnContentChange, range, refType);
	}
	
	

	public ArtifactRefLocation addReferencedArtifact(IArtifact owner, ArtifactRef ref,
			boolean validateOnContentChange, Range srcRange, byte refType) {
		return mHelper.addReferencedArtifact(
							owner, 
							ref, 
							validateOnContentChange,
							srcRange.mOffset, 
							srcRange.mLength,
							refType);
	}	
	


	
	/**
	 * Add a file reference to the system. 
	 * If the owner is the file being collected the file reference is added directly,
	 * otherwise it is added as a referenced artifact of the owner.
	 */
	public ArtifactRefLocation addReferencedFile(IArtifact owner, File file,
			boolean validateOnContentChange, DocumentElement docElem, String attrTagName, byte refType) {
		
		// If the owner is the file being collected, the reference is stored in the helper's file
		// map, keyed by file. Otherwise the file is wrapped in a FileArtifactRef and stored as an
		// artifact reference of that owner.
		if (owner.equalArtifact(getArtifactFileBeignCollected())){
			Range range = getSrcRange(docElem, attrTagName);
			return mHelper.addReferencedFile(file, validateOnContentChange, range.mOffset, range.mLength, refType);
		}else{
			return addReferencedArtifact(owner, new FileArtifactRef(file), validateOnContentChange, docElem, attrTagName, refType);
		}
	}

	/**
	 * Get the source range having a DocumentElement.
	 * If we specify an Attr name we'll try to get that source range.
	 * If this fails, then we try to get the document element range.
	 */
	public static Range getSrcRange(DocumentElement docElem, String attrTagName){
		
		// These are model offsets; DocumentUtil.docToSourceRange converts the chosen range to
		// source coordinates on every return path.
		Range docRange = new Range(docElem.getModelOffset(), docElem.getModelLength());
		
		if (attrTagName == null)
			return DocumentUtil.docToSourceRange(docElem.getDocument(), docRange, new Range());

		String tagText = docElem.getText();
		// ParserUtil gives offsets relative to the element text. Adding the element's model offset
		// makes them relative to the document: an element at 100 with its attribute value at 12,
		// length 5, becomes 112, length 5 before conversion.
		Range attrRange = ParserUtil.getAttrValueRange(tagText, attrTagName, docElem.getDocument()); 
					
		if (attrRange == null){
			// fall back to the range of the whole element
			attrRange = docRange;
		}	else {
			int pos = docElem.getModelOffset();
			attrRange = new Range(pos + attrRange.mOffset, attrRange.mLength);
		}

		return DocumentUtil.docToSourceRange(docElem.getDocument(), attrRange, new Range());
	}



	/**
	 * The dependency is recorded with markOwnerFileAsDependant false. Because the owner passed on
	 * is the file being collected, addReferencedFile then takes the direct helper path, keyed by
	 * dest.
	 */
	public void addDocumentToFileDependancy(File dest, DocumentElement docElement, String attrTagName, byte refType){
		
		// mark the file being collected as depending on dest
		mHelper.addDependsOnFile(mHelper.getArtifactFileBeignCollected(), dest, false, refType);
		
		// register dest as a file referenced by the file being collected
		addReferencedFile(mHelper.getArtifactFileBeignCollected(),  dest,  false, docElement, attrTagName, refType);
	}
		


	public IFileArtifact getArtifactFileBeignCollected() {
		return mHelper.getArtifactFileBeignCollected();
	}



	/**
	 * Scans every artifact defined so far and keeps those whose owner equals parent and whose type
	 * ID equals artifact_type. It returns a new list, which is empty when nothing matches.
	 */
	public Collection getDefinedChilds(IArtifact parent, String artifact_type){
		Collection result = new ArrayList();
		
		Collection collected = mHelper.getDefinedArtifacts();
		
		if ( collected != null && collected.size() > 0){
			Iterator iter = collected.iterator();
			while (iter.hasNext()){
				IArtifact artifact = (IArtifact) iter.next();
				if ( artifact.getOwner().equalArtifact(parent) && 
							artifact.getTypeID().equals(artifact_type) ){
					result.add(artifact);
				}
			}
			
		}
		
		return result;
	}



	public ProjectArtifact getProjectArtifact() {
		return mHelper.getFileArtifactMgr().getProjectArtifact();
	}

	/**
	 * This is the file being collected unless setRealArtifactOwner replaced it on the helper.
	 */
	public IArtifact getRootArtifactBeingCollected(){
		return mHelper.getRealArtifactOwner();
	}



	/**
	 * Only a file the file artifact manager already knows gets its collection date updated; a null
	 * lookup is skipped, and an ArtifactException is logged and swallowed.
	 */
	public void updateCollectionDate(File urlFile) {
		try {
			IFileArtifact fa = mHelper.getFileArtifactMgr().getFileArtifact(urlFile);
			
			if (fa != null)
				mHelper.updateCollectionDate(fa);
		} catch (ArtifactException e) {
	    	LogMgr.getUnhandledExceptionLogger().error(e);
		}
		
	}

}
