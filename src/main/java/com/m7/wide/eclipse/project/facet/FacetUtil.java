/*
 * Bridges Eclipse faceted projects and the plugin's WebProject model. It finds or creates the
 * WebProject for a workspace project, and it answers whether a facet is installed, either on disk
 * or as a pending install in a new-project wizard. It also expands the ${ROOT} and ${SRC}
 * placeholders into real folders. There are two parallel sets of lookups: one reads the project's
 * virtual component and Java model, the other reads the wizard's selected facets and their install
 * data models. Template copying builds on the folder lookups and returns a map of files it did not
 * overwrite, which OverwriteFilesDialog takes as input.
 */
package com.m7.wide.eclipse.project.facet;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebAppCopier;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.IProjectFacet;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.ui.IWizardContext;

public class FacetUtil
{
	/**
	 * These placeholders are expanded by replacePath: SRC becomes the source folder, and ROOT
	 * becomes the web content folder (or, in the wizard variant, the config folder).
	 */
	public static final String SRC = "${SRC}";
	public static final String ROOT = "${ROOT}";

	/**
	 * Returns the WebProject registered for the project's folder, or else the one held in
	 * NewWebProjectWizard_webProject. Only when both are null does it create and register a new
	 * one, add the web project nature and store the result in that static field for later calls.
	 */
	public static WebProject getWebProject(
			IProject aProject)
			throws CoreException
	{
		File projectFolder = aProject.getLocation().toFile();
		WebProject webProject = ProjectManager.getProjectManager().getProject(
				projectFolder);
		if (webProject == null)
		{
			webProject = NewWebProjectWizard_webProject;
		}
		if (webProject == null)
		{
			String webRoot = getContentRoot(aProject);
			// An empty or "/" content root means the project folder itself, so it becomes "./"
			// before the single mapping of that folder to context path "/" is built.
			if (webRoot == null || webRoot.equals("/") || webRoot.length() == 0)
			{
				webRoot = "./";
			}
			File prjFolder = aProject.getLocation().toFile();
			try
			{
				WebAppFolderMapper.MappingInfo[] mappings = new WebAppFolderMapper.MappingInfo[1];
				mappings[0] = new WebAppFolderMapper.MappingInfo(aProject
						.getName(), webRoot, "/");
				webProject = ProjectManager.getProjectManager()
						.createProject(prjFolder, aProject.getName(), mappings,
								"com.m7.webapp.java", true, true, false);
			}catch ( Exception e )
			{
				// Creation failures are logged, then rethrown wrapped in an ERROR-severity
				// CoreException, so callers see one exception type.
				LogMgr.getUnhandledExceptionLogger().error(
						"error creating project", e);
				IStatus status = new Status(IStatus.ERROR,
						"org.eclipse.core.runtime", 1, "error creating project",
						e);
				throw new CoreException(status);
			}
			Util.addWebProjectNature(aProject, null);
			NewWebProjectWizard_webProject = webProject;
		}
		return webProject;
	}
	
	/**
	 * Reads the project-relative path of the virtual component's root folder, e.g. "WebContent".
	 * Returns null when no component can be created, and an empty string when the root is the
	 * project itself.
	 */
	public static String getContentRoot(IProject aProject )
	{
		IVirtualComponent c = ComponentCore.createComponent(aProject);
		if (null == c)
		{
			return null;
		}
		IPath root = c.getRootFolder().getUnderlyingResource().getProjectRelativePath();
		
		return root.toString();
	}

	/**
	 * Shared by all callers: getWebProject sets it after creating a project and reads it back when
	 * the ProjectManager has no match.
	 */
	public static WebProject NewWebProjectWizard_webProject = null;
	public static boolean NewWebProjectWizard_New = false;

