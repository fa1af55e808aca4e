// Plain stand-in for the server's shared-library registry (com.bea.workshop.wls.core): reads the library references
// of a project's descriptors; no server is present, so no library is deployed and none resolves.
package com.bea.workshop.wls.core.j2eelib;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LibraryModulesSvc
{
	private static final String PLUGIN_ID = "com.bea.workshop.wls.core";

	/** The library references of a web project's WEB-INF/weblogic.xml. */
	public static List<LibraryModuleRef> getClasspathReferences(IProject project) throws CoreException
	{
		return readReferences(project, "WEB-INF", "weblogic.xml");
	}

	/** The library references of an enterprise application's META-INF/weblogic-application.xml. */
	public static List<LibraryModuleRef> getDescriptorReferences(IProject project) throws CoreException
	{
		return readReferences(project, "META-INF", "weblogic-application.xml");
	}

	/** The deployed libraries by name: none without a server. */
	public static Map<String, LibraryModule> getRegistry()
	{
		return Collections.emptyMap();
	}

	public static LibraryModule resolve(LibraryModuleRef ref) throws CoreException
	{
		LibraryModule module = getRegistry().get(ref.getName());
		if (module == null)
		{
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "library " + ref.getName() + " is not deployed"));
		}
		return module;
	}

	private static List<LibraryModuleRef> readReferences(IProject project, final String folder, final String name) throws CoreException
	{
		final IFile[] descriptor = new IFile[1];
		project.accept(new IResourceVisitor()
		{
			public boolean visit(IResource resource)
			{
				if (descriptor[0] == null && resource.getType() == IResource.FILE && resource.getName().equals(name)
						&& resource.getParent().getName().equals(folder))
				{
					descriptor[0] = (IFile) resource;
				}
				return descriptor[0] == null;
			}
		});
		List<LibraryModuleRef> refs = new ArrayList<LibraryModuleRef>();
		if (descriptor[0] == null)
		{
			return refs;
		}
		try
		{
			InputStream in = descriptor[0].getContents(true);
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				NodeList libs = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "library-ref");
				for (int i = 0; i < libs.getLength(); i++)
				{
					Element lib = (Element) libs.item(i);
					refs.add(new LibraryModuleRef(text(lib, "library-name"), text(lib, "specification-version"),
							text(lib, "implementation-version")));
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (CoreException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "cannot read " + descriptor[0].getFullPath(), e));
		}
		return refs;
	}

	private static String text(Element parent, String child)
	{
		NodeList nodes = parent.getElementsByTagNameNS("*", child);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
