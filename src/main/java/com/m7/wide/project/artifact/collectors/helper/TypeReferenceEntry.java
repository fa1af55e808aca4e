/*
 * Records references to a type by its name, with locations kept by the base class.
 */
package com.m7.wide.project.artifact.collectors.helper;

import com.m7.util.ObjectUtil;

public class TypeReferenceEntry
	extends AbstractReferenceEntry
{
	
	public String	mTypeName;

	public TypeReferenceEntry(String typeName,int offset, int length,
			boolean validateOnContentChange, byte refType)
	{
		super(refType, validateOnContentChange);

		mTypeName = typeName;
		
		addLocation(offset,length,refType);
	}

	/**
	 * Equality and hashCode depend only on the type name, so entries that differ only in their
	 * locations are equal.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof TypeReferenceEntry))
			return false;
		
		return ObjectUtil.equalObjects(mTypeName,((TypeReferenceEntry)obj).mTypeName);
	}

	public int hashCode()
	{
		return mTypeName == null ? 0 : mTypeName.hashCode();
	}
}
