/*
 * Connects the host-neutral project manager to the Eclipse workspace. It maps project folders on
 * disk to workspace and Java projects, and answers questions about types, class files, classpaths
 * and source folders through the JDT model. After install registers it as a workspace listener,
 * resourceChanged turns project add, open, close and delete events into the base class's
 * fireProjectOpenEvent and fireProjectCloseEvent calls. It also closes editors of removed files
 * and runs a builder delta visitor between startBuilderEvent and endBuilderEvent. Every editor
 * close is posted to the SWT display thread with asyncExec. cleanUp removes the listener that
 * install added.
 */
package com.m7.wide.eclipse;

import com.m7.util.FileUtil;
import com.m7.wide.HostProjectMgr;
import com.m7.wide.ITaskProgress;
import com.m7.wide.LocatedType;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.jstudio.EditorInputUtil;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.util.EclipseProjectUtil;
import com.m7.wide.eclipse.util.EclipseTypeUtil;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IParent;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.wst.common.componentcore.internal.util.ComponentUtilities;

/**
 * This subclass contains all Eclipse-specific code services.
 */
public abstract class EclipseHostProjectMgr extends HostProjectMgr implements IResourceChangeListener {

    /**
     * The -1 mask sets every event bit, which is needed because resourceChanged relies on
     * POST_CHANGE, PRE_DELETE and PRE_CLOSE events all arriving here.
     */
    public void install() {
        // listen to all resource change event types
        ResourcesPlugin.getWorkspace().addResourceChangeListener (this, -1);  
    }

    public void cleanUp() {
        // The listener is removed before the base cleanup runs, so no workspace event can reach
        // this manager while it is being torn down.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener (this);
        super.cleanUp();
    }

    public List getOpenProjectsLocation() {
        // Only accessible projects, meaning ones that exist and are open, are listed; a closed
        // project is skipped rather than reported with a location.
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        ArrayList list = new ArrayList();
        
        for (int i = 0; i < projects.length; i++) {
            IProject prj = projects[i];
            if (prj.isAccessible()) {
                File location = prj.getLocation().toFile();
                list.add (location);
            }
        }
        
        return list;
    }

    public String getProjectName(File projectFolder) {
        // The folder is resolved through its file URL; the result is null when no workspace
        // project matches.
        IProject project = Util.UrlToProject(FileUtil.getFileUrl(projectFolder));
        if (project != null) {
            return project.getName();
        }

        return null;
    }

    public File getProjectFolder(String projectName) {
        // The workspace root returns a handle even for a name that has no project, so the exists
        // check is what makes an unknown name give null.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        if (!project.exists()) {
            return null;
        }