	/**
	 * True if the project already has some version of the facet or the wizard has an install
	 * action for it. The wizard's action takes precedence, and a null project skips the on-disk
	 * check.
	 */
	public static boolean isFacetInstalled(IWizardContext context,
			IProject project, String facetName)
	{
		IProjectFacetVersion facetVersion = null;
		if (project != null)
		{
			facetVersion = getProjectFacetVersion(project, facetName);
		}
		IFacetedProject.Action action = getInstalledAction(context, facetName);
		if (action != null)
		{
			facetVersion = action.getProjectFacetVersion();
		}
		return facetVersion != null;
	}

	/**
	 * Maps the web project's folder URL back to a workspace project; returns false when no project
	 * matches.
	 */
	public static boolean isFacetInstalled(
			WebProject webProject,
			String facetName)
	{
		IProject project = com.m7.wide.eclipse.Util.UrlToProject(webProject
				.getProjectFolderUrl());
		if (project == null)
		{
			return false;
		}
		return isFacetInstalled(project, facetName);
	}

	public static boolean isFacetInstalled(
			IProject project,
			String facetName)
	{
		assert project != null;
		
		// Checked first so that an undefined facet id returns false before the facet lookup below
		// is reached.
		if (!ProjectFacetsManager.isProjectFacetDefined(facetName))
			return false;
		
		try
		{
			// A project that is not faceted yields null here and counts as not having the facet; a
			// CoreException is likewise read as false.
			IFacetedProject fProject = ProjectFacetsManager.create(project);
			if (fProject == null)
			{
				return false;
			}
			IProjectFacet facet = ProjectFacetsManager.getProjectFacet(facetName);
			return fProject.hasProjectFacet(facet);
		}
		catch (CoreException e)
		{
			return false;
		}
	}

	/**
	 * Returns null when the project isn't faceted, the facet isn't installed or the lookup fails.
	 * A CoreException is logged, while an IllegalArgumentException, as from an unknown facet id,
	 * is dropped silently.
	 */
	public static IProjectFacetVersion getProjectFacetVersion(IProject project,
			String facetName)
	{
		try
		{
			IFacetedProject fProject = ProjectFacetsManager.create(project);
			if (fProject == null)
			{
				return null;
			}
			IProjectFacet projectFacet = ProjectFacetsManager
					.getProjectFacet(facetName);
			return fProject.getInstalledVersion(projectFacet);
		}
		catch (CoreException e)
		{
			LogMgr.getUnhandledExceptionLogger().error(
					"FacetUtil.getProjectFacetVersion", e);
			return null;
		}catch(IllegalArgumentException e )
		{
			return null;
		}
	}

	public static IPath getFirstSourcePath(
			IProject aProject)
	{
		IJavaProject javaProject = Util.getJavaProject(aProject);
		if (javaProject == null)
		{
			return null;
		}
		try
		{
			// These roots include those of referenced projects and libraries, so the project check
			// keeps only source folders owned by this project. The first one in classpath order
			// wins, e.g. "src".
			IPackageFragmentRoot[] roots = javaProject.getAllPackageFragmentRoots();
			for (int i = 0; i < roots.length; i++)
			{
				IPackageFragmentRoot root = roots[i];
				if (root.getKind() == IPackageFragmentRoot.K_SOURCE &&
					root.getResource().getProject().equals(javaProject.getProject()))
				{
					return root.getResource().getProjectRelativePath();
				}
			}
			return null;
		}
		catch (JavaModelException e)
		{
			LogMgr.getUnhandledExceptionLogger().error(e);
			return null;
		}
	}

	/**
	 * Expands both placeholders from the project's current layout, e.g. "${ROOT}/WEB-INF" with
	 * content root "WebContent" gives "WebContent/WEB-INF". ${SRC} stays in place when the project
	 * has no source folder.
	 */
	public static String replacePath(
			IProject aProject,
			String path)
	{
		int index = path.indexOf(ROOT);
		if (index >= 0)
		{
			String webRoot = getContentRoot(aProject);
			path = StringUtil.strReplaceAll(path, ROOT, webRoot);
		}
		index = path.indexOf(SRC);
		if (index >= 0)
		{
			IPath src = getFirstSourcePath(aProject);
			if (src != null)
			{
				path = StringUtil.strReplaceAll(path, SRC, src.toString());
			}
		}
		return path;
	}
	
