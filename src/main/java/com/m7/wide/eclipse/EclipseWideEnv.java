/*
 * Implements the host environment for the Eclipse workbench. It maps java.io.File and URL paths
 * onto workspace resources so that files and folders can be created, written, deleted, refreshed
 * and saved through the workspace instead of directly on disk. It opens editors at a location,
 * reads workbench state such as open editors and the current selection, and turns document
 * diagnostics into problem markers inside workspace runnables, reusing markers that still match.
 * It also finds plugin metadata, base URLs, tag extensions and install files through the OSGi
 * bundle and extension registries. Subclasses supply the editor id for each extension and the
 * hooks for running in the workspace and refreshing it.
 */
package com.m7.wide.eclipse;

import com.m7.util.CollectionUtil;
import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.FileMessage;
import com.m7.wide.FormUIManager;
import com.m7.wide.IFileVisitor;
import com.m7.wide.Location;
import com.m7.wide.LogMgr;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.DialogManager;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.eclipse.dialog.Eclipse3DialogManager;
import com.m7.wide.eclipse.javasrc.EclipseJavaSrcManager;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.eclipse.jstudio.EditorInputUtil;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.jstudio.appexplorer.DependencyViewer;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.eclipse.util.ExtensionPointUtil;
import com.m7.wide.javasrc.JavaSrcManager;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementMessage;
import com.m7.wide.mldoc.TagExtension;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.artifact.IArtifactDependencyViewer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.osgi.framework.Bundle;

/**
 * Abstract environment class that talks to the workbench and workspace through the PlatformUI and
 * ResourcesPlugin statics. Subclasses must supply the editor-id lookup, runInWorkspace and
 * forceWorkspaceRefresh.
 */
public abstract class EclipseWideEnv extends WideEnv
{

    /**
     * Passes the application base URL to the base environment unchanged.
     */
    public EclipseWideEnv(URL appBaseUrl)
    {
        super(appBaseUrl);
    }
    
    /**
     * Each factory method returns a new Eclipse-specific manager on every call, so any caching of
     * the instance is left to the caller.
     */
    protected DialogManager createDialogManager()
    {
        return new Eclipse3DialogManager();
    }

    public JavaSrcManager createJavaSrcManager()
    {
        return new EclipseJavaSrcManager();
    }

    protected PreferenceManager createPreferenceManager()
    {
        return new EclipsePreferenceManager();
    }

    protected FormUIManager createFormUIManager()
    {
        return new EclipseFormUIManager();
    }
    
    /**
     * Fixed host identity: callers that branch on the host always see "eclipse" and major version
     * 3, whatever platform release is actually running.
     */
    public String getHostIdeName()
    {
        return "eclipse";
    }
    
    public int getHostIdeMajorVersion()
    {
        return 3;
    }
                        
    /**
     * Casts the host project manager to EclipseHostProjectMgr, so this throws ClassCastException
     * if a different manager is installed.
     */
    public void closeProjectEditors(File projectDir)
    {
        ((EclipseHostProjectMgr)this.getHostProjectMgr()).closeEditors(projectDir);
    }
        
    public File getScratchFolder()
    {
        // The plugin's state location serves as the scratch folder. It is created with mkdirs when
        // absent, and the mkdirs result is not checked.
        IPath path = Plugin.getDefault().getStateLocation();
        File scratchDir = path.toFile();
        if(!scratchDir.exists())
            scratchDir.mkdirs();
        return scratchDir;
    }
            
    /**
     * Opens an editor for a Location by one of two routes. A Java-type location without a URL goes
     * through the JDT editor utility, which selects the type's source range. Any location with a
     * URL gets an editor input, and if it has a non-negative offset, a generic marker on the
     * matching workspace resource so IDE.gotoMarker can position the caret. The editor is the wide
     * editor registered for the file extension when there is one, otherwise the workbench default
     * editor.
     */
    public void openEditor(Location location)
    {
        // A null location opens nothing.
        if(location == null) return;
        URL targetUrl = location.getUrl();
        if(targetUrl == null) 
        {
            // try for java type location
            if(location instanceof EclipseJavaTypeLocation)
            {
                try
                {
                    // The JDT utility opens the element in its own editor. Any Throwable here is
                    // logged and never propagates to the caller.
                    IEditorPart editor = EditorUtility.openInEditor(
                        ((EclipseJavaTypeLocation)location).getJavaElement());
                    if(editor != null && editor instanceof AbstractTextEditor)
                    {
                        int offset = ((EclipseJavaTypeLocation)location).getOffset();
                        int len = ((EclipseJavaTypeLocation)location).getLength();
                        // A negative offset means the location carries no position, so the type is
                        // shown without a selection. The length is used exactly as the location
                        // reports it.
                        if(offset >= 0)
                            ((AbstractTextEditor)editor).selectAndReveal(offset, len);
                    }   
                }    
                catch(Throwable t)
                {
                    LogMgr.getUnhandledExceptionLogger().error("could not open location", t);
                }
            }
        } 
            
        // Reached with a null URL after the Java-type branch, or for any other location kind
        // without a URL; both return silently.
        if(targetUrl == null) return;
                    
        IEditorInput input = EditorInputUtil.newEditorInput(targetUrl);
        // A URL that cannot become an editor input is reported to the user with the invalidFile
        // message, built from the URL's file part, and nothing is opened.
        if(input == null)
        {
            String message = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "invalidFile", targetUrl.getFile());
            MessageDialog.showError(message);
            return;
        }
                
