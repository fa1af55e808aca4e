// Stand-in for WTP's ComponentCore (bundle org.eclipse.wst.common.modulecore): reads a project's component file.
package org.eclipse.wst.common.componentcore;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.componentcore.internal.StructureEdit;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;

public class ComponentCore
{
	/**
	 * The component of a project that has a component file (.settings/org.eclipse.wst.common.component),
	 * or null.
	 */
	public static IVirtualComponent createComponent(IProject project)
	{
		return StructureEdit.readComponent(project);
	}
}