	///
	///  Code below is used when working with WizardContext.
	///  For example when we are inside a new project wizard.
	///
	public static IProjectFacetVersion getProjectFacetVersion(
			IWizardContext context, String facet)
	{
		// Returns the selected facet version whose facet id equals the given id, or null when the
		// wizard has not selected that facet.
		Set facets = context.getSelectedProjectFacets();
		Iterator iter = facets.iterator();
		while (iter.hasNext())
		{
			IProjectFacetVersion pfv = (IProjectFacetVersion) iter.next();
			if (facet.equals(pfv.getProjectFacet().getId()))
			{
				return pfv;
			}
		}
		return null;
	}
	
	/**
	 * The action is looked up for the exact selected version, so null means either the facet isn't
	 * selected or the wizard holds no install action for it.
	 */
	public static IFacetedProject.Action getInstalledAction(
		IWizardContext context, String facet)
	{
		IProjectFacetVersion projectFacetVersion = 
			getProjectFacetVersion( context, facet );
		if ( projectFacetVersion != null )
		{
			return context.getAction(IFacetedProject.Action.Type.INSTALL, projectFacetVersion);
		}
		return null;
	}
	
	public static IFacetedProject.Action getVersionChangeAction(
		IWizardContext context, String facet)
	{
		IProjectFacetVersion projectFacetVersion = 
			getProjectFacetVersion( context, facet );

		if ( projectFacetVersion != null )
		{
			return context.getAction(IFacetedProject.Action.Type.VERSION_CHANGE, projectFacetVersion);
		}
		return null;
	}
	
	/**
	 * Reads the web facet's configured folder from the data model of the pending jst.web install
	 * action; returns null when there is no such action.
	 */
	public static String getConfigRoot(IWizardContext context)
	{
		IFacetedProject.Action action = getInstalledAction( context, "jst.web" );
		if ( action != null )
		{
			IDataModel dm = (IDataModel)action.getConfig();
			return dm.getStringProperty("IJ2EEFacetInstallDataModelProperties.CONFIG_FOLDER");
		}
		return null;
	}
	
	/**
	 * Works like getConfigRoot, but returns the source folder name from the pending jst.java
	 * install action.
	 */
	public static String getSource(IWizardContext context)
	{
		IFacetedProject.Action action = getInstalledAction( context, "jst.java" );
		if ( action != null )
		{
			IDataModel dm = (IDataModel)action.getConfig();
			return dm.getStringProperty("IJavaFacetInstallDataModelProperties.SOURCE_FOLDER_NAME");
		}
		return null;
	}
	
	/**
	 * Wizard counterpart of replacePath: values come from the pending install configuration, and
	 * each placeholder is left untouched when its value is unavailable.
	 */
	public static String replacePath(IWizardContext context, String path)
	{
		int index = path.indexOf(ROOT);
		if (index >= 0)
		{
			String configRoot = getConfigRoot(context);
			if (configRoot != null)
			{
				path = StringUtil.strReplaceAll(path, ROOT, configRoot);
			}
		}
		
		index = path.indexOf(SRC);
		if (index >= 0)
		{
			String src = getSource(context);
			if (src != null)
			{
				path = StringUtil.strReplaceAll(path, SRC, src);
			}
		}
		return path;
	}

	/**
	 * Copies with no exclude patterns.
	 */
	public static final Map copyTemplate(
		File templateDir, 
		com.m7.wide.project.WebProject webProject,
		Map map,
		boolean overwrite)
		throws IOException
	{
		return copyTemplate( templateDir, webProject, map, overwrite, null );
	}
		
