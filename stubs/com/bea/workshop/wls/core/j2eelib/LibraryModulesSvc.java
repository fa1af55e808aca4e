// Stand-in for the server's shared-library registry (com.bea.workshop.wls.core): reads the library references of a
// project's descriptors and resolves them among the libraries registered here, the folders and archives that this
// bundle's preference "libraries" lists, named and versioned by their manifests as a server names deployed libraries.
package com.bea.workshop.wls.core.j2eelib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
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

	/**
	 * The preference of this bundle that registers libraries: their folders and archives (.war, .ear, .jar),
	 * separated by the path separator.
	 */
	private static final String LIBRARIES = "libraries";

	/** The registered libraries by name; of several with one name, the one of the highest version. */
	public static Map<String, LibraryModule> getRegistry()
	{
		Map<String, Library> newest = new HashMap<String, Library>();
		for (Library library : libraries())
		{
			Library other = newest.get(library.mName);
			if (other == null || library.isNewerThan(other))
			{
				newest.put(library.mName, library);
			}
		}
		Map<String, LibraryModule> registry = new HashMap<String, LibraryModule>();
		for (Library library : newest.values())
		{
			registry.put(library.mName, library.mModule);
		}
		return registry;
	}

	/**
	 * The registered library of the reference's name whose versions are at least those the reference asks for;
	 * of several, the one of the highest version.
	 */
	public static LibraryModule resolve(LibraryModuleRef ref) throws CoreException
	{
		Library found = null;
		for (Library library : libraries())
		{
			if (library.mName.equals(ref.getName()) && atLeast(library.mSpecificationVersion, ref.getSpecificationVersion())
					&& atLeast(library.mImplementationVersion, ref.getImplementationVersion())
					&& (found == null || library.isNewerThan(found)))
			{
				found = library;
			}
		}
		if (found == null)
		{
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "library " + ref.getName() + " is not registered"));
		}
		return found.mModule;
	}

	/** A registered library: its module, named and versioned by its manifest, else named by its file. */
	private static class Library
	{
		String mName;
		String mSpecificationVersion;
		String mImplementationVersion;
		LibraryModule mModule;

		Library(File location) throws Exception
		{
			Manifest manifest = null;
			if (location.isDirectory())
			{
				File file = new File(location, "META-INF/MANIFEST.MF");
				if (file.isFile())
				{
					InputStream in = new FileInputStream(file);
					try
					{
						manifest = new Manifest(in);
					}
					finally
					{
						in.close();
					}
				}
			}
			else
			{
				JarFile jar = new JarFile(location);
				try
				{
					manifest = jar.getManifest();
				}
				finally
				{
					jar.close();
				}
			}
			Attributes attributes = manifest == null ? new Attributes() : manifest.getMainAttributes();
			String fileName = location.getName();
			mName = attributes.getValue(Attributes.Name.EXTENSION_NAME);
			if (mName == null)
			{
				mName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
			}
			mSpecificationVersion = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
			mImplementationVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			LibraryModule.Type type = new File(location, "META-INF/application.xml").isFile() || fileName.endsWith(".ear")
					? LibraryModule.Type.EAR : fileName.endsWith(".jar") ? LibraryModule.Type.JAR : LibraryModule.Type.WAR;
			File explodeDir = Platform.getStateLocation(Platform.getBundle(PLUGIN_ID)).append("libraries")
					.append(fileName + "-" + location.lastModified()).toFile();
			mModule = new LibraryModule(type, location, explodeDir);
		}

		boolean isNewerThan(Library other)
		{
			int c = compare(mSpecificationVersion, other.mSpecificationVersion);
			return c > 0 || (c == 0 && compare(mImplementationVersion, other.mImplementationVersion) > 0);
		}
	}

	/** The libraries that the preference registers; one that cannot be read is left out. */
	private static List<Library> libraries()
	{
		List<Library> libraries = new ArrayList<Library>();
		String locations = Platform.getPreferencesService().getString(PLUGIN_ID, LIBRARIES, "", null);
		for (String location : locations.split(File.pathSeparator))
		{
			if (location.trim().length() == 0 || !new File(location.trim()).exists())
			{
				continue;
			}
			try
			{
				libraries.add(new Library(new File(location.trim())));
			}
			catch (Exception e)
			{
				Platform.getLog(Platform.getBundle(PLUGIN_ID)).log(
						new Status(IStatus.WARNING, PLUGIN_ID, "cannot read library " + location, e));
			}
		}
		return libraries;
	}

	/** Whether a library's version is at least the one asked for (any, when none is asked for). */
	private static boolean atLeast(String version, String asked)
	{
		return asked == null || (version != null && compare(version, asked) >= 0);
	}

	/** Compares dotted versions part by part, numbers as numbers; no version is the lowest. */
	private static int compare(String a, String b)
	{
		if (a == null || b == null)
		{
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		String[] as = a.trim().split("\\.");
		String[] bs = b.trim().split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++)
		{
			String x = i < as.length ? as[i] : "0";
			String y = i < bs.length ? bs[i] : "0";
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0)
			{
				return c;
			}
		}
		return 0;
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
