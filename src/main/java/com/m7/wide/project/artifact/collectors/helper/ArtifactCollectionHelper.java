package com.m7.wide.project.artifact.collectors.helper;

import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactRefLocation;
import com.m7.wide.project.artifact.IArtifact;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Used to keep a collection of artifacts while it 
 * traverses the tree.
 */
public class ArtifactCollectionHelper {
		/** 
		 * The list of defined Artifacts as
		 * we traverse the dom tree
		 */
		private Collection<IArtifact> mDefinedArtifacts = new ArrayList<IArtifact>();

		protected WebProject mProject;
		
		/**
		 * Package-private, so only this package and its subclasses build it.
		 */
		ArtifactCollectionHelper(WebProject prj){
			mProject = prj;
		}
		
	  /**
	   * Collect the Parsed Document Elements Into An Artifact received AS AN ARGUMENT, the owner.
	   */  
	  public void addDefinedArtifact(IArtifact artifact){
	  	
	    // Ignore all artifacts without a name
	    if (artifact.getName() == null){
	    	return;
	    }
	    	    
	    // Relies on IArtifact equals, so an artifact already held adds nothing.
	    if (!mDefinedArtifacts.contains(artifact)) {
	      mDefinedArtifacts.add(artifact);
	    }
	  }

		public Collection<IArtifact> getDefinedArtifacts(){
			return mDefinedArtifacts;
		}
		
		public WebProject getProject(){
			return mProject;
		}

		/**
		 * Used to keep a reference to referenced data types
		 */
	  private ArrayList<TypeReferenceEntry> mTypeReference = new ArrayList<TypeReferenceEntry>();

	  /**
	   * Add a dataType reference.
	   * For every new dataType we keep an entry added to our reference storage;
	   * an already known dataType gets a further location.
	   * java.* and javax.* types are ignored.
	   */
	  public ArtifactRefLocation addTypeReference(String typeName, int offset, int len){
	    boolean validateOnContentChange = true;

	    // java. and javax. types are never tracked and return null, so callers must accept a null
	    // location.
	    if (typeName.startsWith("java.") ||
	        typeName.startsWith("javax.")) {
	      return null;
	    }
	    ArtifactRefLocation result;
	    // The new entry also serves as the lookup key. If an equal entry already exists, this one
	    // is dropped and the stored entry gets a further location.
	    TypeReferenceEntry refEntry = new TypeReferenceEntry(typeName, offset, len, validateOnContentChange, IReferenceEntry.DATATYPE_REFERENCE);
	    if (!mTypeReference.contains(refEntry)) {
	      mTypeReference.add(refEntry);
	      result = refEntry.getFirstLocation();
	    }
	    else {
	      TypeReferenceEntry entry = mTypeReference.get(mTypeReference.indexOf(refEntry));
	      // validateOnContentChange is always true here, so this only raises an earlier false
	      // entry.
	      if (entry.getValidateOnContentChange() == false) {
	        entry.setValidateOnContentChange(validateOnContentChange);
	      }
		
	      result = entry.addLocation(offset, len, IReferenceEntry.DATATYPE_REFERENCE);
	    }
	    return result;
	  }
	  
	  /**
	   * Live list, in first-reference order.
	   */
	  public Collection<TypeReferenceEntry> getReferencedTypes(){
	  	return mTypeReference;
	  }

}
