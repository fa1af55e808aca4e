// Stand-in for WTP's IVirtualFolder (bundle org.eclipse.wst.common.modulecore): a deployed folder and its source folder.
package org.eclipse.wst.common.componentcore.resources;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

public interface IVirtualFolder
{
	/**
	 * WTP's IVirtualFolder also extends IVirtualContainer, which offers members and file and
	 * folder lookups besides these.
	 */
	IResource getUnderlyingResource();

	IContainer getUnderlyingFolder();
}
