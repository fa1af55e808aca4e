/*
 * Adds a case-insensitive index on the relative URI attribute to the default index handling. The
 * map goes from a wrapped URI to the set of record ids that carry it. addIndexes and removeIndexes
 * keep that map in step with the base indexes. queryIndex answers EqualsIgnoreCase lookups on that
 * attribute from the map, and canQueryIndex reports that such lookups are supported. The map is
 * written after the base indexes in the same stream, so reading must follow the same order.
 */
package com.m7.wide.project.artifact.storage;

import com.m7.wide.project.artifact.ArtifactMgr;
import com.m7.wide.storage.DefaultIndexHandler;
import com.m7.wide.storage.IPersistenceStore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ArtifactIndexHandler extends DefaultIndexHandler {
	/**
	 * For example, "Pages/Index.jsp" and "pages/index.jsp" map to the same key, so their ids share
	 * one set.
	 */
	private final Map<CaseInsensitiveStringWrapperKey, Set<Integer>> relUrlIndex = new HashMap<CaseInsensitiveStringWrapperKey, Set<Integer>>();

	@Override
	public void addIndexes(Map<IPersistenceStore.Attribute, Object> attributes, Integer id) {
		super.addIndexes(attributes, id);

		if (attributes != null) {
			Object relUrl = attributes.get(ArtifactMgr.ArtifactAttributeType.ARTIFACT_URI_REL_ATTR);

			// A missing or non-String URI is simply left out of this index.
			if ((relUrl != null) && (relUrl instanceof String)) {
				CaseInsensitiveStringWrapperKey key = new CaseInsensitiveStringWrapperKey((String) relUrl);
				Set<Integer> set = relUrlIndex.get(key);
				if (set == null) {
					set = new HashSet<Integer>();
					relUrlIndex.put(key, set);
				}
				set.add(id);
			}
		}
	}

	@Override
	public boolean canQueryIndex(IPersistenceStore.Operator operator, IPersistenceStore.Attribute attribute) {
		if ((operator == IPersistenceStore.Operator.EqualsIgnoreCase)
				&& (attribute == ArtifactMgr.ArtifactAttributeType.ARTIFACT_URI_REL_ATTR))
			return true;

		return super.canQueryIndex(operator, attribute);
	}

	@Override
	public void removeIndexes(Map<IPersistenceStore.Attribute, Object> attributes, Integer id) {
		super.removeIndexes(attributes, id);

		if (attributes != null) {
			Object relUrl = attributes.get(ArtifactMgr.ArtifactAttributeType.ARTIFACT_URI_REL_ATTR);

			if ((relUrl != null) && (relUrl instanceof String)) {
				CaseInsensitiveStringWrapperKey key = new CaseInsensitiveStringWrapperKey((String) relUrl);
				Set<Integer> set = relUrlIndex.get(key);
				if (set != null) {
					set.remove(id);
					// An empty set is removed, so a later lookup of that URI gets null instead of
					// an empty set.
					if (set.isEmpty())
						relUrlIndex.remove(key);
				}
			}
		}
	}

	@Override
	public Set<Integer> queryIndex(IPersistenceStore.Attribute attribute, IPersistenceStore.Operator operator,
			Object value) {
		if ((operator == IPersistenceStore.Operator.EqualsIgnoreCase)
				&& (attribute == ArtifactMgr.ArtifactAttributeType.ARTIFACT_URI_REL_ATTR)) {
			// A null or non-String value matches nothing and yields null.
			if (value == null || !(value instanceof String))
				return null;

			CaseInsensitiveStringWrapperKey mapKey = 
				new CaseInsensitiveStringWrapperKey((String) value);
			Set<Integer> result = relUrlIndex.get(mapKey);
			// A copy is returned, so the caller cannot change the index through the result.
			return result == null ? null : new HashSet<Integer>(result);
		}

		return super.queryIndex(attribute, operator, value);
	}

	@Override
	public void readIndexes(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		super.readIndexes(stream);
		// putAll merges the stored map into any entries already present instead of replacing them.
		relUrlIndex.putAll((Map<CaseInsensitiveStringWrapperKey, Set<Integer>>) stream.readObject());
	}

	@Override
	public void writeIndexes(ObjectOutputStream stream) throws IOException {
		super.writeIndexes(stream);
		stream.writeObject(relUrlIndex);
	}
	
	/**
	 * Wraps a URI so that hash-map lookups ignore case; data must not be null, since the
	 * constructor upper-cases it.
	 */
	static class CaseInsensitiveStringWrapperKey implements Serializable{

		private static final long serialVersionUID = 1L;
		private final String data;
		private final int upperCaseDataHashCode;
				

		CaseInsensitiveStringWrapperKey(String string) {
			data = string;
			upperCaseDataHashCode = data.toUpperCase().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof CaseInsensitiveStringWrapperKey))
				return false;
			// Compares the wrapped texts with equalsIgnoreCase, so the case of either side does
			// not matter.
			return data.equalsIgnoreCase(((CaseInsensitiveStringWrapperKey)obj).getData());
		}

		@Override
		public int hashCode() {
			// Taken from the text, not from the saved field, so that it agrees with equalsIgnoreCase
			// in every locale, also for an index saved before.
			return data.toUpperCase(Locale.ROOT).hashCode();
		}

		public String toString(){
			return data;
		}

		public String getData() {
			return data;
		}

	}
}
