// Stand-in for the server's shared-library reference (com.bea.workshop.wls.core): a library-ref of a deployment descriptor.
package com.bea.workshop.wls.core.j2eelib;

public class LibraryModuleRef
{
	private final String mName;
	private final String mSpecificationVersion;
	private final String mImplementationVersion;

	public LibraryModuleRef(String name, String specificationVersion, String implementationVersion)
	{
		mName = name;
		mSpecificationVersion = specificationVersion;
		mImplementationVersion = implementationVersion;
	}

	public String getName()
	{
		return mName;
	}

	/** Null when the reference asks for no particular version. */
	public String getSpecificationVersion()
	{
		return mSpecificationVersion;
	}

	public String getImplementationVersion()
	{
		return mImplementationVersion;
	}
}