	/**
	 * Copies the template's "web" subfolder into the web app root and its "src" subfolder into the
	 * first source folder. Each part is skipped when its subfolder is missing, and the src part
	 * also when the project has no source folder. The returned map gathers the files that were not
	 * overwritten.
	 */
	public static final Map copyTemplate(
			File templateDir,
			com.m7.wide.project.WebProject webProject,
			Map map,
			boolean overwrite,
			Pattern[] excludePatterns)
			throws IOException
	{
		File templateWebDir = new File( templateDir, "web" );
		if ( templateWebDir.exists() )
		{
			String webContent = webProject.getWebAppRootUri();
			File webContentDir = new File( webProject.getProjectFolder(), webContent );
			map = copyFiles( templateWebDir, webContentDir, map, overwrite, excludePatterns );
		}
		
		File templateSrcDir = new File( templateDir, "src" );
		if ( templateSrcDir.exists() )
		{
			IPath src = getFirstSourcePath(webProject.getEclipseProject());
			if ( src != null )
			{
				File srcDir = new File( webProject.getProjectFolder(), src.toString() );
				map = copyFiles( templateSrcDir, srcDir, map, overwrite, excludePatterns );
			}
		}
		
		return map;
	}
	
	public static void replacePattern( 
		com.m7.wide.project.WebProject webProject,
		String fileUri,	
		String pattern,
		String replaceStr
		)
		throws IOException
	{
		// precondition
		assert fileUri.startsWith("/");
		
		// fileUri is appended to the web app root URI, so it must start with "/"; e.g. root
		// "WebContent" and "/index.jsp" give WebContent/index.jsp.
		File pageFile = new File( webProject.getProjectFolder(), 
						   			webProject.getWebAppRootUri()+fileUri );
		if ( !pageFile.exists() )
		{
			return;
		}
		String content = FileUtil.readTextFile(pageFile);
		// A missing file or an absent pattern returns early, so the file is never rewritten
		// without a change.
		if (content.indexOf(pattern) < 0)
		{
			return;
		}
		content = StringUtil.strReplaceAll(content,
				pattern, replaceStr);
		FileUtil.writeTextFile(pageFile, content);
	}
	
	/**
	 * Copies everything, overwriting existing files, and returns whatever existing-file map the
	 * copier reports, or null.
	 */
	public static final Map copyFiles(
			File srcFolder,
			File targetFolder)
			throws IOException
	{
		return copyFiles( srcFolder, targetFolder, null, true, null );
	}
	
	public static final Map copyFiles(
			File srcFolder,
			File targetFolder,
			Map map,
			boolean overwrite,
			Pattern[] excludePatterns)
			throws IOException
	{
		// Existing files reported by the copier are merged into the caller's map. When the caller
		// passed null, the copier's map is returned directly, and null comes back only when both
		// maps are empty or null.
		WebAppCopier copier = new WebAppCopier(srcFolder, targetFolder, overwrite, excludePatterns);
		copier.copy();
		Map existingFiles = copier.getExistingFiles();
		if ( existingFiles != null && existingFiles.size() > 0 )
		{
			if ( map == null )
				return existingFiles;
			map.putAll(existingFiles);
			return map;
		}
		return map;
	}

	/**
	 * Copies each file flat into the target folder under its own name. When a target exists and
	 * overwrite is false, the file is skipped and recorded as target to source in the map, which
	 * is created at the first skip. With nothing skipped, the input map, possibly null, is
	 * returned.
	 */
	public static final Map copyFiles(
			List srcFiles,
			File targetFolder,
			Map map,
			boolean overwrite)
			throws IOException
	{
		for (Iterator iter = srcFiles.iterator(); iter.hasNext();)
		{
			File src = (File) iter.next();
			File dest = new File(targetFolder, src.getName());
			if (dest.exists() && !overwrite)
			{
				if (map == null)
					map = new HashMap();
				map.put(dest, src);
			}
			else
			{
				com.m7.util.FileUtil.copyFiles(src, dest);
			}
		}
		return map;
	}
	
	/**
	 * Returns the workspace project of that name only if it exists; returns null for a null name
	 * or a missing project.
	 */
	public static IProject getProject(String projectName)
	{
		if (null != projectName)
		{
			IWorkspaceRoot workspaceRoot = Plugin.getWorkspace().getRoot();
			IProject project = workspaceRoot.getProject(projectName);
			if (null != project && project.exists())
				return project;
		}
		return null;
	}
}
