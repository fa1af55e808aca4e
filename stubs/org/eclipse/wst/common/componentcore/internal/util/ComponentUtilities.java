// Stand-in for WTP's ComponentUtilities (bundle org.eclipse.wst.common.modulecore): the context root from the component file.
package org.eclipse.wst.common.componentcore.internal.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.componentcore.internal.StructureEdit;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComponentUtilities
{
	/**
	 * The module's "context-root" property, or null when the project has none.
	 */
	public static String getServerContextRoot(IProject project)
	{
		Element module = StructureEdit.readModule(project);
		if (module == null)
			return null;
		NodeList props = module.getElementsByTagName("property");
		for (int i = 0; i < props.getLength(); i++)
		{
			Element prop = (Element)props.item(i);
			if ("context-root".equals(prop.getAttribute("name")))
				return prop.getAttribute("value");
		}
		return null;
	}
}
