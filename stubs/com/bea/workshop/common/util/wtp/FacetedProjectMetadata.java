// Stand-in for com.bea.workshop's FacetedProjectMetadata: reads and writes the installed facets of .settings/org.eclipse.wst.common.project.facet.core.xml.
package com.bea.workshop.common.util.wtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FacetedProjectMetadata
{
	private static final String FILE = ".settings/org.eclipse.wst.common.project.facet.core.xml";

	private final Document mDocument;
	private final List<InstalledFacet> mInstalled = new ArrayList<InstalledFacet>();

	/**
	 * A project without the file has no installed facets.
	 */
	public FacetedProjectMetadata(IProject project) throws CoreException
	{
		IFile file = project.getFile(FILE);
		try
		{
			if (file.exists())
			{
				InputStream in = file.getContents(true);
				try
				{
					mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				mDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				mDocument.appendChild(mDocument.createElement("faceted-project"));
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
		NodeList list = mDocument.getDocumentElement().getElementsByTagName("installed");
		for (int i = 0; i < list.getLength(); i++)
			mInstalled.add(new InstalledFacet((Element)list.item(i)));
	}

	public List<InstalledFacet> getInstalledFacets()
	{
		return mInstalled;
	}

	public void save(IProject project) throws CoreException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(mDocument), new StreamResult(out));
			IFile file = project.getFile(FILE);
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			if (file.exists())
				file.setContents(in, true, true, null);
			else
				file.create(in, true, null);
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
	 * An &lt;installed facet="..." version="..."/&gt; entry.
	 */
	public static class InstalledFacet
	{
		private final Element mElement;

		InstalledFacet(Element element)
		{
			mElement = element;
		}

		public String getFacetId()
		{
			return mElement.getAttribute("facet");
		}

		public void setFacetId(String id)
		{
			mElement.setAttribute("facet", id);
		}
	}
}
