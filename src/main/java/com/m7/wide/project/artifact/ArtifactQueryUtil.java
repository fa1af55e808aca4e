package com.m7.wide.project.artifact;

import com.m7.util.OSUtil;
import com.m7.wide.project.artifact.ArtifactMgr.ArtifactAttributeType;
import com.m7.wide.project.artifact.ArtifactMgr.ArtifactDependsAttributeType;
import com.m7.wide.project.artifact.ArtifactMgr.ArtifactRefAttributeType;
import com.m7.wide.project.artifact.ArtifactMgr.ArtifactStoreType;
import com.m7.wide.storage.IPersistenceStore;
import com.m7.wide.storage.IPersistenceStore.Operator;
import com.m7.wide.storage.PersistableRef;
import com.m7.wide.storage.SimpleQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Collection of utility methods for querying ARTIFACT_STORE, ARTIFACTREF_STORE, ARTIFACTDEP_STORE
 * in persistence store 
 */
public class ArtifactQueryUtil {
    
    /** 
     * Retrieve the unique ids of the ARTIFACTREF_STORE records that of a given src and destination artifact id
     * 
     * a wrapper utility method which hides the implementation details of the queryIDs method call, 
     * so the client does not have to assemble the query by calling the queryIDs method directly
     * 
     * @param Persistence store manager
     * @param Src Artifact Id
     * @param Dest Artifact Id
     * @return Set of ids fit the match criteria
     */
    static public Set<Integer> queryRefIDsBySrcAndDest(IPersistenceStore store, Integer srcArtifactId, Integer desArtifactId) {
        // One condition per compared attribute, so the list is sized to exactly two.
        List<SimpleQuery> queryList = new ArrayList<SimpleQuery>(2);
        queryList.add(new SimpleQuery(ArtifactRefAttributeType.ARTIFACTREF_SRC_ATTR, Operator.Equals, srcArtifactId));
        queryList.add(new SimpleQuery(ArtifactRefAttributeType.ARTIFACTREF_DST_ATTR, Operator.Equals, desArtifactId));
        return store.queryIDs(ArtifactStoreType.ARTIFACTREF_STORE, queryList);
    }
    
    /** 
     * Retrieve the unique ids of the ARTIFACT_STORE records that match a given owner, name and type
     * 
     * a wrapper utility method which hides the implementation details of the queryIDs method call, 
     * so the client does not have to assemble the query by calling the queryIDs method directly
     * 
     * @param Persistence store manager
     * @param Ownership of the Artifact
     * @param Name of the Artifact
     * @param Type of the Artifact
     * @return Set of ids fit the match criteria
     */
    static public Set<Integer> queryArtifactIDsByOwnerNameAndType(IPersistenceStore store, Integer ownerId, String name, String type) {
        // All three values are compared with Equals, so a name or type differing only in case does
        // not match.
        List<SimpleQuery> queryList = new ArrayList<SimpleQuery>(3);
        queryList.add(new SimpleQuery(ArtifactAttributeType.ARTIFACT_OWNER_ATTR, Operator.Equals, ownerId));
        queryList.add(new SimpleQuery(ArtifactAttributeType.ARTIFACT_NAME_ATTR, Operator.Equals, name));
        queryList.add(new SimpleQuery(ArtifactAttributeType.ARTIFACT_TYPE_ATTR, Operator.Equals, type));
        return store.queryIDs(ArtifactStoreType.ARTIFACT_STORE, queryList);
    }
    
    /**
     * Retrieve the unique ids of the ARTIFACTDEP_STORE records that depend on the given file artifact
     * through an include reference
     * 
     * @param Persistence store manager
     * @param File Artifact that is registered or unregistered
     * @return ids of dependents
     */
    static public Set<Integer> queryDepIDsIncludeDependantsByFileArtifact(IPersistenceStore store, IFileArtifact fileArtifact) {
        // include reference type
        Integer includeReference = new Integer(2);

        // The value 2 must equal what writers store in ARTIFACTDEP_REFTYPE_ATTR for include
        // references. Otherwise this query silently matches nothing.
        List<SimpleQuery> queryColl = new ArrayList<SimpleQuery>(2);
        // fileArtifact must not be null. This matches records whose depends-on attribute holds the
        // file's unique id, that is, the records of artifacts that depend on the file.
        queryColl.add(new SimpleQuery(ArtifactDependsAttributeType.ARTIFACTDEP_DEPON_ATTR, Operator.Equals,
            fileArtifact.getPersistableRef().getUniqueId()));
        queryColl.add(new SimpleQuery(ArtifactDependsAttributeType.ARTIFACTDEP_REFTYPE_ATTR, Operator.Equals,
            includeReference));
        return store.queryIDs(ArtifactMgr.ArtifactStoreType.ARTIFACTDEP_STORE, queryColl);
    }

