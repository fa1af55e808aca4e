/*
 * Writes a small XML Schema to a temporary folder, reads it with XsdTagLibReader and checks the
 * TagDefinitions that come out. Every declared element becomes a tag, the local item inside config
 * as well as the global config and br. The definitions are then looked up by name.
 */
package com.m7.wide.mldoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XsdTagLibReaderTest
{
	/**
	 * The rule makes a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * A schema gives one tag a declared element, local ones included, with its nested tags,
	 * required and enumerated attributes, and empty elements marked so.
	 */
	@Test
	public void readsTheTagsOfASchema() throws Exception
	{
		File xsd = mFolder.newFile("config.xsd");
		FileWriter w = new FileWriter(xsd);
		// config holds a sequence of a local item and a reference to the global br; item is mixed
		// and has three attributes; br has a complex type that declares nothing.
		w.write("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"config\"><xs:complexType><xs:sequence>"
			+ "<xs:element name=\"item\" maxOccurs=\"unbounded\"><xs:complexType mixed=\"true\">"
			+ "<xs:attribute name=\"name\" type=\"xs:string\" use=\"required\"/>"
			+ "<xs:attribute name=\"kind\"><xs:simpleType><xs:restriction base=\"xs:string\">"
			+ "<xs:enumeration value=\"a\"/><xs:enumeration value=\"b\"/></xs:restriction></xs:simpleType></xs:attribute>"
			+ "<xs:attribute name=\"count\" type=\"xs:int\"/>"
			+ "</xs:complexType></xs:element>"
			+ "<xs:element ref=\"br\" minOccurs=\"0\"/>"
			+ "</xs:sequence></xs:complexType></xs:element>"
			+ "<xs:element name=\"br\"><xs:complexType/></xs:element>"
			+ "</xs:schema>");
		w.close();

		XsdTagLibReader reader = new XsdTagLibReader();
		reader.parse(xsd.toURI().toURL());
		Map tags = new HashMap();
		for (Iterator it = reader.getTagDefinitions().iterator(); it.hasNext();)
		{
			TagDefinition td = (TagDefinition) it.next();
			tags.put(td.getName(), td);
		}
		// There are three distinct names: config, item and br.
		assertEquals(3, tags.size());

		TagDefinition config = (TagDefinition) tags.get("config");
		// Nested names follow the order of the sequence, and the referenced br is included.
		assertEquals("[item, br]", config.getNestedTagNames().toString());
		assertFalse(config.isEmpty());

		TagDefinition item = (TagDefinition) tags.get("item");
		// item, whose content is declared mixed, is not empty; br, with nothing declared, is.
		assertFalse(item.isEmpty());
		assertTrue(item.getAttribute("name").isRequired());
		// An attribute without use="required" is optional.
		assertFalse(item.getAttribute("kind").isRequired());
		assertEquals("[a, b]", item.getAttribute("kind").getEnumeration().toString());
		// The xs: prefix is dropped from the value type.
		assertEquals("int", item.getAttribute("count").getValueType());
		// An attribute that the schema does not declare gives null rather than an error.
		assertNull(item.getAttribute("other"));

		assertTrue(((TagDefinition) tags.get("br")).isEmpty());
	}
}
