// Stand-in for the maker's server-metadata helper (com.bea.workshop.common): runs an operation that rewrites the server core's metadata.
package com.bea.workshop.common.wtp.core;

import com.bea.workshop.common.util.IOperation;

import org.eclipse.core.runtime.NullProgressMonitor;

public class ServerUtil
{
	public static void modifyServerCoreMetadata(IOperation op)
	{
		op.execute(new NullProgressMonitor());
	}
}
