// Stand-in for WTP's StructureEdit (bundle org.eclipse.wst.common.modulecore): reads the component file of a project.
package org.eclipse.wst.common.componentcore.internal;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The component file .settings/org.eclipse.wst.common.component holds
 * <code>&lt;project-modules&gt;&lt;wb-module deploy-name=".."&gt;&lt;wb-resource deploy-path="/" source-path="/WebContent"/&gt;
 * &lt;property name="context-root" value=".."/&gt;</code>.
 */
public class StructureEdit
{
	public static final String COMPONENT_FILE = ".settings/org.eclipse.wst.common.component";

	private final IProject mProject;

	private StructureEdit(IProject project)
	{
		mProject = project;
	}

	/**
	 * In WTP this opens the project's component model for changing and saving, and dispose
	 * releases it. This stub only keeps the project, so the object it returns reads nothing and
	 * can write nothing back to the component file.
	 */
	public static StructureEdit getStructureEditForWrite(IProject project)
	{
		return new StructureEdit(project);
	}

	/**
	 * Nothing is held open between reads.
	 */
	public void dispose()
	{
	}

	/**
	 * The first wb-module element of the project's component file, or null.
	 */
	public static Element readModule(IProject project)
	{
		IFile file = project.getFile(COMPONENT_FILE);
		if (!file.exists())
			return null;
		try
		{
			InputStream in = file.getContents(true);
			try
			{
				NodeList modules = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement().getElementsByTagName("wb-module");
				return modules.getLength() > 0 ? (Element)modules.item(0) : null;
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static IVirtualComponent readComponent(final IProject project)
	{
		final Element module = readModule(project);
		if (module == null)
			return null;
		return new IVirtualComponent()
		{
			public IVirtualFolder getRootFolder()
			{
				NodeList resources = module.getElementsByTagName("wb-resource");
				for (int i = 0; i < resources.getLength(); i++)
				{
					Element res = (Element)resources.item(i);
					if ("/".equals(res.getAttribute("deploy-path")))
					{
						String source = res.getAttribute("source-path");
						final IContainer folder = source.length() == 0 || "/".equals(source) ? (IContainer)project
							: project.getFolder(new Path(source));
						return new IVirtualFolder()
						{
							public IResource getUnderlyingResource()
							{
								return folder;
							}

							public IContainer getUnderlyingFolder()
							{
								return folder;
							}
						};
					}
				}
				return null;
			}
		};
	}
}
