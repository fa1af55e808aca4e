// Stand-in for the maker's class loader (com.bea.workshop.common): finds classes and resources through several parent loaders in turn.
package com.bea.workshop.common.util.classloader;

import java.net.URL;

public class MultiParentClassLoader extends ClassLoader
{
	public MultiParentClassLoader(ClassLoader[] parents)
	{
		super(null);
		mParents = parents;
	}

	protected Class findClass(String name) throws ClassNotFoundException
	{
		for (int i = 0; i < mParents.length; i++)
		{
			try
			{
				return mParents[i].loadClass(name);
			}
			catch (ClassNotFoundException e)
			{
				// try the next parent
			}
		}
		throw new ClassNotFoundException(name);
	}

	protected URL findResource(String name)
	{
		for (int i = 0; i < mParents.length; i++)
		{
			URL url = mParents[i].getResource(name);
			if (url != null)
				return url;
		}
		return null;
	}

	private ClassLoader[] mParents;
}