    /** 
     * Utility function to retrieve the PersistableRefs of the reference artifacts that need to be validated on change
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Destination Artifact Id
     * @return Collection of PersistableRef match the validation criteria
     */
    static public Collection<PersistableRef> queryRefArtifactsToValidateByDest(IPersistenceStore store, Integer dstArtifactId) {
        // validate on change
        Integer validateOnChange = new Integer(1);
        
        // The value 1 must equal the validate flag stored in ARTIFACTREF_VALIDATE_ATTR. Only
        // references from a source to dstArtifactId with that flag are returned.
        List<SimpleQuery> queryColl = new ArrayList<SimpleQuery>(2);
        queryColl.add(new SimpleQuery(ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_DST_ATTR, Operator.Equals, dstArtifactId));
        queryColl.add(new SimpleQuery(ArtifactMgr.ArtifactRefAttributeType.ARTIFACTREF_VALIDATE_ATTR,
            Operator.Equals, validateOnChange));
        // Returns PersistableRefs rather than ids, unlike the queryIDs-based methods beside it.
        return store.query(ArtifactMgr.ArtifactStoreType.ARTIFACTREF_STORE, queryColl);
    }
    
        
    /** 
     * Retrieve the unique ids of the ARTIFACTDEP_STORE records that of a given artifact and dependant id
     * 
     * a wrapper utility method which hides the implementation details of the queryIDs method call, 
     * so the client does not have to assemble the query by calling the queryIDs method directly
     * 
     * @param Persistence store manager
     * @param Artifact Id
     * @param Depdendant Id
     * @return Set of ids fit the match criteria
     */
    static public Set<Integer> queryDepIDsByArtifactIDAndDepandantID(IPersistenceStore store, Integer artifactId, Integer dependantId) {
        List<SimpleQuery> queryList = new ArrayList<SimpleQuery>(2);
        // ARTIFACTDEP_ID_ATTR holds the artifact that owns the dependency record and
        // ARTIFACTDEP_DEPON_ATTR holds the artifact it depends on. Swapping the two arguments
        // queries the reverse dependency.
        queryList.add(new SimpleQuery(ArtifactDependsAttributeType.ARTIFACTDEP_ID_ATTR, Operator.Equals, artifactId));
        queryList.add(new SimpleQuery(ArtifactDependsAttributeType.ARTIFACTDEP_DEPON_ATTR, Operator.Equals, dependantId));
        return store.queryIDs(ArtifactMgr.ArtifactStoreType.ARTIFACTDEP_STORE, queryList);
    }
    
    /** 
     * Retrieve the unique ids of the ARTIFACT_STORE records that are the artifacts of a given owner id
     * 
     * a wrapper utility method which hides the implementation details of the queryIDs method call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Project Artifact Id, ownership of the artifacts
     * @return Set of ids fit the match criteria
     */
    static public Set<Integer> queryArtifactIDsByOwnerID(IPersistenceStore store, Integer ownerId) {
        // Uses the single-condition overload of queryIDs instead of assembling a query list.
        return (store.queryIDs(ArtifactMgr.ArtifactStoreType.ARTIFACT_STORE, 
            ArtifactAttributeType.ARTIFACT_OWNER_ATTR, Operator.Equals, ownerId));
    }
    
    /** 
     * Retrieve the PersistableRefs of the ARTIFACT_STORE records that fit the match criteria
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param OwnerId
     * @return Collection of PersistableRef match the criteria
     */
    static public Collection<PersistableRef> queryArtifactsByOwnerID(IPersistenceStore store, Integer ownerId) {
        return (store.query(ArtifactStoreType.ARTIFACT_STORE, 
            ArtifactAttributeType.ARTIFACT_OWNER_ATTR, Operator.Equals, ownerId));
    }
    
    /** 
     * Retrieve the PersistableRefs of the ARTIFACTDEP_STORE records that fit the match criteria
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Artifact Id
     * @return Collection of PersistableRef match the criteria
     */
    static public Collection<PersistableRef> queryDepArtifactsByArtifactID(IPersistenceStore store, Integer artifactId) {
        // Filters on the same attribute as the first argument of
        // queryDepIDsByArtifactIDAndDepandantID(), but returns refs instead of ids.
        return (store.query(ArtifactStoreType.ARTIFACTDEP_STORE, 
            ArtifactDependsAttributeType.ARTIFACTDEP_ID_ATTR, Operator.Equals, artifactId));
    }
    
    /** 
     * Retrieve the PersistableRefs of the ARTIFACTDEP_STORE records that fit the match criteria
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Artifact Ids
     * @return Collection of PersistableRef match the criteria
     */
    static public Collection<PersistableRef> queryDepArtifactsByArtifactIDs(IPersistenceStore store, Collection<Integer> artifactIDs) {
        // Operator.In takes the whole collection as one value. This is the batch form of
        // queryDepArtifactsByArtifactID().
        return (store.query(ArtifactStoreType.ARTIFACTDEP_STORE, 
            ArtifactDependsAttributeType.ARTIFACTDEP_ID_ATTR, Operator.In, artifactIDs));
    }
    
