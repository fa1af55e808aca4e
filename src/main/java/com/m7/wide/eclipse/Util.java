/*
 * Static helpers that connect plain Java files, URLs and web projects to the Eclipse workspace,
 * Java model and workbench, and keep no state of their own. URL and folder lookups go through
 * UrlToResource, which maps a local file or directory to a workspace resource. UrlToProject and
 * getJavaProjectFromProjectFolder build on that, and getJavaProject then keeps only open projects
 * with the Java nature. The nature helpers read and rewrite the project description, the editor
 * helpers work on the active workbench page, and the plugin helpers turn bundle-relative paths
 * into resolved URLs.
 */
package com.m7.wide.eclipse;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class Util
{
  /**
   * Maps a URL to the workspace container or file at its location. When several workspace
   * resources share that location, a non-null project picks the one whose project sits at the same
   * location, and a null project takes the first match. Returns null when there is no local file
   * or no match.
   */
  public static IResource UrlToResource(IProject project, URL url) 
    {
    File f = UrlUtil.getUrlFile(url);
    // Without a File there is no location to search, so nothing can be found.
    if (f == null)
      {
      return null;
      }
  
    String path = f.getPath();
    // Directories and files use separate workspace-root lookups, one for containers and one for
    // files.
    if (f.isDirectory())
      {
      // it's a directory. 
      IContainer[] containers = ResourcesPlugin.getWorkspace().getRoot().findContainersForLocation(new Path(path));
      // A single container match is returned without checking the given project. Only several
      // matches are filtered by project.
      if (containers.length == 1) 
        {
        return containers[0];
        }
      else if (containers.length > 1) 
        {
        if (project == null) 
          {
          return containers[0];
          }
        for (int i=0; i < containers.length; i++) 
          {
          // Projects are compared by file system location, not by handle identity.
          if (containers[i].getProject().getLocation().equals(project.getLocation())) 
            {
            return containers[i];
            }
          }
        }
      return null;
      }
    else // it's a file
      {
      IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(new Path(path));
      // Unlike the directory branch, a single file match is still checked against a non-null
      // project, so a file in another project yields null.
      if (files.length == 1) 
        {
        if (project == null) 
          {
          return files[0];
          }
        else if (files[0].getProject().getLocation().equals(project.getLocation()))
          {
          return files[0];
          }
        }
      else if (files.length > 1) 
        {
        if (project == null) 
          {
          return files[0];
          }
        for (int i=0; i<files.length; i++)
          {
          if (files[i].getProject().getLocation().equals(project.getLocation()))
            {
            return files[i];
            }
          }
        }
      }
    return null;
    }

  /**
  * If file belongs to a workspace project, return this file.
  * Otherwise return null.
  */
  public static IFile getWorkspaceFile(File file) 
    {
    // getFileForLocation gives null when the absolute path is not under any workspace project, and
    // that null is passed on to the caller.
    Path path = new Path(file.getAbsolutePath());
    IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
    if (iFile != null)
      return iFile;
    else
      return null;
    }

  public static IProject UrlToProject(URL url)
    {
    // For a jar URL, the jar file's own URL is looked up, so an entry inside a jar maps to the
    // project holding that jar.
    if (UrlUtil.isJarUrl(url))
      {
      url = UrlUtil.getJarFileUrl(url);
      }
      
    // A null project means the first match wins when several projects share the location.
    IResource resource = UrlToResource(null, url);
    if (resource != null)
      {
      return resource.getProject();
      }
    return null;
    }
  
  // returns an IJavaProject that match this IProject, if any
  public static IJavaProject getJavaProject(IProject project) 
  {
    try 
      {
      // Closed or missing projects are turned away before hasNature, which throws a CoreException
      // on them.
      if (project == null || !project.isAccessible()) 
        {
        return null;
        }

      if (!project.hasNature(JavaCore.NATURE_ID)) 
        {
        return null;
        }
      
      // The handle comes from the workspace-wide Java model and is keyed by project name.
      IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
      return model.getJavaProject(project.getName());
      }
    catch (CoreException e)
      {
      LogMgr.getUnhandledExceptionLogger().error("getJavaProject called with:"+project.getName()+" throws:",e);
      return null;
      }
  }
  

  public static IJavaProject getJavaProjectFromProjectFolder(File projectFolder)
    {
    IProject project = null;
    try
      {
      // The folder becomes a directory URL, so any folder inside a project, not only its root,
      // yields that project.
      project = UrlToProject(projectFolder.toURL());
      }
    catch (MalformedURLException e)
      {
      LogMgr.getUnhandledExceptionLogger().error("getJavaProjectFromProjectFolder called with:"+projectFolder+" throws:",e);
      return null;
      }
    return getJavaProject(project);
    }
    
  public static IJavaProject getJavaProjectFromWebApp(WebApp webApp)
    {
    IProject project = webApp.getProject().getEclipseProject();
    return getJavaProject(project);
    }
    
  public static boolean isJDK1_5(IJavaProject project)
    {
    String version = project.getOption(JavaCore.COMPILER_COMPLIANCE, true);
    // The compliance string is compared lexicographically: "1.4" gives 1 and fails, "1.5" gives 0
    // and passes, and "1.6" gives -1 and passes. The true argument above lets the project fall
    // back to the workspace-wide option.
    return ((version != null) && ("1.5".compareTo(version) <= 0));
    }
    
  public static boolean isWebProject(IProject project)
    {
    return (getWebProject(project) != null);
    }
    
  public static WebProject getWebProject(IProject project)
    {
    // A project whose location cannot be determined has no folder to look up, so it counts as not
    // a web project.
    IPath location = project.getLocation();
    if (location == null)
      return null;
    File projectFolder = location.toFile();
    ProjectManager projectManager = ProjectManager.getProjectManager();
    WebProject webProject = projectManager.getProject(projectFolder);
    return webProject;
    }    
    
  public static void addWebProjectNature(IProject project, IProgressMonitor monitor)
    throws CoreException
    {
    // A null monitor is replaced so that the worked and done calls below need no null checks.
    if (monitor == null)
      monitor = new NullProgressMonitor();
      
    try
      {
      IProjectDescription description = project.getDescription();
      String[] prevNatures = description.getNatureIds();
      // The names are copied into an ArrayList because the list from Arrays.asList has a fixed
      // size and cannot grow.
      List natures = new ArrayList(Arrays.asList(prevNatures));
      
      if (!project.hasNature("com.m7.nitrox.webProjectNature"))
        {
        boolean addJava = !project.hasNature(JavaCore.NATURE_ID);
        if (addJava)
          {
          natures.add(JavaCore.NATURE_ID);
          }
        natures.add("com.m7.nitrox.webProjectNature");
        description.setNatureIds((String[])natures.toArray(new String[0]));
        // The new natures only take effect once the changed description is set back on the
        // project.
        project.setDescription(description, monitor);
        // the project made Java here gets the JRE and its src folder, if any, unless it has a classpath
        if (addJava && !project.getFile(".classpath").exists())
          {
          // For example, a project with a src folder gets two entries, the src source folder and
          // the JRE container. Without src, it gets only the JRE container.
          List entries = new ArrayList();
          if (project.getFolder("src").exists())
            entries.add(JavaCore.newSourceEntry(project.getFolder("src").getFullPath()));
          entries.add(JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")));
          JavaCore.create(project).setRawClasspath((IClasspathEntry[])entries.toArray(new IClasspathEntry[0]), monitor);
          }
        }
      else
        {
        // If the nature is already present, its configure step is run again, and that counts as
        // one unit of work.
        project.getNature("com.m7.nitrox.webProjectNature").configure();
        monitor.worked(1);
        }
      }
    finally
      {
      // The monitor is marked done on every path, including when a CoreException is thrown.
      monitor.done();
      }
    }

  /**
  * Returns whether the project has the web project nature
  * and the NitroX builder in its build spec.
  */
  public static boolean hasNitroXBuilderEnabled(IProject project)
    {
    // Returns true only for an open project that has the web nature and also has a builder with
    // that name anywhere in its build spec. A CoreException is logged and gives false.
    if (!project.isAccessible())
      return false;
      
    try
      {
      if (!project.hasNature("com.m7.nitrox.webProjectNature"))
        return false;
    
      IProjectDescription description = project.getDescription();
      ICommand[] commands = description.getBuildSpec();
      for (int i = 0; i < commands.length; ++i) 
        {
        if (commands[i].getBuilderName().equals("com.m7.nitrox.nitroxbuilder")) 
          {
          return true;
          }
        }
      }
    catch (CoreException e)
      {
      LogMgr.getUnhandledExceptionLogger().error(e);
      }
    return false;
    }


  public static int countDelta(IResourceDelta delta)
    {
    // A one-element array holds the running count because the anonymous visitor can only capture
    // final locals.
    final Integer[] ints = new Integer[] {new Integer(0)};
    
    try
      {
      delta.accept(new IResourceDeltaVisitor()
        {
        public boolean visit(IResourceDelta delta) 
          throws CoreException
          {
          ints[0] = new Integer(ints[0].intValue() + 1);
          // Returning true makes the visitor descend into every child. For example, a root delta
          // holding a changed folder with two changed files counts 4.
          return true;
          }
        });
      }
    catch (CoreException e)
      {
      LogMgr.getUnhandledExceptionLogger().error(e);
      }
    // If accept fails, the count reached so far is returned after logging.
    return ints[0];
    }

  /**
  * Find already opened editors with given id in the active workbench page.
  */
  public static IEditorPart[] getOpenedEditorsById(String editorId, boolean restore)
    {
    List editors = new ArrayList();
    
    // Only editors of the active page in the active window are searched.
    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    if (page != null)
      {
      IEditorReference[] partRefs = page.getEditorReferences();
      for (int i = 0; i < partRefs.length; i++)
        {
        if (partRefs[i].getId().equals(editorId))
          {
          // The restore flag goes to getPart: with false, an editor that has not been restored yet
          // adds a null entry.
          editors.add(partRefs[i].getPart(restore));
          }
        }
      }

    return (IEditorPart[])editors.toArray(new IEditorPart[editors.size()]);
    }
    	
  public static void activateEditor(IEditorPart editorPart)
    {
    IWorkbenchWindow window = editorPart.getSite().getWorkbenchWindow();
    if (window == null || window.getActivePage() == null)
      return;
    
    // The part is activated only if it is one of the editors of its window's active page.
    IEditorReference[] rev = window.getActivePage().getEditorReferences();
    if (rev==null)
      return;  

    // test if given editor opened
    for (int j=0;j<rev.length;j++)
      {
      // getEditor(false) avoids restoring other editors during the search, and parts are matched
      // by identity.
      IEditorPart iep = rev[j].getEditor(false);
      if (iep == editorPart)
        {
        window.getActivePage().activate(editorPart);
        return;
        }
      }
    }

  public static URL getBundleUrl(Bundle bundle) 
    {
    Path bundleFullPath = null;
    // A prefix as long as "update@" is cut off. For example, a location of "update@plugins/foo/"
    // leaves "plugins/foo/".
    String location = bundle.getLocation().substring("update@".length());
    
    // here the location may be relative to the install folder.
    Path path = new Path(location);
    if (path.isAbsolute()) 
      {
      bundleFullPath = path;
      }
    else 
      {
      // A relative location is joined to the path of the install location's URL with a '/'.
      String installPath = Platform.getInstallLocation().getURL().getPath();
      bundleFullPath = new Path(installPath + "/" + location);
      }
    
    return FileUtil.getFileUrl(bundleFullPath.toFile());
    }
  
  /**
  * Resolve uri spec relative to a plugin.
  * The separator used as argument and return value is the Java regular '/'.
  */
  public static URL resolvePluginUri(String uri, String pluginID)
    {
    // A null uri gives null, and otherwise the entry is looked up directly in the bundle named by
    // pluginID.
    if (uri == null)
      return null;
      
    Bundle pluginBundle = Platform.getBundle(pluginID);
    URL u = pluginBundle.getEntry(uri);
    // The assert only fires when assertions are enabled. Otherwise a missing entry falls through
    // to the null return below.
    assert(u != null);

    if (u == null)
      return null;

    // get the real URL from inside the plugin
    try
      {
      URLConnection conn = u.openConnection();
      // getLocalURL is looked up on the connection's class by reflection. Any failure, including a
      // connection class without that method, is logged and gives null.
      Method m = conn.getClass().getMethod("getLocalURL",null);
      return (URL)m.invoke(conn,null);
      }
    catch (Throwable ex)
      {
      LogMgr.getUnhandledExceptionLogger().error("resolvePluginUri("+uri+')',ex);
      return null;
      }
    }
    
  /**
  * Resolve uri spec relative to a plugin.
  * The separator used as argument and return value is the Java regular '/',
  * either between the "bundle side" or inside the other components of the provided Path.
  */
  public static URL resolvePluginFileUri(String uri, String pluginID)
    {
    if (uri == null)
      return null;
      
    Bundle pluginBundle = Platform.getBundle(pluginID);
    // FileLocator.find searches the bundle for the path, and resolve then turns the bundle URL
    // into a file or jar URL.
    URL u = FileLocator.find(pluginBundle, new Path(uri), null);
    assert(u != null);

    if (u == null)
      return null;

    // get the real URL from inside the plugin
    try
     {
      return FileLocator.resolve(u);
      }
    catch (IOException ex)
      {
      LogMgr.getUnhandledExceptionLogger().error("resolvePluginFileUri("+uri+')',ex);
      return null;
      }
    }
  
  }
