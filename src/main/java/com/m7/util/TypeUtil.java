/*
 * Translates between Java type spellings: primitive keywords and wrapper class names, simple and
 * qualified java.lang names, and source array notation versus JVM array descriptors. The two
 * lookup maps are built lazily on first use and then kept in static fields for all later calls;
 * the rest is plain string matching.
 */
package com.m7.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A variety of type utilities.  Acts as a semi-repository for type knowledge.
 */

public class TypeUtil
{
	/**
	 * True only for the eight primitive keywords such as "int"; "java.lang.Integer" or "void" give
	 * false.
	 */
	public static boolean isPrimitive(String sFullyQualifiedType)
	{
		return primitiveToClass(sFullyQualifiedType) != null;
	}

	public static boolean isEnumerableClass(Class cls)
	{
		// Arrays and classes that are only Iterable do not count; Map counts even though it is not
		// a Collection.
		return Collection.class.isAssignableFrom(cls) || Enumeration.class.isAssignableFrom(cls)
				|| Iterator.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls);
	}

	/**
	 * @return the wrapper class name for the given primitive type name, or null if it is not a primitive.
	 */
	public static String primitiveToClass(String sFullyQualifiedType)
	{
		if (mPrimitiveToClassMap == null)
		{
			mPrimitiveToClassMap = new HashMap(8);
			// Integer.TYPE.getName() is "int", so keys are keywords and values are wrapper names
			// like "java.lang.Integer".
			mPrimitiveToClassMap.put(Integer.TYPE.getName(), Integer.class.getName());
			mPrimitiveToClassMap.put(Boolean.TYPE.getName(), Boolean.class.getName());
			mPrimitiveToClassMap.put(Character.TYPE.getName(), Character.class.getName());
			mPrimitiveToClassMap.put(Float.TYPE.getName(), Float.class.getName());
			mPrimitiveToClassMap.put(Double.TYPE.getName(), Double.class.getName());
			mPrimitiveToClassMap.put(Byte.TYPE.getName(), Byte.class.getName());
			mPrimitiveToClassMap.put(Short.TYPE.getName(), Short.class.getName());
			mPrimitiveToClassMap.put(Long.TYPE.getName(), Long.class.getName());
		}
		return (String) mPrimitiveToClassMap.get(sFullyQualifiedType);
	}

	public static String qualify(String sUnqualifiedType)
	{
		// Only the twelve simple names in getQualifiedMap are known: "Integer" gives
		// "java.lang.Integer", while "Date" comes back unchanged.
		String sQualifiedType = (String) getQualifiedMap().get(sUnqualifiedType);
		if (sQualifiedType == null)
		{
			sQualifiedType = sUnqualifiedType;
		}
		return sQualifiedType;
	}

	public static String unQualifyImplicit(String sFullyQualifiedType)
	{
		String sStdPrefix = "java.lang.";
		if (sFullyQualifiedType.startsWith(sStdPrefix))
		{
			// Strips just the leading prefix, so "java.lang.reflect.Method" becomes
			// "reflect.Method".
			sFullyQualifiedType = sFullyQualifiedType.substring(sStdPrefix.length());
		}
		return sFullyQualifiedType;
	}

	private static Map getQualifiedMap()
	{
		if (mQualifiedMap == null)
		{
			mQualifiedMap = new HashMap(12);
			mQualifiedMap.put("Integer", Integer.class.getName());
			mQualifiedMap.put("Boolean", Boolean.class.getName());
			mQualifiedMap.put("Character", Character.class.getName());
			mQualifiedMap.put("Float", Float.class.getName());
			mQualifiedMap.put("Double", Double.class.getName());
			mQualifiedMap.put("Byte", Byte.class.getName());
			mQualifiedMap.put("Short", Short.class.getName());
			mQualifiedMap.put("Long", Long.class.getName());
			mQualifiedMap.put("Number", Number.class.getName());
			mQualifiedMap.put("String", String.class.getName());
			mQualifiedMap.put("StringBuffer", StringBuffer.class.getName());
			mQualifiedMap.put("Object", Object.class.getName());
		}
		return mQualifiedMap;
	}

	public static String signatureToJniName(String typeName)
	{
		int idx = typeName.indexOf("[]");
		// A name without "[]" (idx -1) or starting with "[]" (idx 0) is returned as is.
		if (idx <= 0)
		{
			return typeName;
		}

		// Only the text before the first "[]" is kept, so "int[][]" gives "[I" with one level;
		// object element names are used as given, so "String[]" gives "[LString;".
		String element_type_name = typeName.substring(0, idx);

		if (element_type_name.equals("boolean"))
		{
			return "[Z";
		}
		else if (element_type_name.equals("byte"))
		{
			return "[B";
		}
		else if (element_type_name.equals("char"))
		{
			return "[C";
		}
		else if (element_type_name.equals("double"))
		{
			return "[D";
		}
		else if (element_type_name.equals("float"))
		{
			return "[F";
		}
		else if (element_type_name.equals("int"))
		{
			return "[I";
		}
		else if (element_type_name.equals("long"))
		{
			return "[J";
		}
		else if (element_type_name.equals("short"))
		{
			return "[S";
		}
		else
		{
			// treat as an object
			return "[L" + element_type_name + ';';
		}
	}

	public static String jniToSignatureName(String jname)
	{
		int len = jname.length();
		// Input must be non-empty, since charAt(0) throws on "".
		char c = jname.charAt(0);
		if (c != '[')
		{
			return jname;
		}
		String ret_name = null;
		if (jname.charAt(len - 1) == ';')
		{
			// len > 3 requires at least one class-name character, so "[Ljava.lang.String;" gives
			// "java.lang.String[]".
			if (len > 3 && jname.charAt(1) == 'L')
			{
				ret_name = jname.substring(2, len - 1);
			}
		}
		else if (len == 2)
		{
			switch (jname.charAt(1))
			{
				case 'B':
					ret_name = "byte";
					break;
				case 'Z':
					ret_name = "boolean";
					break;
				case 'C':
					ret_name = "char";
					break;
				case 'D':
					ret_name = "double";
					break;
				case 'F':
					ret_name = "float";
					break;
				case 'I':
					ret_name = "int";
					break;
				case 'J':
					ret_name = "long";
					break;
				case 'S':
					ret_name = "short";
					break;
			}
		}
		// Multi-dimensional descriptors such as "[[I" match neither branch and are returned
		// unchanged.
		if (ret_name == null)
		{
			return jname;
		} //  for unrecognized type
		return ret_name + "[]";
	}

	public static String displayName(String sFullyQualifiedType)
	{
		return unQualifyImplicit(sFullyQualifiedType);
	}

	/**
	 * Both maps stay null until the first call that needs them.
	 */
	private static Map mPrimitiveToClassMap;
	private static Map mQualifiedMap;
}
