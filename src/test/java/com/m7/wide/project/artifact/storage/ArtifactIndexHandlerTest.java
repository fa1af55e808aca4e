/*
 * Builds an artifact store's index handler from ArtifactPersistableDefinition and feeds it
 * attribute maps, each keyed by a record id. queryIndex answers with the set of ids matching an
 * attribute, operator and value, or a list of SimpleQuery conditions, and gives null when nothing
 * matches. Renames go through updateIndexes with the old and new maps, and removals go through
 * removeIndexes with the map that was last indexed. writeIndexes and readIndexes carry the index
 * through Java object streams.
 */
package com.m7.wide.project.artifact.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.m7.wide.project.artifact.ArtifactMgr.ArtifactAttributeType;
import com.m7.wide.storage.IIndexHandler;
import com.m7.wide.storage.IPersistenceStore;
import com.m7.wide.storage.IPersistenceStore.Attribute;
import com.m7.wide.storage.IPersistenceStore.Operator;
import com.m7.wide.storage.SimpleQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * The index the artifact store keeps over its artifact records: exact and case-insensitive lookups,
 * removal and renaming, and the saved form the store reads back when a project is opened again.
 */
public class ArtifactIndexHandlerTest
{
	/**
	 * These are the file and store names that the definition is built with.
	 */
	private static final IPersistenceStore.StoreType STORE = new IPersistenceStore.StoreType()
	{
		public String getStoreFileName()
		{
			return "artifact.db";
		}

		public String getStoreSingletonFileName()
		{
			return "artifact.singleton.db";
		}

		public String getStoreName()
		{
			return "artifact";
		}
	};

	private static IIndexHandler newHandler()
	{
		// Every ArtifactAttributeType is passed to the definition as one of its attributes.
		return new ArtifactPersistableDefinition(STORE, Arrays.<Attribute> asList(ArtifactAttributeType.values()),
			"artifact").createIndexHandler();
	}

	private static Map<Attribute, Object> record(String name, String uri, Integer owner)
	{
		// Builds one record: name, type file, owner, relative URI, and missing set to false.
		Map<Attribute, Object> attrs = new HashMap<Attribute, Object>();
		attrs.put(ArtifactAttributeType.ARTIFACT_NAME_ATTR, name);
		attrs.put(ArtifactAttributeType.ARTIFACT_TYPE_ATTR, "file");
		attrs.put(ArtifactAttributeType.ARTIFACT_OWNER_ATTR, owner);
		attrs.put(ArtifactAttributeType.ARTIFACT_URI_REL_ATTR, uri);
		attrs.put(ArtifactAttributeType.ARTIFACT_MISSING_ATTR, Boolean.FALSE);
		return attrs;
	}

	private static HashSet<Integer> ids(Integer... ids)
	{
		// Results are compared as HashSets of ids, so their order does not count.
		return new HashSet<Integer>(Arrays.asList(ids));
	}

	@Test
	public void findsPagesByUriIgnoringCaseAndForgetsRemovedOnes()
	{
		IIndexHandler index = newHandler();
		Map<Attribute, Object> a = record("A.jsp", "WebContent/A.jsp", 1);
		Map<Attribute, Object> b = record("b.jsp", "WebContent/b.jsp", 1);
		index.addIndexes(a, 2);
		index.addIndexes(b, 3);

		// Case-insensitive lookups are offered for the URI attribute but not for the name.
		assertTrue(index.canQueryIndex(Operator.EqualsIgnoreCase, ArtifactAttributeType.ARTIFACT_URI_REL_ATTR));
		assertFalse(index.canQueryIndex(Operator.EqualsIgnoreCase, ArtifactAttributeType.ARTIFACT_NAME_ATTR));
		// Lower-case webcontent/a with an upper-case JSP still finds record 2.
		assertEquals(ids(2), index.queryIndex(ArtifactAttributeType.ARTIFACT_URI_REL_ATTR, Operator.EqualsIgnoreCase,
			"webcontent/a.JSP"));
		// An exact lookup with different case finds nothing and gives null, not an empty set.
		assertNull(index.queryIndex(ArtifactAttributeType.ARTIFACT_URI_REL_ATTR, Operator.Equals, "webcontent/a.JSP"));
		// Both records have owner 1 and type file, which is in the list, so both ids 2 and 3 come
		// back.
		assertEquals(ids(2, 3), index.queryIndex(Arrays.asList(
			new SimpleQuery(ArtifactAttributeType.ARTIFACT_OWNER_ATTR, Operator.Equals, 1),
			new SimpleQuery(ArtifactAttributeType.ARTIFACT_TYPE_ATTR, Operator.In, Arrays.asList("file", "folder")))));

		// a page renamed, then the other one deleted
		index.updateIndexes(b, record("c.jsp", "WebContent/c.jsp", 1), 3);
		// removeIndexes gets the same map that was indexed for id 2.
		index.removeIndexes(a, 2);
		assertNull(index.queryIndex(ArtifactAttributeType.ARTIFACT_URI_REL_ATTR, Operator.EqualsIgnoreCase,
			"WebContent/A.jsp"));
		// After the rename, record 3's old URI no longer leads to it.
		assertNull(index.queryIndex(ArtifactAttributeType.ARTIFACT_URI_REL_ATTR, Operator.EqualsIgnoreCase,
			"WebContent/b.jsp"));
		assertEquals(ids(3), index.queryIndex(ArtifactAttributeType.ARTIFACT_URI_REL_ATTR, Operator.EqualsIgnoreCase,
			"WEBCONTENT/C.JSP"));
		// The owner index has dropped 2 and kept 3 through the rename.
		assertEquals(ids(3), index.queryIndex(ArtifactAttributeType.ARTIFACT_OWNER_ATTR, Operator.Equals, 1));
	}

	@Test
	public void findsPagesByUriIgnoringCaseInATurkishLocale()
	{
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			IIndexHandler index = newHandler();
			index.addIndexes(record("index.jsp", "WebContent/index.jsp", 1), 2);
			assertEquals(ids(2), index.queryIndex(ArtifactAttributeType.ARTIFACT_URI_REL_ATTR, Operator.EqualsIgnoreCase,
				"WebContent/INDEX.jsp"));
		}
		finally
		{
			// The default locale applies to the whole JVM, so restoring it in finally keeps later
			// tests from running under Turkish rules.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void savedIndexAnswersTheSameAfterReading() throws Exception
	{
		IIndexHandler index = newHandler();
		index.addIndexes(record("A.jsp", "WebContent/A.jsp", 1), 2);
		index.addIndexes(record("b.jsp", "WebContent/b.jsp", 1), 3);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		index.writeIndexes(out);
		// Closing flushes the object stream, so the byte array holds everything that was written.
		out.close();
		// A fresh handler is used, so every answer below comes from the data read back alone.
		IIndexHandler read = newHandler();
		read.readIndexes(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

		// The case-insensitive URI lookup still works after the round trip.
		assertEquals(ids(3), read.queryIndex(ArtifactAttributeType.ARTIFACT_URI_REL_ATTR, Operator.EqualsIgnoreCase,
			"WEBCONTENT/B.JSP"));
		assertEquals(ids(2, 3), read.queryIndex(ArtifactAttributeType.ARTIFACT_OWNER_ATTR, Operator.Equals, 1));
		// In matches any value in the list: x.jsp matches nothing, and A.jsp finds record 2.
		assertEquals(ids(2), read.queryIndex(ArtifactAttributeType.ARTIFACT_NAME_ATTR, Operator.In,
			Arrays.asList("A.jsp", "x.jsp")));
	}
}
