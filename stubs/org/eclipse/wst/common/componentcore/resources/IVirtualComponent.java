// Stand-in for WTP's IVirtualComponent (bundle org.eclipse.wst.common.modulecore): the deployable module of a project.
package org.eclipse.wst.common.componentcore.resources;

public interface IVirtualComponent
{
	/**
	 * The folder deployed at the module's root ("/").
	 */
	IVirtualFolder getRootFolder();
}