        String ext = FileUtil.getFileExtension(UrlUtil.getUrlFileName(targetUrl));
                                                
        IMarker marker = null;
        int offset = location.getOffset();
        // A marker is needed only when the location has a position; offset -1 skips marker
        // creation, and the editor opens at its default position.
        if(offset > -1)
        {
            try
            {
                IProject project = Util.UrlToProject(targetUrl);
                IResource resource = Util.UrlToResource(project, targetUrl);
                // An entry inside a jar has no workspace resource of its own, so the lookup is
                // retried with the jar file's URL and the marker is placed on the jar resource.
                if((resource == null) && UrlUtil.isJarUrl(targetUrl))
                {
                    resource = Util.UrlToResource(project, UrlUtil.getJarFileUrl(targetUrl));
                }
                if(resource != null)
                {
                    // Example: offset 120 with length 15 gives CHAR_START 120 and CHAR_END 135. A
                    // length of -1 leaves only CHAR_START set.
                    marker = resource.createMarker("org.eclipse.core.resources.marker");
                    marker.setAttribute(IMarker.CHAR_START, location.getOffset());
                    if(location.getLength() > -1)
                        marker.setAttribute(IMarker.CHAR_END, location.getOffset() + location.getLength());
                }
            } 
            catch(CoreException ce)
            {
                // A marker failure is only logged as a warning; the editor still opens, just
                // without the gotoMarker step.
                LogMgr.getUnhandledExceptionLogger().warn(
                    "Could not create a Marker for location " + location, ce);
            }      
        }
                
