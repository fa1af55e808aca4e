/*
 * Holds a type's fully qualified name and, when given, its supertype and interface names,
 * returning the stored references from its getters.
 */
package com.m7.util;

public class TypeInfo
{
	public TypeInfo(String fullyQualifiedTypeName)
	{
		mTypeName = fullyQualifiedTypeName;
	}

	public TypeInfo(String typeName, String superType, String[] interfaceTypes)
	{
		mTypeName = typeName;
		mSuperType = superType;
		mInterfaceTypes = interfaceTypes;
	}

	public String[] getInterfaceTypes()
	{
		return mInterfaceTypes;
	}

	public String getSuperType()
	{
		return mSuperType;
	}

	public String getFullyQualifiedTypeName()
	{
		return mTypeName;
	}

	public String getSimpleTypeName()
	{
		// Strips the package, so "a.b.Foo" gives "Foo", while a name with no dot or ending in a
		// dot is returned whole.
		int i = mTypeName.lastIndexOf('.');
		if (i > -1 && i + 1 < mTypeName.length())
		{
			return mTypeName.substring(i + 1);
		}
		return mTypeName;
	}

	public void realizeType() throws Exception
	{

	}

	private String mTypeName;
	private String mSuperType;
	private String[] mInterfaceTypes;

}