        return project.getLocation().toFile();
    }

    public File getProjectFolder(File projectFile) {
        // The project is resolved from the file's URL, and the project's own root location is
        // returned, not the argument.
        IProject project = Util.UrlToProject(FileUtil.getFileUrl(projectFile));
        if (project == null) {
            return null;
        }
        
        return project.getLocation().toFile();
    }
 
    public String getContextRoot(File projectFolder) {
        IProject project = Util.UrlToProject(FileUtil.getFileUrl(projectFolder));
        // The context root comes from the WST component utilities; null when the folder resolves
        // to no project.
        return project != null ? ComponentUtilities.getServerContextRoot(project) : null;

    }

    public boolean isFileOnOutputPath(File projectFolder, File file) {
        IJavaProject jPrj = Util.getJavaProjectFromProjectFolder (projectFolder);
        if (jPrj != null) {
            URL url = FileUtil.getFileUrl(file);
            IResource res = Util.UrlToResource(null, url);
            if (res != null) {
                try {
                    // The output location is a workspace full path such as /Prj/bin, so it is
                    // compared with the resource's full path: /Prj/bin/com/a/A.class gives true,
                    // /Prj/src/com/a/A.java gives false.
                    return jPrj.getOutputLocation().isPrefixOf(res.getFullPath());
                }
                catch (JavaModelException e) {
                    LogMgr.getUnhandledExceptionLogger().error("isFileOnClassPath:--", e);
                }
            }
        }

        // Reached when there is no Java project, the file resolves to no resource, or the output
        // location lookup failed and was logged.
        return false;
    }

    public boolean isTypeInProject(File projectFolder, String typeName, File typeFile) {
        assert typeFile != null;
        boolean isInProject = false;
        IJavaProject jPrj = Util.getJavaProjectFromProjectFolder(projectFolder);
        if (jPrj != null) {
            try {
                URL url = typeFile.toURL();
                // First checks whether the file resolves inside the project itself; only if not is
                // it resolved anywhere in the workspace and tested against the project's
                // classpath, which accepts files from other projects the classpath includes.
                isInProject = Util.UrlToResource(jPrj.getProject(), url) != null;
                if (!isInProject) {
                    IResource res = Util.UrlToResource(null, url);
                    isInProject = (res != null) && jPrj.isOnClasspath(res);
                }
            }
            catch (Throwable t) {
                // Any failure is logged and the answer stays false.
                LogMgr.getUnhandledExceptionLogger().error("isTypeInProject:", t);
            }
        }
        return isInProject;
    }

    public boolean isValidType(File projectFolder, String typeName, String superName) {
        // Precondition: the folder must belong to a Java project before the check is delegated to
        // EclipseTypeUtil.
        IJavaProject jPrj = Util.getJavaProjectFromProjectFolder(projectFolder);
        assert jPrj != null;
        return EclipseTypeUtil.isValidType(jPrj, typeName, superName);
    }

    public void notifyNewProjectOpen(IProject project) {
        // The project must be open here, since a closed project has no location to convert to a
        // file.
        fireProjectOpenEvent(project.getName(), project.getLocation().toFile(), true);
    }

    /**
     * Closes all open editors associated with the specified project.
     */
    public void closeEditors(File projectFolder) {
        IJavaProject jPrj = Util.getJavaProjectFromProjectFolder(projectFolder);
        
        // Editors are only searched for when the folder maps to an accessible Java project.
        if (jPrj != null && jPrj.getProject().isAccessible()) {
            closeEditors(jPrj.getProject());
        }
    }
    
    private void closeEditors(IProject prj) {
        // find the document editors whose input belongs to the project.
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++) {
            IWorkbenchPage[] pages = windows[i].getPages();
            for (int x = 0; x < pages.length; x++) {
                IEditorReference[] editors = pages[x].getEditorReferences();
                for (int z = 0; z < editors.length; z++) {
                    if (editors[z].getId().startsWith("com.m7.wide.eclipse.jstudio.DocEditor.")) {
                        try {
                            // Restoring the editor input can throw, so each editor is guarded on
                            // its own and one failing editor does not stop the scan of the rest.
                            URL inputUrl = EditorInputUtil.getEditorInputUrl (editors[z].getEditorInput());
                            if (inputUrl != null && Util.UrlToProject(inputUrl) == prj) {
                                final IEditorReference ref = editors[z];

                                // close the editor.
                                PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                                    public void run() {
                                        try {
                                            Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditors(new IEditorReference[] {ref}, false);
                                        }
                                        catch (Throwable t) {
                                            LogMgr.getUnhandledExceptionLogger().error(t);
                                        }
                                    }
                                }); 
                            }
                        }
                        catch (Throwable e) {
                            LogMgr.getUnhandledExceptionLogger().error (e);
                        }
                    }
                }
            }
        }
    }
    
	/**
	 * Close edit window associated with the given file if it's open for editing.
     * @param file the file
     * @param save if true or if the user so instructs, it will save the editor before closing.
	 */
	
	void closeEditor(IFile file, final boolean save) {
		// Unlike the project variant, this matches any editor, whatever its id, whose input file
		// equals the given file.
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage pages[] = windows[i].getPages();
			for (int x = 0; x < pages.length; x++) {
				IEditorReference[] editors = pages[x].getEditorReferences();
				for (int z = 0; z < editors.length; z++) {

					final IEditorReference editorRef = editors[z];
					IFile inputFile = null;
					try 
					{
						// If the input cannot be restored the error is logged and inputFile stays
						// null, so that editor never matches; the file argument itself must not be
						// null.
						inputFile = EditorInputUtil.getEditorInputFile(editorRef.getEditorInput());
					}					
					catch (PartInitException e) {
                        LogMgr.getUnhandledExceptionLogger().error("EclipseHostProjectMgr.closeEditor", e);
					}
					if ((file).equals(inputFile)) {

						final IWorkbench workbench = PlatformUI.getWorkbench();
						Display display = workbench.getDisplay();
						// The close is deferred to the display thread, where the active window and
						// page are checked for null because the workbench may have none by the
						// time the runnable runs.
						display.asyncExec(new Runnable() {
                            public void run() {
                                IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                                if (window != null) {
                                    IWorkbenchPage page = window.getActivePage();
                                    if (page != null) {
                                        page.closeEditors (new IEditorReference[]{editorRef}, save);
                                    }
                                }
                            }
                        });
					}
				}
			}
		}
	}
	
	public void resourceChanged(IResourceChangeEvent event) {
        // Only three event kinds are handled; any other event type falls through the switch
        // unchanged.
        switch (event.getType()) {
            case IResourceChangeEvent.POST_CHANGE:
                try {
                    // The visitor walks the whole delta tree; any failure is logged so no
                    // exception propagates back into workspace notification.
                    ResourceDeltaVisitor visitor= new ResourceDeltaVisitor();
                    event.getDelta().accept(visitor);
                }
                catch (Throwable e) {
                    LogMgr.getUnhandledExceptionLogger().error("resourceChanged failed", e);
                }
                break;
            case IResourceChangeEvent.PRE_DELETE:
                // Before a project is deleted its editors are closed first; the finally block
                // still fires the close event and lets the project model run preDelete even if
                // closing editors throws.
                if (event.getResource() instanceof IProject) {
                    IProject prj = null;
                    
                    try {
                        prj = (IProject) event.getResource();
                        closeEditors (prj);
                    } finally  {
                        File projectFolder = prj.getLocation().toFile();
                        WebProject project = ProjectManager.getProjectManager().getProject(projectFolder);
                        // Listeners get the close event before the project model's preDelete runs.
                        fireProjectCloseEvent (prj.getName(), projectFolder, true);
                        if (project != null)  // the project may no longer be known to the project manager
                            project.preDelete();

                    }
                }
                break;
            case IResourceChangeEvent.PRE_CLOSE:
                // Before a project closes its editors are closed; the finally block fires the
                // close event only when the project and its location are still known, and
                // otherwise logs the reason.
                if (event.getResource() instanceof IProject) {
                    IProject prj = null;
                    
                    try {
                        prj = (IProject) event.getResource();
                        closeEditors (prj);
                    } finally {
                        if (prj != null) {
                            // the project location may already be gone, so only notify when it is known
                            IPath projectLocation = prj.getLocation();
                            if (projectLocation != null) {
                                fireProjectCloseEvent (prj.getName(), projectLocation.toFile(), true);
                            } else {
                                LogMgr.getUnhandledExceptionLogger().error("project location is null, cannot fire close event");
                            }
                        } else {
                            LogMgr.getUnhandledExceptionLogger().error("project not specified in PRE_CLOSE resource event");
                        }
                    }
                }
                break;
        }
	}
	
	/**
	 * Visits each node of a workspace delta; returning true descends into children, false skips
	 * the subtree.
	 */
	class ResourceDeltaVisitor implements IResourceDeltaVisitor {

	    public boolean visit(final IResourceDelta delta) throws CoreException {
	        int eventFlag = delta.getFlags();
	        IResource resource = delta.getResource();
	        if (resource instanceof IProject || resource instanceof IFile || resource instanceof IFolder) {
	            IProject project = resource.getProject();
	            // A project without a location is treated as closed, and returning false skips
	            // everything beneath it.
	            if (project.getLocation() == null) {
                    // the project might already be closed
	                return false;
	            }
	            
	            switch (delta.getKind()) {
	                case IResourceDelta.CHANGED:
	                    // A CHANGED project with the OPEN flag has toggled its open state; only
	                    // the opening direction is reported here, since closing is reported
	                    // through PRE_CLOSE.
	                    if (resource instanceof IProject && (eventFlag & IResourceDelta.OPEN) != 0) {
	                        IProject prj = (IProject)resource;
	                        if (prj.isOpen()) {
	                            fireProjectOpenEvent(prj.getName(), prj.getLocation().toFile(), true);
	                        }
	                    }
	                    break;
	                case IResourceDelta.ADDED:
	                    // A newly added project is announced only if it is already accessible,
	                    // that is, created open.
	                    if (resource instanceof IProject && resource.isAccessible()) {
	                        fireProjectOpenEvent(((IProject)resource).getName(), ((IProject)resource).getLocation().toFile(), true);
	                    }
	                    break;
	                case IResourceDelta.REMOVED:
	                    // close the editors of deleted files.
	                    if (resource.getLocation() != null && (resource instanceof IFile || resource instanceof IFolder)) {
	                        if (resource instanceof IFile)
	                            closeEditor ((IFile)resource, false);
	                    }
	                    break;
	            }
	            
	            if (resource instanceof IProject) {
	                // For project nodes where Util's builder check returns false, a second visitor
	                // processes the project's delta with a total taken from Util.countDelta, and
	                // with a null monitor so no progress is shown.
	                if (!Util.hasNitroXBuilderEnabled((IProject)resource)) {
	                    IProgressMonitor monitor = new NullProgressMonitor();
	                    EclipseDeltaVisitor dv = new EclipseDeltaVisitor (monitor, Util.countDelta(delta));
	                    ITaskProgress progress = new EclipseProgress (monitor); 
	                    startBuilderEvent (progress);
	                    try {
	                        // endBuilderEvent is in finally so it always pairs with
	                        // startBuilderEvent even when the inner visitor throws.
	                        delta.accept (dv);
	                    }
	                    finally {
	                        endBuilderEvent (progress);
	                    }
	                }
	            }
	        }
	        // Returning true makes this visitor continue into the project's children as well,
	        // after the inner visitor has walked the same delta.
	        return true;
	    }
	}
	    
	/**
	 * Returns all types for the given project folder
	 * @param projectRootPath
	 */
	public List getAllTypes (File projectRootPath) {
	    List<LocatedType> list = new ArrayList<LocatedType>();
	    IJavaProject jPrj = Util.getJavaProjectFromProjectFolder(projectRootPath);
	    // No Java project gives an empty list, not null.
	    if (jPrj == null) {
	        return list;
	    }
	    
	    try {
	        IPackageFragmentRoot entries[] = jPrj.getAllPackageFragmentRoots();
	        for (int i = 0; i < entries.length; i++) {
	            try {
	                IPackageFragmentRoot entry = entries[i];
	                // Roots outside the workspace, such as external archives, are skipped; a
	                // failing root is logged and the loop moves on to the next.
	                if (!entry.isExternal()) {
	                    addToList (entry, list);
	                }
	            }
	            catch (Throwable t) {
	                LogMgr.getUnhandledExceptionLogger().error("getAllTypes loop failed:", t);
	            }
	        }
	    }
	    catch(Throwable e) {
	        LogMgr.getUnhandledExceptionLogger().error("getAllTypes failed:", e);
	    }
	        
	    return list;
	}
	
	/* create a list of all the class names for the given object. */
	private void addToList (IPackageFragmentRoot entry, List<LocatedType> list) throws JavaModelException {
		// The root's children are package fragments, which addTypes walks recursively.
		addTypes (list, entry.getChildren());
	}

	/**
	 * Recursive walk: compilation units and class files yield types, and any other parent element
	 * is descended into; a failing element is logged and its siblings are still processed.
	 */
	private void addTypes (List<LocatedType> list, IJavaElement[] elems) {
	    for (int i = 0; i < elems.length; i++) {
	        try {
	            IJavaElement elem = elems[i];
	            if (elem instanceof ICompilationUnit) {
	                ICompilationUnit cp = (ICompilationUnit) elem;
	                // Working copies are skipped, and source types are listed only when their
	                // computed .class file already exists, so uncompiled sources add nothing.
	                if (!cp.isWorkingCopy()) {
	                    IType types[] = cp.getAllTypes ();
	                    // Every type of the unit, nested ones included, gets the unit's single
	                    // class file: A and A.Inner both map to .../com/a/A.class.
	                    File file = getClassFileLocationFromSource (cp, cp.getJavaProject());
	                    if (file != null && file.exists()) {
	                        for (int j = 0; j < types.length; j++) {
	                            String typeName = types[j].getFullyQualifiedName();
	                            list.add(new LocatedType(typeName,file));
	                        }
	                    }
	                }
	            }
	            else if (elem instanceof IClassFile) {
	                IClassFile cf = (IClassFile) elem;
	                // Binary types are added without checking that the returned file exists.
	                File file = getClassFileLocation (cf);
	                String typeName = cf.getType().getFullyQualifiedName();
	                list.add (new LocatedType(typeName, file));
	            }
	            else if (elem instanceof IParent) {
	                addTypes (list, ((IParent)elem).getChildren());
	            }
	        }
	        catch (Throwable t) {
	            LogMgr.getUnhandledExceptionLogger().error("addTypes ", t);
	        }
	    }
	}
	
	public File getTypeLocation(File projectFolder, String typeName) {
	    IJavaProject jPrj = Util.getJavaProjectFromProjectFolder(projectFolder);
	    if (jPrj == null) {
	        return null;
	    }

	    try {
			  // findType expects dotted nested names, so com.a.Outer$Inner becomes
			  // com.a.Outer.Inner before the lookup.
			  typeName = typeName.replace('$', '.');

	        IType type = jPrj.findType(typeName); 
	        if (type == null)
	        	return null;
	        // Source types resolve to the output .class of their compilation unit, and binary
	        // types to their class file location; a type found in neither form gives null.
	        if (type.getCompilationUnit() != null) {
	        	return getClassFileLocationFromSource(type.getCompilationUnit(), type.getJavaProject());
	        } else {
	        	if (type.getClassFile() == null)
	        		return null;
	        	return getClassFileLocation(type.getClassFile());
	        }
	       } catch (JavaModelException e) {
            LogMgr.getUnhandledExceptionLogger().error("getTypeLocation", e);
         return null;
	    }
	}
	
	public File getClassFileLocationFromSource (ICompilationUnit src, IJavaProject jp) throws JavaModelException {
		// The source's package fragment root supplies the classpath entry, whose own output
		// location overrides the project default when it is set.
		IPackageFragmentRoot root = (IPackageFragmentRoot) src.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
		IPath outputLoc = root.getRawClasspathEntry().getOutputLocation();
		if (outputLoc == null)
			outputLoc = jp.getOutputLocation();
		assert (outputLoc != null);
		if (outputLoc != null)
		{
			IPath javaPath = src.getPath();
			IPath rootPath = root.getPath();
			assert rootPath.isPrefixOf(javaPath);
			// Example: source /Prj/src/com/a/A.java under root /Prj/src loses two segments and its
			// extension, giving com/a/A, which is appended to output /Prj/bin and becomes
			// /Prj/bin/com/a/A.class.
			javaPath = javaPath.removeFirstSegments(rootPath.segmentCount());
			javaPath = javaPath.removeFileExtension();
			IPath classPath = outputLoc.append(javaPath);
			classPath = classPath.addFileExtension("class");
			// Dropping the first segment removes the project name, so bin/com/a/A.class is rebased
			// onto the project's location on disk; this assumes the output folder lies inside jp's
			// own project.
			classPath = classPath.removeFirstSegments(1);
			classPath = classPath.makeRelative();
			classPath = jp.getProject().getLocation().append(classPath);
			return classPath.toFile();
		}
		return null;
	}
	public File getClassFileLocation (IClassFile cf) {
		IResource res = cf.getResource();
		// A class file with no workspace resource, such as one inside an external archive, is
		// returned as its element path converted directly to a file.
		if (res == null && cf.getPath() != null) {
			return cf.getPath().toFile();
		}
		assert (res != null);
		IPath cPath = cf.getPath();
		// Example: /Lib/bin/com/a/B.class drops its project segment to bin/com/a/B.class and is
		// rebased onto the owning project's location on disk.
		cPath = cPath.removeFirstSegments(1);
		cPath = cPath.makeRelative();
		cPath = res.getProject().getLocation().append(cPath);
		File file = cPath.toFile();
		return file;
	}
	
    /**
     * Returns a list of URLs
     */
    public List getProjectClassPathUrls (File projectFodler, boolean filterOutExternals) {
        // Collects one URL per package fragment root, with the path chosen by the kind of root;
        // roots whose path stays null are left out.
        ArrayList result = new ArrayList();
        
        IJavaProject jPrj = Util.getJavaProjectFromProjectFolder(projectFodler);
        if (jPrj != null) {
            try {
                IPackageFragmentRoot entries[] = jPrj.getAllPackageFragmentRoots();
                for (int i = 0; i < entries.length; i++) {
                    IPackageFragmentRoot entry = entries[i];
                    IPath path = null;
                    
                    // External roots are included only when filterOutExternals is false; internal
                    // archives use the raw location of their resource.
                    if (entry.isExternal()) {
                        if (!filterOutExternals) {
                            path = entry.getPath();
                        }
                    } 
                    else if (entry.isArchive()){
                        path = entry.getResource().getRawLocation();
                    } 
                    else {
                        IResource resource = entry.getCorrespondingResource();
                        // A source folder contributes its output folder instead of its sources:
                        // the resolved entry's output if set, else the owning project's default
                        // output, then made a full path.
                        if (entry.getKind() == IPackageFragmentRoot.K_SOURCE) {
                            IClasspathEntry cpEntry = JavaCore.getResolvedClasspathEntry(entry.getRawClasspathEntry());
                            path = cpEntry.getOutputLocation();
                            if (path == null) {
                                // The owning project is taken from the resource, because a root of
                                // a required project has that project's output, not jPrj's.
                                IJavaProject jp = Util.getJavaProject(resource.getProject());
                                path = jp.getOutputLocation();
                            }
                            path = EclipseProjectUtil.getFullPath (path);
                        } else
                            path = resource.getLocation();
                    }
                    
                    if (path != null) {
                        try {
                            // A bad URL drops only that entry; a model exception ends the whole
                            // loop, keeping the URLs gathered so far.
                            result.add (path.toFile().toURL());
                        } catch (MalformedURLException e1) {
                            LogMgr.getUnhandledExceptionLogger().error("toURL failed:", e1);
                        }
                    }
                }
            }
            catch(JavaModelException e) {
                LogMgr.getUnhandledExceptionLogger().error("getAllTypes failed:", e);
            }
            
        }

        return result;
    }

	
    public boolean isSrcPackage (File projectFolder, File file) {
        IJavaProject jpr = Util.getJavaProjectFromProjectFolder(projectFolder);
        if (jpr != null && jpr.getProject().isAccessible()) {
            // The file must resolve inside the project itself; a file outside it is never a source
            // package here.
            IResource res = Util.UrlToResource(jpr.getProject(), FileUtil.getFileUrl(file));
            if (res == null) {
                return false;
            }
            IPackageFragment fragment = null;
            try {
                // A model exception leaves fragment null, so failure reads as not a package.
                fragment = jpr.findPackageFragment(res.getFullPath());
            } catch (JavaModelException e) {
            }
            return fragment != null;
        }
        
        return false;
    }
    
    /**
     * Returns a list of all source code container folders in the specified project folder. 
     * (The content of a source code container folder are folders that represent Java packages.)
     */
    public File[] getSrcContainerFolders (File projectFolder) {
        ArrayList list = new ArrayList();
        IJavaProject jpr = Util.getJavaProjectFromProjectFolder(projectFolder);
        // Returns an empty array, not null, when the folder maps to no accessible Java project.
        if (jpr != null && jpr.getProject().isAccessible()) {
            try {
                IPackageFragmentRoot[] roots = jpr.getAllPackageFragmentRoots();
                for (int i = 0; i < roots.length; i++) {
                    IPackageFragmentRoot root = roots[i];
                    if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
                        // Source roots contributed by required projects are excluded; only this
                        // project's own source folders are listed.
                        if (root.getResource().getProject().equals(jpr.getProject())) {
                          list.add(root.getResource().getLocation().toFile()); 
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure is logged and the folders gathered so far are returned.
                LogMgr.getUnhandledExceptionLogger().error(e);
            }
        }
        return (File[])list.toArray(new File[list.size()]);
    }
    
    /**
     * Returns a list of all source packages in the specified folder.
     * @param srcContainer The folder for which to return all source packages. It should be a source container folder
     * or the subfolder of a source container folder.
     */
    public File[] getSrcFolders (File projectFolder, File srcContainer) {
        ArrayList list = new ArrayList();
        IJavaProject jpr = Util.getJavaProjectFromProjectFolder(projectFolder);
        if (jpr != null && jpr.getProject().isAccessible()) {
            try {
                // A container that resolves to no resource gives null, while every other failure
                // path gives an array.
                IResource res = Util.UrlToResource(jpr.getProject(), FileUtil.getFileUrl(srcContainer));
                if (res == null) {
                    return null;
                }
                IPackageFragmentRoot root = jpr.findPackageFragmentRoot(res.getFullPath());
                if (root != null) {
                    IJavaElement[] elems = root.getChildren();
                    IResource[] files = null;
                    if (res instanceof IContainer) {
                        files = ((IContainer)res).members();
                    }
                    if (elems != null) {
                        for (int i = 0; i < elems.length; i++) {
                            IJavaElement elem = elems[i];
                            // The fragment whose resource is the root folder itself, the default
                            // package, is left out.
                            if (elem instanceof IPackageFragment && !elem.getResource().equals(res))
                                list.add(((IPackageFragment)elem).getResource().getLocation().toFile());
                        }
                    }

                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            File file = files[i].getLocation().toFile(); 
                            // also add member folders not reported as package fragments
                            if (file.isDirectory() && !list.contains(file)) {
                                list.add(file);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error(e);
            }
        }
        return (File[])list.toArray(new File[list.size()]);
    }
    
    public boolean isAppXRayEnabled(File projectFolder) {
        // Delegates to Util's builder check for the project holding the folder; false when the
        // folder maps to no project.
        IProject prj = Util.UrlToProject(FileUtil.getFileUrl(projectFolder));
        if (prj != null) {
            return Util.hasNitroXBuilderEnabled(prj);
        }
        return false;
    }
    
    public void closeAllEditors (final boolean save) {
        final IWorkbenchWindow w = Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
        // Called from a thread with no active workbench window, this returns at once without
        // closing anything.
        if (w == null)
            return;
        
        // The window is captured on the calling thread. The close is deferred to the SWT display
        // thread, where the active page is checked again.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (w != null && w.getActivePage() != null)
                    w.getActivePage().closeAllEditors(save);
            }
        });
    }
    
    /**
     * @see HostProjectMgr#startup
     */
    protected void startup() {
        // Adds nothing to the base startup.
        super.startup();
    }

    public static Image makeColorTransparent(Image im, final Color color) {
        // Colors are compared ignoring alpha by forcing the alpha byte to FF on both sides: with
        // black the marker is 0xFF000000, so 0x80000000 matches and becomes 0x00000000, while
        // 0xFF010101 is kept.
        ImageFilter filter = new RGBImageFilter() {
            public int markerRGB = color.getRGB() | 0xFF000000;
            
            public final int filterRGB(int x, int y, int rgb) {
                if ((rgb | 0xFF000000) == markerRGB) {
                    // Mark the alpha bits as zero - transparent
                    return 0x00FFFFFF & rgb;
                } else {
                    // nothing to do
                    return rgb;
                }
            }
        };

        ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
        // The filtered image is produced lazily by the AWT toolkit from the original image's
        // source.
        return Toolkit.getDefaultToolkit().createImage(ip);
    }
    
    public Image getFileImage(URL url) {
        // The SWT icon gets a black background, is converted to AWT, and then black is made
        // transparent; null when there is no icon or the conversion fails.
        org.eclipse.swt.graphics.Image img = getFileImageIcon(url);
        if (img != null) {
            img.setBackground(new org.eclipse.swt.graphics.Color(null, 0,0,0));
            Image result = SwtUtils.convertToAWT(img.getImageData());
            if (result != null) {
                result = makeColorTransparent(result, Color.black);
                return result;
            }
        }
        return null;
    }    
    
    public void modifyProject(final Runnable runnable) {
        try {
            // Running the runnable inside a workspace modify operation batches its resource
            // changes into one operation; run is given a null monitor.
            new WorkspaceModifyOperation() {
                protected void execute (IProgressMonitor monitor) {
                    runnable.run();
                }
            }.run(null);
            
        } catch (Exception ex) {
        	// Any exception from the operation is logged and not rethrown to the caller.
        	LogMgr.getUnhandledExceptionLogger().error("EclipseHostProjectMgr.modifyProject", ex);
        }
    }

    
	/**
	 * Static cache shared by all instances, mapping an image descriptor to the undecorated SWT
	 * image created from it; only getFileImageIcon reads or writes it.
	 */
	private static HashMap sDescriptorImageMap = new HashMap(32);
	
	/*
	 * Returns the workbench image of the resource at the given URL, decorated by the
	 * workbench label decorator. Undecorated images are cached per descriptor.
	 */
	public static org.eclipse.swt.graphics.Image getFileImageIcon (URL fullPathUrl) {
		// The lookup goes from URL to resource, to workbench adapter, to image descriptor, and
		// each step that yields null makes the method return null.
		IResource resource = Util.UrlToResource(null, fullPathUrl);
        if (resource == null)
        	return null;

        IWorkbenchAdapter wbAdapter = (IWorkbenchAdapter)
            resource.getAdapter(IWorkbenchAdapter.class);
        if (wbAdapter == null) {
            return null;
        }
        
        ImageDescriptor descriptor = wbAdapter.getImageDescriptor(resource);
        if (descriptor == null) {
            return null;
        }

        org.eclipse.swt.graphics.Image image = (org.eclipse.swt.graphics.Image) sDescriptorImageMap.get(descriptor);
        if (image == null){
            // The undecorated image is created once per descriptor and reused afterwards;
            // decoration is applied on every call and is not stored in the cache.
            image = descriptor.createImage();
            sDescriptorImageMap.put(descriptor, image);
        }
     
        if (image != null){
			// See if there is an overlay
			ILabelDecorator dec = org.eclipse.ui.PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator();
			if (dec != null) {
	        	image = dec.decorateImage(image, resource);
		   	}
        }
        
        return image;
	}

	/**
	 * Returns the eclipse version.
	 * @return the eclipse version
	 */
	public static PluginVersionIdentifier getEclipseVersion() {
	    // The version reported is that of the workspace resources bundle, converted to the older
	    // plugin version identifier type.
	    return new PluginVersionIdentifier(ResourcesPlugin.getPlugin().getBundle().getVersion().toString());
	}
}