        try
        {
            // without a wide editor id the IDE picks the default editor for the file
            String editorId = getWideEditorId(ext);               
            // Must run on the UI thread with an active window and page, because this chain
            // dereferences both without null checks.
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    
            IEditorPart editor = null;
            if (editorId == null) 
            {
                // Without a wide editor id, only workspace file inputs are opened, through the
                // default editor lookup. Any other input kind leaves editor null, so nothing opens
                // and no error is shown.
                if (input instanceof IFileEditorInput) 
                {
                    editor = IDE.openEditor(page, ((IFileEditorInput) input).getFile());
                }
            } 
            else 
            {
                editor = IDE.openEditor(page, input, editorId);
            }
            // gotoMarker runs only when both an editor opened and a marker was created.
            if (editor != null && marker != null)
                IDE.gotoMarker(editor, marker);
        } 
        catch (PartInitException pie)
        {
            // Open failures are logged only; the user sees no dialog for them.
            LogMgr.getUnhandledExceptionLogger().error(
                "Cannot open editor for Location " + location, pie);
        }
    }
            
    /** Returns the id of the wide editor for the given file extension,
     * or null if there is none.
     */
    protected abstract String getWideEditorId(String fileExt);
            
    /**
     * Collects the DocEditor of every DynamicMultiPageEditor in every page of every window, in
     * window, page and tab order.
     */
    public List getOpenedEditors()
    {
        List eds = new ArrayList();
                
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();     
        for(int i = 0; i < windows.length; i++)
        {                        
            IWorkbenchPage[] pages = windows[i].getPages();
            for(int j = 0; j < pages.length; j++)
            {                
                IEditorReference[] editors = pages[j].getEditorReferences();  
                for(int k = 0; k < editors.length; k++)
                {                   
                    // getEditor(false) does not restore editors that have not been instantiated
                    // yet. It returns null for them, the instanceof test fails, and those editors
                    // are left out of the list.
                    IEditorPart part = editors[k].getEditor(false);
                    if(part instanceof DynamicMultiPageEditor)
                    {
                        DocEditor editor = ((DynamicMultiPageEditor)part).getEditor();
                        // Editors whose DocEditor is missing or already closed are skipped, so the
                        // list holds only live editors.
                        if(editor != null && !editor.isCLosed())
                            eds.add(editor);
                    }
                }
            }
        }
                
        return eds;
    }

    /**
     * Returns the DocEditor of the first DynamicMultiPageEditor that is visible on a page whose
     * editor area is shown. Windows and pages are searched in workbench order, so with several
     * visible editors the first one found wins. Null means none was found; the returned DocEditor
     * itself may also be null.
     */
    public DocEditor getVisibleEditor()
    {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++)
        {
            IWorkbenchPage[] pages = windows[i].getPages();
            for (int j = 0; j < pages.length; j++)
            {
                IWorkbenchPage page = pages[j];
                // Pages with a hidden editor area are skipped entirely, even if they hold matching
                // editors.
                if (page.isEditorAreaVisible())
                {
                    IEditorReference[] editors = page.getEditorReferences();
                    for (int k = 0; k < editors.length; k++)
                    {
                        IEditorPart part = editors[k].getEditor(false);
                        if (part instanceof DynamicMultiPageEditor)
                        {
                            if (page.isPartVisible(part))
                                return ((DynamicMultiPageEditor)part).getEditor();
                        }
                    }
                }
            }
        }
        return null;
    }
            
    public URL getSelectedUrl()
    {
        // With no active window, for example off the UI thread, there is no selection to read and
        // null is returned.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if(window == null) return null;
        ISelection sel = window.getSelectionService().getSelection();
        // A structured selection, such as a tree in an explorer view, yields the first element
        // that is a resource or maps to one. Any other selection, such as text in an editor, falls
        // back to the active editor's input URL. An empty structured selection returns null
        // without trying the editor.
        if(sel instanceof IStructuredSelection)
        {
            IStructuredSelection structuredSel = (IStructuredSelection)sel;
            for(Iterator iter = structuredSel.iterator(); iter.hasNext(); )
            {
                Object o = iter.next();
                if(o instanceof IJavaElement)
                {
                    try
                    {
                        // Java elements are replaced by their corresponding resource. If that
                        // lookup fails, or the element has no resource, the element stays
                        // non-resource and the loop moves to the next one.
                        o = ((IJavaElement)o).getCorrespondingResource();
                    }
                    catch(JavaModelException je)
                    {
                        // ignore
                    }
                }
                if(o instanceof IResource)
                {
                    // The resource's local file-system location is turned into a file URL, not its
                    // workspace path.
                    File selectedFile = ((IResource)o).getLocation().toFile();
                    return FileUtil.getFileUrl(selectedFile);
                }
            }
        }
        else
        {
            IWorkbenchPart part = window.getPartService().getActivePart();
            if(part instanceof IEditorPart)
            {
                IEditorInput input = ((IEditorPart)part).getEditorInput();
                URL url = EditorInputUtil.getEditorInputUrl(input);
                if(url != null)
                    return url;
            }
        }
        return null;   
    }

    /** create a new eclipse file from the contents
     */
    public void createFile(File file, InputStream contents) throws java.io.IOException
    {
        // getFileForLocation returns null when the absolute path is not inside any workspace
        // project, which is reported as an IOException. Creation uses force=false. Any
        // CoreException is rethrown as an IOException carrying only its message, without the
        // cause.
        org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(file.getAbsolutePath());
        try
        {
            IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);

            if(ifile != null)
                ifile.create(contents, false, null);
            else
                throw new java.io.IOException("The path " + file + " does not seem to be a valid file path.");           
        }
        catch(CoreException ex)
        {
            throw new java.io.IOException(ex.getMessage());
        }
    }
    
    /** set the content of an eclipse file
     */
    public void setFileContent(File file, InputStream contents) throws java.io.IOException
    {
        // setContents uses force=true and keepHistory=true, so the file is written even when the
        // workspace is out of sync with the disk, and the previous content goes to local history.
        org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(file.getAbsolutePath());
        try
        {
            IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);

            if(ifile != null)
                ifile.setContents(contents, true, true, null);
            else
                throw new java.io.IOException("The path " + file + " does not seem to be a valid file path.");           
        }
        catch(CoreException ex)
        {
            throw new java.io.IOException(ex.getMessage());
        }
    }
    
    /** delete an eclipse file 
     */
    public void deleteFile(File file) throws java.io.IOException
    {
        // Deletion uses force=true and keepHistory=true. Paths outside the workspace fail with
        // IOException before anything is touched.
        org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(file.getAbsolutePath());
        try
        {
            IFile ifile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);

            if(ifile == null)
                throw new java.io.IOException("The path " + file + " does not seem to be a valid file path.");

            ifile.delete(true, true, null);
        }
        catch(CoreException ex)
        {
            throw new java.io.IOException(ex.getMessage());
        }
    }    

    /** create an eclipse folder 
     */
    public void createFolder(File file) throws java.io.IOException
    {
        // getContainerForLocation yields an IProject for a project root, which is not an IFolder,
        // so only folders below a project are accepted. IFolder.create requires the parent folder
        // to exist already.
        org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(file.getAbsolutePath());
        IContainer container = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(path);

        if(container instanceof IFolder)
        {
            try
            {
                ((IFolder) container).create(true, true, null);
            }
            catch(CoreException ex)
            {
                throw new java.io.IOException(ex.getMessage());
            }
        }
        else
            throw new java.io.IOException("The path " + file + " does not seem to be a valid folder path.");
    }
    
    /** refresh the content of the file or folder 
     */
    public void refreshPath(File file)
    {
        // The resource kind is picked from what is on disk now. A path that is not a directory,
        // including one that no longer exists, is looked up as a file. The refresh goes to
        // infinite depth, and every exception is logged rather than thrown.
        org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(file.getAbsolutePath());
        try
        {
            IResource resource; 
            if(file.isDirectory())
                resource = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(path);
            else
                resource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);

            // The assert only fires with assertions enabled; in normal runs the null check below
            // skips the refresh silently.
            assert resource != null;

            if(resource != null)
            {
                resource.refreshLocal(IResource.DEPTH_INFINITE, null);
            }
        }
        catch(Exception ex)
        {
            LogMgr.getUnhandledExceptionLogger().error("EclipseHostProjectMgr.refreshFile", ex);
        }   
    }
    
    /** save eclipse file if it is dirty   
     */
    public boolean saveFileIfDirty(File file)throws java.io.IOException
    {
        // Throws only when the path is outside the workspace. Returns true only if an editor held
        // unsaved changes for the file and saving it succeeded. A clean file returns false and
        // nothing is saved.
        org.eclipse.core.runtime.Path path = new org.eclipse.core.runtime.Path(file.getAbsolutePath());
        IFile iFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);

        if(iFile == null)
            throw new java.io.IOException("The path " + file + " does not seem to be a valid file path.");

        // Dirtiness is checked and saving is done in two separate scans over the open editors.
        boolean isDirty = isFileDirty(iFile);
        if(isDirty)
        {
            return saveFile(iFile);
        }
        return false;
    }

    /*
            Whether an open editor holds unsaved changes for the file
    */
    private boolean isFileDirty(IFile f)
    {
        // Only the active page of each window is scanned, so dirty editors on other pages of a
        // window are not seen. IFile equality compares workspace paths. A PartInitException while
        // reading an editor's input is logged, and the scan continues with the next editor.
        IWorkbenchWindow[] wbWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
        for (IWorkbenchWindow window : wbWindows) 
        {
            IWorkbenchPage activePage = window.getActivePage();

            IEditorReference[] editorRefs = activePage.getEditorReferences();
            for (IEditorReference editorRef : editorRefs) 
            {
                try 
                {
                    if (editorRef.isDirty()) 
                    {
                        if(editorRef.getEditorInput() instanceof IFileEditorInput)
                        {
                            if(((IFileEditorInput)editorRef.getEditorInput()).getFile().equals(f))
                                return true;
                        }                            
                    }
                } 
                catch (PartInitException e) 
                {
                    LogMgr.getUnhandledExceptionLogger().error("EclipseWideEnv.isFileDirty", e);
                }
            }
        }
        return false;
    }

    private boolean saveFile(IFile f)
    {
        // Uses the same scan as isFileDirty. saveEditor is called with confirm=true, so the user
        // is asked first, and a cancelled prompt returns false. A match in the first window ends
        // the search.
        IWorkbenchWindow[] wbWindows = PlatformUI.getWorkbench().getWorkbenchWindows();
        for (IWorkbenchWindow window : wbWindows) 
        {
            IWorkbenchPage activePage = window.getActivePage();

            IEditorReference[] editorRefs = activePage.getEditorReferences();
            for (IEditorReference editorRef : editorRefs) 
            {
                try 
                {
                    if (editorRef.isDirty()) 
                    {
                        if(editorRef.getEditorInput() instanceof IFileEditorInput)
                        {
                            if(((IFileEditorInput)editorRef.getEditorInput()).getFile().equals(f))
                                return activePage.saveEditor(editorRef.getEditor(false), true);
                        }
                    }
                } 
                catch (PartInitException e) 
                {
                    LogMgr.getUnhandledExceptionLogger().error("EclipseWideEnv.saveFile", e);
                }
            }
        }
        return false;
    }
    
    public void runBusy(final Runnable hook)
    {
        // A null control makes BusyIndicator use the current display. The hook runs synchronously
        // on the calling thread under a busy cursor, and this method returns only after it
        // finishes.
        BusyIndicator.showWhile(null, hook);
    }
            
    public void resetFileMessages(URL url) 
    {
        // The URL is resolved to a resource without a project hint. The actual marker deletion
        // happens later, inside the workspace runnable.
        final IResource resource = Util.UrlToResource(null, url);
        IWorkspaceRunnable runnable = new IWorkspaceRunnable()
        {
            public void run(IProgressMonitor monitor)
            {
                try
                {
                    // Removes only markers of the plugin's JSP marker type (subtypes are excluded
                    // by the false flag) from the resource and all its descendants. The checkpoint
                    // then broadcasts the pending resource changes so views see the removal
                    // without waiting for the runnable to end.
                    resource.deleteMarkers(Plugin.getDefault().getJspMarkerID(), false, IResource.DEPTH_INFINITE);
                    ResourcesPlugin.getWorkspace().checkpoint(false);
                }
                catch(CoreException t)
                {
                    LogMgr.getUnhandledExceptionLogger().error("can't reset messages:", t);
                }
            }
        };
        
        this.runInWorkspace(runnable, null, 0, resource);
    }     
    
    public void resetProjectMessages(File projectDir)
    {
        final IResource resource;
        try
        {
            // The project directory is mapped to the workspace project that holds it. A malformed
            // URL is logged and nothing is reset.
            resource = Util.UrlToProject(projectDir.toURL());
        }
        catch (MalformedURLException e1)
        {
            LogMgr.getUnhandledExceptionLogger().error("", e1);
            return;
        }
        IWorkspaceRunnable runnable = new IWorkspaceRunnable()
        {
            public void run(IProgressMonitor monitor)
            {
                try
                {
                    // Clears the same JSP marker type as resetFileMessages, but across the whole
                    // project tree.
                    resource.deleteMarkers(Plugin.getDefault().getJspMarkerID(), false, IResource.DEPTH_INFINITE);
                    ResourcesPlugin.getWorkspace().checkpoint(false);
                }
                catch(CoreException t)
                {
                    LogMgr.getUnhandledExceptionLogger().error("can't reset messages:", t);
                }
            }
        };

        this.runInWorkspace(runnable, null, 0, resource);
    }    
            
    /**
     * Every call in this class passes a null monitor and 0 for avoidUpdate; how these are used is
     * up to the implementing subclass.
     */
    public abstract void runInWorkspace(IWorkspaceRunnable runnable,
        IProgressMonitor monitor, int avoidUpdate, IResource resource);
            
    /**
     * Called after each marker update in showFileMessages, inside its workspace runnable.
     */
    public abstract void forceWorkspaceRefresh();
            
    /**
     * Replaces the JSP problem markers on a document with markers for the given messages, while
     * keeping any old marker that describes the same problem. Messages are deduplicated first.
     * Inside a workspace runnable, each message either reuses a matching old marker or creates a
     * new one, and old markers that matched nothing are deleted. Unchanged problems therefore keep
     * their marker ids, and only real changes reach the problems view.
     */
    public void showFileMessages(URL url, List msgs) 
    {
        assert url != null;
        if(url == null) return;
        
        // Resolves the owning project and passes its location to the project manager; the returned
        // project is not used here.
        IProject eclipseProject = Util.UrlToProject(url);
        File projectFile = eclipseProject.getLocation().toFile();        
        ProjectManager.getProjectManager().getProject(projectFile);
            
        // Without deduplication, repeated messages would each create their own identical marker.
        final Collection uniqueMessages = CollectionUtil.removeDuplicates(msgs);
                
        final IResource resource = Util.UrlToResource(null, url);
        IWorkspaceRunnable runnable = new IWorkspaceRunnable()
        {
            public void run(IProgressMonitor timeout)
            {
                try
                {      
                    boolean addedMarker = false;                        
                    ArrayList oldIdsToIgnore = new ArrayList();
                        
                    assert resource != null;
                    if(resource == null) return;
                        
                    // Old markers include subtypes, on the resource and its direct children
                    // (DEPTH_ONE).
                    IMarker[] oldJspMarkers = resource.findMarkers(
                        Plugin.getDefault().getJspMarkerID(),
                        true, IResource.DEPTH_ONE);

                    for(Iterator iter = uniqueMessages.iterator(); iter.hasNext();)
                    {
                        FileMessage message = (FileMessage) iter.next();
                                                
                        final int offset;
                        int len;
                                                
                        // When the message points at a spot inside its element, that spot is
                        // marked instead of the whole range. Example: range offset 200, element
                        // error offset 12, error length 5 gives 212..217. A negative error offset
                        // uses the full range, e.g. 200 with range length 40 gives 200..240.
                        if(message instanceof ElementMessage
                            && ((ElementMessage)message).getElementErrorOffset() >= 0)
                        {
                            ElementMessage elemMsg = (ElementMessage)message;
                            offset = message.getRangeOffset() + elemMsg.getElementErrorOffset();
                            len = elemMsg.getElementErrorLen();
                        }
                        else
                        {
                            offset = message.getRangeOffset();
                            len = message.getRangeLen();
                        }
                                        
                        // A non-negative id means an old marker already describes this message; it
                        // is kept by adding it to the ignore list instead of creating a duplicate.
                        long oldId = getOldMessageId(oldJspMarkers, message);
                        if(oldId >= 0)
                            oldIdsToIgnore.add(Long.valueOf(oldId));
                        else
                        {
                            IMarker marker = null;
                                        
                            marker = resource.createMarker(
                                Plugin.getDefault().getJspMarkerID());
                            marker.setAttribute(IMarker.MESSAGE, message.getMessage());
                            int severity = message.getType();

                            // ERROR maps to error severity and WARNING to warning; every other
                            // type, including INFORMATION, becomes info.
                            if(severity == FileMessage.ERROR)
                                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                            else if(severity == FileMessage.WARNING)
                                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                            else
                                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);

                            marker.setAttribute(IMarker.CHAR_START, offset);
                            marker.setAttribute(IMarker.CHAR_END, offset + len);
                                
                            // For messages from included content, this call can overwrite the
                            // range and message just set.
                            setExternalMarkerAttr(marker, message);
                            addedMarker = true;
                        }
                    }

                    // Any old marker not claimed by a current message is stale and deleted.
                    // contains works here because Long.equals compares values, not identity.
                    for(int i=0;i<oldJspMarkers.length ;i++)
                    {
                        if (!oldIdsToIgnore.contains(new Long(oldJspMarkers[i].getId()))) 
                            oldJspMarkers[i].delete();
                    }

                    // The refresh always runs. The problems-view filter check runs only when at
                    // least one new marker was created.
                    forceWorkspaceRefresh();
                    if(addedMarker)
                        checkProblemViewBug();
                }
                catch(CoreException t)
                {
                }
            }
                        
            // findView returns null when the problems view is not open in the active page.
            private IViewPart getProblemsView()
            {   
                IWorkbenchWindow wbw = Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
                if(wbw != null)
                    return wbw.getActivePage().findView( "org.eclipse.ui.views.ProblemView" );
                return null;
            }
                        
            // Adds the JSP marker type to the problems view's stored type filter, then uses
            // reflection on the view's internal class to reload its filter and refresh it. If the
            // preference flag is already set, or the view is not open, it returns at once. In the
            // second case the flag stays unset, so a later call tries again. Once the try block is
            // entered, the finally sets the flag whether the filter changed, was already correct,
            // an early return hit a missing settings section, or an exception was logged.
            private void checkProblemViewBug()
            {
                // makes the problems view filter show jsp markers; done only once
                final String PREF_KEY = "wideenv.problem.marker.bug3_0fixed";
                if( EclipseWideEnv.this.getPreferenceManager().getBoolean(PREF_KEY))
                    return;
                 
                IViewPart problemsView = getProblemsView();
                if( problemsView == null ) 
                    return;
                
                try 
                { 
                    AbstractUIPlugin plugin = (AbstractUIPlugin)Platform.getPlugin("org.eclipse.ui");
                    if(plugin == null)
                    {
                        LogMgr.getInfoLogger().info("plugin null");
                        return;
                    }

                    IDialogSettings workbenchSettings = plugin.getDialogSettings() ;
                    if(workbenchSettings == null)
                    {
                       LogMgr.getInfoLogger().info("workbenchSettings null");
                       return;
                    }

                    // Walks the workbench dialog settings down to the problem view's filter
                    // section. Each missing level is logged at info level and ends the attempt.
                    IDialogSettings settings =  workbenchSettings.getSection( "org.eclipse.ui.views.problem" );
                    if(settings == null)
                    {
                        LogMgr.getInfoLogger().info("settings null");
                        return;
                    }

                    IDialogSettings filter = settings.getSection( "filter" );
                    if(filter == null)
                    {
                        LogMgr.getInfoLogger().info("filter null");
                        return;
                    }

                    String setting = filter.get( "selectedType" );
                    if( setting != null)
                    {
                        // The marker id is appended with a trailing colon, matching the list
                        // format. Example: "a.type:b.type:" becomes "a.type:b.type:" followed by
                        // the id and ":". A setting that already contains the id is left alone.
                        if(setting.indexOf(Plugin.getDefault().getJspMarkerID())<0)
                        {
                            LogMgr.getInfoLogger().info("Jsp Marker Off");
                            setting = setting + Plugin.getDefault().getJspMarkerID()+":";
                            filter.put("selectedType", setting );

                            setting = filter.get( "selectedType" );
                        
                            // Reflection ties this step to the internal ProblemView class and its
                            // private getFilter and refresh methods. Any missing class or method
                            // throws, and the catch below logs it.
                            Class c = Class.forName( "org.eclipse.ui.views.markers.internal.ProblemView" );
                            
                            if ( c.isInstance( problemsView )) 
                            {
                                Method m = c.getDeclaredMethod( "getFilter" );
                                m.setAccessible( true );
                                Object viewer = m.invoke( problemsView );
                                
                                m = viewer.getClass().getMethod( "restoreState", new Class[] { IDialogSettings.class });
                                // restoreState receives the whole problem-view section, not just
                                // the filter subsection that was edited.
                                m.invoke( viewer, new Object[] { settings });
                              
                                m = c.getSuperclass().getDeclaredMethod( "refresh" );
                                m.setAccessible( true );
                                m.invoke( problemsView );
                            }
                        }
                    }
                } 
                catch(Throwable t)
                {
                    LogMgr.getUnhandledExceptionLogger().error("setting jsp problem marker failed: ",t);
                }
                finally
                {
                    EclipseWideEnv.this.getPreferenceManager().setBoolean(PREF_KEY, true);
                }
            } 
                                            
            // compare the new message with existing messages on the resource to find
            // a matching Old one
            private long getOldMessageId( IMarker[] oldJspMarkers, FileMessage message) throws CoreException
            {
                // Returns the id of the first old marker whose severity, start, end and message
                // text all match the message, or -1 when none does. Start and end are compared
                // with the message's range offset and range offset plus range length, not the
                // element-adjusted span. Example: range 200 with length 40 matches only a marker
                // spanning 200..240.
                for (int i = 0; i < oldJspMarkers.length; i++) 
                {
                    IMarker marker = oldJspMarkers[i];
                    // Subtype markers were included by findMarkers but never match this exact-type
                    // test, so the deletion loop in run always removes them.
                    if (Plugin.getDefault().getJspMarkerID().equals(marker.getType()))
                    {
                        int severity = marker.getAttribute(IMarker.SEVERITY, -1);
                        int start = marker.getAttribute(IMarker.CHAR_START, -1);
                        int end = marker.getAttribute(IMarker.CHAR_END, -1);
                        String messageStr = (String) marker.getAttribute(IMarker.MESSAGE);

                        // Severities must correspond one to one: an ERROR message matches only an
                        // error-severity marker, and so on. Message types other than these three
                        // never match.
                        if ((message.getType() == FileMessage.ERROR && severity == IMarker.SEVERITY_ERROR)
                          ||(message.getType() == FileMessage.WARNING && severity == IMarker.SEVERITY_WARNING)
                          ||(message.getType() == FileMessage.INFORMATION  && severity == IMarker.SEVERITY_INFO))
                        {
                            boolean found = (start == message.getRangeOffset())
                                && (end == message.getRangeOffset() + message.getRangeLen());
                            if(found)
                                found =  ObjectUtil.equalObjects(messageStr, message.getMessage());
                            if(found)
                                return marker.getId();
                        }
                    }
                }
                return -1;
            }
        };

        this.runInWorkspace(runnable, null, 0, resource);          
    }
    
    /**
     * Help requests are ignored in this host.
     */
    public void showHelp(String helpId) 
    {       
    }

    /**
     * Applies only to element messages whose element comes from an included file and has an
     * include element. The marker's own range is set to the message range in this document, while
     * the element's own position, with the error offset applied, goes into two custom integer
     * attributes. The included file's name is added to the message in parentheses. Example: model
     * offset 30, error offset 4 and error length 6 store 34 and 6, and "Unknown tag" with include
     * header.jsp becomes "Unknown tag (header.jsp)".
     */
    private void setExternalMarkerAttr(IMarker marker, FileMessage message)
    {
        if(!(message instanceof ElementMessage)) 
            return;

        DocumentElement elem = ((ElementMessage)message).getElement();
        if(!elem.isExternal()) 
            return;

        // Checked only when assertions are enabled; in normal runs page-included elements pass
        // through like other external elements.
        assert !elem.isPageIncluded();

        IncludeElem includeElem = DocumentUtil.getIncludingElem(elem);
        if(includeElem == null) 
            return;
      
        try
        {             
            int offset = elem.getModelOffset();
            int len = elem.getModelLength();

            ElementMessage elemMsg = (ElementMessage)message;
            if(elemMsg.getElementErrorOffset() >= 0)
            {
                offset += elemMsg.getElementErrorOffset();
                len = elemMsg.getElementErrorLen();
            }

            // This overwrites the element-adjusted range that showFileMessages set a moment
            // earlier, so the marker sits on the message range in the including document.
            marker.setAttribute(IMarker.CHAR_START, message.getRangeOffset());
            marker.setAttribute(IMarker.CHAR_END,   message.getRangeOffset() + message.getRangeLen());

            marker.setAttribute("nitroX.xoffset",offset);
            marker.setAttribute("nitroX.xlen",   len);          

            String msg = message.getMessage();
            msg += (" (" + UrlUtil.getUrlFileName(includeElem.getIncludeUrl()) + ")");
            marker.setAttribute(IMarker.MESSAGE, msg);
                    
        }
        catch(CoreException e)
        {
            LogMgr.getUnhandledExceptionLogger().error("setExternalMarkerAttr", e);
        }
    }
    
    public void setStatusMessage(String message)
    {
        // The status line is set only when the active window is a JFace ApplicationWindow. With no
        // active window, or any other window type, the message is silently dropped.
        IWorkbench workbench = Plugin.getDefault().getWorkbench();
        IWorkbenchWindow win = workbench.getActiveWorkbenchWindow();
        if(win != null && win instanceof ApplicationWindow)
        {
            ApplicationWindow win1 = ((ApplicationWindow)win);
            win1.setStatus(message);
        }
    }
            
    public void visit(File projectFolder, String projectName, IFileVisitor fileVisitor)
    {   
        try
        {
            // Resolves the workspace project from the folder and walks its resources with the
            // default member flags. ProjectProxyVisitor forwards each resource to the file
            // visitor. Any exception, including a malformed URL, is logged, and the walk stops.
            IProject project = Util.UrlToProject(projectFolder.toURL());
            project.accept(new ProjectProxyVisitor(project, fileVisitor), IResource.NONE);
        }
        catch(Exception t)
        {
            LogMgr.getUnhandledExceptionLogger().error("Exceptipon caught in WideEnv.visit:--", t);
        }
    }
    
    /**
     * Opens a wide editor on an already-built Document, passing the document through the editor
     * input. The extension comes from the first entry in the document's metadata extensions,
     * otherwise from the file name; for example metadata ["jsp","jspf"] gives "jsp". Unlike the
     * Location variant, this method has no default-editor fallback: no wide editor id means
     * nothing opens.
     */
    public void openEditor(URL docUrl, Object input)
    {
        assert (input instanceof Document);                   
        File file = UrlUtil.getUrlFile(docUrl);
        IResource res = Util.UrlToResource(null, docUrl);
        // Both asserts are checked only with assertions enabled. The if below skips URLs that do
        // not resolve to a workspace file.
        assert (res != null) && (res instanceof IFile);
                
        if(res != null && (res instanceof IFile))
        { 
            Document document = (Document) input;
            String fileExt = null;
            if(document != null)
            {
                List fileExts = document.getMetaData().getFileExtensions();
                if(!fileExts.isEmpty())
                    fileExt =  (String)fileExts.get(0);
            }
            if(fileExt == null)
                fileExt = FileUtil.getFileExtension(file.getName());
            assert (fileExt != null);
            if (fileExt == null) return;

            String editorId =  this.getWideEditorId(fileExt);
            if (editorId == null) return;

            IEditorInput docInput = EditorInputUtil.newEditorInput((IFile) res, document);
            try
            {
                // Activates the editor (true). An open failure is logged only.
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(docInput, editorId, true);
            }
            catch(PartInitException t)
            {
                LogMgr.getUnhandledExceptionLogger().error("Exceptipon caught in WideEnv.openEditor:--", t);
            }
        }
    }
            
    public IArtifactDependencyViewer createArtifactDependencyViewer()
    {
        // Both methods delegate to DependencyViewer; open and getInstance(false) decide whether a
        // viewer is created.
        return DependencyViewer.open();
    }

    public IArtifactDependencyViewer getArtifactDependencyViewer()
    {
        return DependencyViewer.getInstance(false);
    }

    /**
     * Builds a map from bundle symbolic name to a resolved metadata URL. FileLocator.resolve turns
     * bundle-internal URLs into file or jar URLs. The base bundle's root is added first, then one
     * entry for each element contributed to the plugin extension point, taken from its location
     * attribute. Because the map is a HashMap keyed by bundle id, a bundle with several
     * contributions keeps the last one. Unresolvable or missing entries are logged and left out.
     */
    public Map getPluginsMetadataUrls() 
    {
        HashMap result = new HashMap();
                
        Bundle nitroxBundle = Platform.getBundle("com.m7.nitrox");
        URL nitroxBase = nitroxBundle.getEntry("/");
        try
        {
            URL localNitroxBase = FileLocator.resolve(nitroxBase);
            result.put("com.m7.nitrox", localNitroxBase);
        }
        catch(IOException ioe)
        {
            LogMgr.getUnhandledExceptionLogger().error("Cannot resolve nitrox base:", ioe);
        }
                
        IConfigurationElement[] confs = ExtensionPointUtil.getConfigurationElementsFor(
            "com.m7.nitrox.webappPlugin", "plugin");
                
        for(int i = 0; i < confs.length; i++)
        {
            IConfigurationElement ce = confs[i];
                    
            String pluginID = ce.getNamespaceIdentifier();
            Bundle pluginBundle = Platform.getBundle(pluginID);
            
            // The location attribute is a path inside the contributing bundle. If the bundle has
            // no such entry, getEntry returns null and the contribution is skipped.
            String metadataPath = ce.getAttribute("location");
            URL metadataUrl = pluginBundle.getEntry(metadataPath);
            if(metadataUrl != null)
            {
                try
                {
                    URL localMetadataUrl = FileLocator.resolve(metadataUrl);
                    result.put(pluginID, localMetadataUrl);
                }
                catch(IOException ioe)
                {
                    LogMgr.getUnhandledExceptionLogger().error(
                        "Cannot resolve metadata url:" + metadataUrl, ioe);
                }
            }
            else
            {
                LogMgr.getInfoLogger().error("metadata for plugin not found" + metadataPath);
            }
        }
        
        return result;     
    }
    
    /**
     * Uses the same scan as getPluginsMetadataUrls, but maps each contributing bundle to its
     * resolved root instead of its metadata location, together with the base bundle's root.
     */
    public Map getPluginsBaseUrls() 
    {
        HashMap result = new HashMap();
                
        Bundle nitroxBundle = Platform.getBundle("com.m7.nitrox");
        URL nitroxBase = nitroxBundle.getEntry("/");
        try
        {
            URL localNitroxBase = FileLocator.resolve(nitroxBase);
            result.put("com.m7.nitrox", localNitroxBase);
        }
        catch(IOException ioe)
        {
            LogMgr.getUnhandledExceptionLogger().error("Cannot resolve nitrox base:", ioe);
        }
                
        IConfigurationElement[] confs = ExtensionPointUtil.getConfigurationElementsFor(
            "com.m7.nitrox.webappPlugin", "plugin");
                
        for(int i = 0; i < confs.length; i++)
        {
            IConfigurationElement ce = confs[i];
                    
            String pluginID = ce.getNamespaceIdentifier();
            Bundle pluginBundle = Platform.getBundle(pluginID);            
            URL metadataUrl = pluginBundle.getEntry("/");
            
            if(metadataUrl != null)
            {
                try
                {
                    URL localMetadataUrl = FileLocator.resolve(metadataUrl);
                    result.put(pluginID, localMetadataUrl);
                }
                catch(IOException ioe)
                {
                    LogMgr.getUnhandledExceptionLogger().error(
                        "Cannot resolve metadata url:" + metadataUrl, ioe);
                }
            }
            else
            {
                LogMgr.getInfoLogger().error("base for plugin not found" + pluginID);
            }
        }
        
        return result;     
    }
                
    /**
     * Returns the symbolic name of the first fragment whose bundle URL is a parent of the metadata
     * URL, or null when none is.
     */
    private String getFragmentId(URL metadataUrl, Bundle[] fragments)
    {
        for(int i = 0; i < fragments.length; i++)
        {
            Bundle fragment = fragments[i];
            URL fragmentUrl  = Util.getBundleUrl(fragment);
            if(UrlUtil.isParentUrl(fragmentUrl, metadataUrl))
                return fragment.getSymbolicName();
        }
        return null;
    }

    /**
     * Returns one TagExtension per contributed tag element that has both a taglib and a name
     * attribute. Each editor class name is stored with the contributing bundle's id. Elements
     * lacking either attribute are skipped, or fail the assert when assertions are enabled.
     */
    public List getTagExtensions()
    {
        List result = new ArrayList();
        IConfigurationElement[] confs = ExtensionPointUtil.getConfigurationElementsFor(
            "com.m7.nitrox.tag", "tag");

        for(int i = 0; i < confs.length; i++)
        {
            IConfigurationElement ce = confs[i];
            
            String taglibId = ce.getAttribute("taglib");
            String tagName = ce.getAttribute("name");
            assert taglibId != null && tagName != null;
            if(taglibId != null && tagName != null)
            {
                TagExtension te = new TagExtension(taglibId, tagName);
                te.setEditorClassName(ce.getAttribute("editor-class"),
                    ce.getNamespaceIdentifier());
                
                Platform.getBundle(ce.getNamespaceIdentifier());
                result.add(te);        
            }
        }

        return result;
    
    }
    

    /**
     * True only when a fixed test bundle is installed and also declares the reset extension point.
     * Either one missing gives false.
     */
    public boolean isTestEnv()
    {
        String TEST_PLUGIN = "com.bea.test.core";
        String EXTENSION_POINT = "resetDaemon";
    
        Bundle testBundle = Platform.getBundle(TEST_PLUGIN);
        if(testBundle == null)
            return false;
        IExtensionRegistry registry = Platform.getExtensionRegistry();
    
        IExtensionPoint testExtPoint  = registry.getExtensionPoint(TEST_PLUGIN,EXTENSION_POINT);
        if((testExtPoint == null))
            return false;
        
        return true;
    }

    /**
     * Searches the running product's defining bundle first, then three fixed product bundles in
     * order. It returns the first bundle in which homePath exists, or null if none has it.
     */
    public File getInstallPropFile(String homePath)
    {
        File file = getBundleFile(Platform.getProduct().getDefiningBundle(), homePath);
        if(file != null)
            return file;
        file = getBundleFile(Platform.getBundle("com.bea.workshop.product.wstudio"), homePath);
        if(file != null)
            return file;
        file = getBundleFile(Platform.getBundle("com.bea.workshop.product.wl"), homePath);
        if(file != null)
            return file;
        file = getBundleFile(Platform.getBundle("com.bea.workshop.product.wjsp"), homePath);
        return file;
    }
    
    /**
     * FileLocator.toFileURL gives a file URL for the bundle root, which for a jarred bundle is
     * extracted to a cache first. homePath is resolved relative to that root. A missing bundle,
     * missing file or IOException all give null.
     */
    private File getBundleFile(Bundle bundle, String homePath)
    {
        try
        {
            if (bundle == null)
                return null;
            URL bundleURL = FileLocator.toFileURL(bundle.getEntry("/"));
            File bundleFile = new File(bundleURL.getPath(), homePath);
            if (!bundleFile.exists()) 
                return null;
            return bundleFile;
        } 
        catch (IOException e)
        {
            return null;
        }
    }
}
