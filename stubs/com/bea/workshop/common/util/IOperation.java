// Stand-in for the maker's operation interface (com.bea.workshop.common): a unit of work run with a progress monitor.
package com.bea.workshop.common.util;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IOperation
{
	void execute(IProgressMonitor monitor);
}
