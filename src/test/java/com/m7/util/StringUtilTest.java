/*
 * Checks two string helpers: MethodSignatureParser splits a signature into its name and parameter
 * types, and WsLibrary's caret-separated external form survives a round trip with empty fields.
 */
package com.m7.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.m7.wide.eclipse.library.WsLibrary;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

public class StringUtilTest
{
	@Test
	public void parsesMethodSignatures()
	{
		// Spaces around names and commas are dropped, and the return type is not counted among the
		// parameter types.
		MethodSignatureParser parser = new MethodSignatureParser("String  get( int , java.util.List )");
		assertEquals("get", parser.getMethodName());
		assertArrayEquals(new String[] { "int", "java.util.List" }, parser.getParameterTypes());
		// Empty parentheses give an empty array, not null.
		assertEquals(0, new MethodSignatureParser("void run()").getParameterTypes().length);
	}

	@Test
	public void libraryExternalFormKeepsEmptyFields()
	{
		// seven fields split and joined by StringUtil, two of them empty: no second location, no jars
		WsLibrary lib = new WsLibrary("lib", false, new File("/a"), null, "1.0", "1.0.2", new ArrayList());
		assertEquals("lib^false^/a^^1.0^1.0.2^", lib.toExternalForm());
		// The fourth field, empty in the text, comes back as a null second location, and the
		// trailing empty field gives no jars.
		WsLibrary back = WsLibrary.fromExternalForm(lib.toExternalForm());
		assertNull(back.getLibraryLocation2());
		assertEquals("1.0.2", back.getLibraryExactVersion());
		assertEquals(0, back.getLibraryJars().size());
	}
}