    /** 
     * Retrieve the PersistableRefs of the ARTIFACT_STORE records that fit the match criteria
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Collection of Strings indicating different types of Artifacts
     * @return Collection of PersistableRef match the criteria
     */
    static public Collection<PersistableRef> queryArtifactsByTypes(IPersistenceStore store, Collection<String> artifactTypes) {
        // Operator.In with a collection of type strings. The single-type form is
        // queryArtifactsByType().
        return (store.query(ArtifactStoreType.ARTIFACT_STORE, 
            ArtifactAttributeType.ARTIFACT_TYPE_ATTR, Operator.In, artifactTypes));
    }
    
    /** 
     * Retrieve the PersistableRefs of the ARTIFACT_STORE records that fit the match criteria
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param String indicating the type of Artifact
     * @return Collection of PersistableRef match the criteria
     */
    static public Collection<PersistableRef> queryArtifactsByType(IPersistenceStore store, String artifactType) {
        return (store.query(ArtifactStoreType.ARTIFACT_STORE, 
            ArtifactAttributeType.ARTIFACT_TYPE_ATTR, Operator.Equals, artifactType));
    }
    
    /** 
     * Retrieve the unique ids of the ARTIFACT_STORE records that are the artifacts of a given type
     * 
     * a wrapper utility method which hides the implementation details of the queryIDs method call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Artifact Type
     * @return Set of ids fit the match criteria
     */
    static public Set<Integer> queryArtifactIDsByType(IPersistenceStore store, String artifactType) {
        return (store.queryIDs(ArtifactStoreType.ARTIFACT_STORE, 
            ArtifactAttributeType.ARTIFACT_TYPE_ATTR, Operator.Equals, artifactType));
    }
    
    /** 
     * Retrieve the unique ids of the ARTIFACT_STORE records that are the artifacts of a given relative URI,
     * compared ignoring case on Windows
     * 
     * a wrapper utility method which hides the implementation details of the queryIDs method call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param URI or Artifact
     * @return Set of ids fit the match criteria
     */
    static public Set<Integer> queryArtifactIDsByURI(IPersistenceStore store, String uri) {
        // Windows file names are case-insensitive, so a URI differing only in case must find the
        // same artifact there. Elsewhere the comparison is exact. The uri must be in the relative
        // form stored in ARTIFACT_URI_REL_ATTR.
        return (store.queryIDs(ArtifactStoreType.ARTIFACT_STORE, 
            ArtifactAttributeType.ARTIFACT_URI_REL_ATTR, OSUtil.isWindows() ? Operator.EqualsIgnoreCase: Operator.Equals, uri));
    }
    
    /** 
     * Retrieve the PersistableRefs of the ARTIFACTDEP_STORE records that are dependants of a given uniqueId
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Dependant Id
     * @return Collection of PersistableRef match the criteria
     */
    static public Collection<PersistableRef> queryDepArtifactsByDependants(IPersistenceStore store, Integer artifactId) {
        // Matches on the depends-on attribute, so the records returned are those of artifacts that
        // depend on artifactId, not the dependencies of artifactId.
        return (store.query(ArtifactStoreType.ARTIFACTDEP_STORE, 
            ArtifactDependsAttributeType.ARTIFACTDEP_DEPON_ATTR, Operator.Equals, artifactId));
    }
    
    /** 
     * Retrieve the PersistableRefs of the ARTIFACTREF_STORE records whose destination is a given uniqueId
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Artifact Id
     * @return Collection of PersistableRef match the criteria
     */
    static public Collection<PersistableRef> queryRefArtifactsByDest(IPersistenceStore store, Integer artifactId) {
        // The destination counterpart of queryRefArtifactsBySrc(). Unlike
        // queryRefArtifactsToValidateByDest(), it ignores the validate flag.
        return (store.query(ArtifactStoreType.ARTIFACTREF_STORE, 
            ArtifactRefAttributeType.ARTIFACTREF_DST_ATTR, Operator.Equals, artifactId));
    }
    
    /** 
     * Retrieve the PersistableRefs of the ARTIFACTREF_STORE records whose source is a given uniqueId
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Artifact Id
     * @return Collection of PersistableRef match the criteria
     */
    static public Collection<PersistableRef> queryRefArtifactsBySrc(IPersistenceStore store, Integer artifactId) {
        return (store.query(ArtifactStoreType.ARTIFACTREF_STORE, 
            ArtifactRefAttributeType.ARTIFACTREF_SRC_ATTR, Operator.Equals, artifactId));
    }
    
    /** 
     * Retrieve the PersistableRefs of the ARTIFACTREF_STORE records that are src from the collection of artifact ids
     * 
     * a wrapper utility method which hides the implementation details of the query call, 
     * so the client does not have to assemble the query manually
     * 
     * @param Persistence store manager
     * @param Collection of Artifact Ids
     * @return Collection of PersistableRef match the criteria
     */
    static public Collection<PersistableRef> queryRefArtifactsBySrc(IPersistenceStore store, Collection<Integer> artifactIds) {
        // The overload taking a collection uses Operator.In. Otherwise it behaves like the
        // single-id version above.
        return (store.query(ArtifactStoreType.ARTIFACTREF_STORE, 
            ArtifactRefAttributeType.ARTIFACTREF_SRC_ATTR, Operator.In, artifactIds));
    }
    
}
