// Stand-in for the maker's file utility (com.bea.workshop.common.util.fileio): deletes files and tells the workspace.
package com.bea.workshop.common.util.fileio;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class EclipseFileUtil
{
	/**
	 * Deletes a file, or a directory with all it holds, and refreshes the workspace folders that show its parent.
	 * @return false when something could not be deleted
	 */
	public static boolean deleteFile(File file) throws IOException
	{
		boolean deleted = delete(file);
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
		{
			for (IContainer container : ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(parent.toURI()))
			{
				try
				{
					container.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
				catch (CoreException e)
				{
					throw new IOException(e.getMessage(), e);
				}
			}
		}
		return deleted;
	}

	private static boolean delete(File file)
	{
		File[] children = file.listFiles();
		boolean deleted = true;
		if (children != null)
			for (File child : children)
				deleted &= delete(child);
		return file.delete() && deleted;
	}
}
