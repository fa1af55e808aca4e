/*
 * Checks TypeConverter.convert, which turns a value into the type named by a string: "int" and
 * "java.lang.Boolean" give wrappers, null becomes 0 for int, text that does not parse gives null,
 * and an unhandled type name returns the same object.
 */
package com.m7.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TypeConverterTest
{
	@Test
	public void convertsByTypeName()
	{
		assertEquals(Integer.valueOf(42), TypeConverter.convert("42", "int"));
		assertEquals(Integer.valueOf(0), TypeConverter.convert(null, "int"));
		assertEquals(Boolean.TRUE, TypeConverter.convert("true", "java.lang.Boolean"));
		assertNull(TypeConverter.convert("x", "java.lang.Integer"));
		Object other = new Object();
		assertSame(other, TypeConverter.convert(other, "java.util.List"));
	}
}
