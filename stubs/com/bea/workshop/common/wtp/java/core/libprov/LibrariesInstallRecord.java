// Stand-in for com.bea.workshop's LibrariesInstallRecord: which library provider installed the libraries of each facet, kept in .settings/com.bea.workshop.common.wtp.java.core.libprov.xml.
package com.bea.workshop.common.wtp.java.core.libprov;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LibrariesInstallRecord
{
	private static final String FILE = ".settings/com.bea.workshop.common.wtp.java.core.libprov.xml";

	private final IProject mProject;
	private final List<Entry> mEntries = new ArrayList<Entry>();

	public LibrariesInstallRecord(IProject project) throws CoreException
	{
		mProject = project;
		IFile file = project.getFile(FILE);
		if (!file.exists())
			return;
		try
		{
			InputStream in = file.getContents(true);
			try
			{
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement().getElementsByTagName("entry");
				for (int i = 0; i < list.getLength(); i++)
				{
					Element elem = (Element)list.item(i);
					mEntries.add(new Entry(elem.getAttribute("facet"), elem.getAttribute("provider")));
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
			throw new CoreException(new Status(IStatus.ERROR, "com.bea.workshop.common", e.getMessage(), e));
		}
	}

	/**
	 * The entry of the facet, or null.
	 */
	public Entry getEntry(IProjectFacet facet)
	{
		for (Entry entry : mEntries)
		{
			if (entry.getFacetId().equals(facet.getId()))
				return entry;
		}
		return null;
	}

	public void addEntry(Entry entry)
	{
		mEntries.add(entry);
	}

	public void save() throws CoreException
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<libraries-install-record>\n");
		for (Entry entry : mEntries)
		{
			xml.append("  <entry facet=\"").append(escape(entry.getFacetId())).append("\" provider=\"")
				.append(escape(entry.getProviderId())).append("\"/>\n");
		}
		xml.append("</libraries-install-record>\n");
		IFile file = mProject.getFile(FILE);
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(xml.toString().getBytes("UTF-8"));
			if (file.exists())
				file.setContents(in, true, true, null);
			else
				file.create(in, true, null);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	public static class Entry
	{
		private final String mFacetId;
		private final String mProviderId;

		public Entry(String facetId, String providerId)
		{
			mFacetId = facetId;
			mProviderId = providerId;
		}

		public String getFacetId()
		{
			return mFacetId;
		}

		public String getProviderId()
		{
			return mProviderId;
		}
	}
}
