package com.m7.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StringUtilTest
{
	@Test
	public void parsesMethodSignatures()
	{
		MethodSignatureParser parser = new MethodSignatureParser("String  get( int , java.util.List )");
		assertEquals("get", parser.getMethodName());
		assertArrayEquals(new String[] { "int", "java.util.List" }, parser.getParameterTypes());
		assertEquals(0, new MethodSignatureParser("void run()").getParameterTypes().length);
	}

	@Test
	public void splitsKeepingEmptyFieldsAndJoinsBack()
	{
		// a library's external form: seven fields, some empty (WsLibrary)
		List<String> fields = StringUtil.strToList("lib^false^/a^^1.0^1.0.2^", '^');
		assertEquals(7, fields.size());
		assertEquals("", fields.get(6));
		assertEquals("lib^false^/a^^1.0^1.0.2^", StringUtil.listToStr(fields, '^'));
		assertNull(StringUtil.strToList(null, ','));
		assertNull(StringUtil.listToStr(Collections.EMPTY_LIST, ", "));
		assertEquals("a b", StringUtil.strReplaceAll("'a' \"b\"", "'", null).replace("\"", ""));
	}
}
