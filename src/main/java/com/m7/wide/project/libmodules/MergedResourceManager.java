/*
 * Builds a merged view of an Eclipse project combined with its library modules.
 * getMergedResourceView picks the web-app or EAR builder from the project kind. Each builder reads
 * the project's library module references from LibraryModulesSvc and resolves them. It explodes
 * those of the matching module type to folders on disk, then wraps the project's content folder
 * and the exploded folders in a MergedContainer, with ProjectHelper supplying the content folder.
 * A module that fails is logged and skipped, so a partial view is still returned.
 */
package com.m7.wide.project.libmodules;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;
import com.bea.wlp.eclipse.common.project.libmodules.internal.MergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.internal.NullMergedResource;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.wtp.WtpProjectUtil;
import com.bea.workshop.wls.core.j2eelib.LibraryModule;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;
import com.bea.workshop.wls.core.j2eelib.LibraryModulesSvc;
import com.m7.wide.LogMgr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class MergedResourceManager {
    /**
     * Looks up localized log messages by key, such as noLibModulesForProject and
     * libModResolveErrorMesg, from resources tied to this class.
     */
    private static final ResourceLoader _resourceLoader = new ResourceLoader(MergedResourceManager.class);

    /**
     * Shared placeholder for a resource that does not exist; the one static instance serves every
     * caller.
     */
    public static final IMergedResource NOT_EXIST_INSTANCE = new NullMergedResource();


    /**
     * Returns null for a project that is neither a dynamic web project nor an EAR, and also when
     * building the view throws a RuntimeException or LinkageError, which is logged rather than
     * passed to the caller.
     */
    public static IMergedContainer getMergedResourceView(IProject project) {
        try {
            if (WtpProjectUtil.isDynamicWebProject(project)) {
                return getMergedWebAppView(project);
            }
            else if (WtpProjectUtil.isEarProject(project)) {
                return getMergedEARView(project);
            }
        } catch (RuntimeException ex) {
        	LogMgr.getUnhandledExceptionLogger().error(ex.getMessage(), ex);
        } catch (LinkageError ex) {
        	LogMgr.getUnhandledExceptionLogger().error(ex.getMessage(), ex);
        }
        return null;
    }


    public static IMergedContainer getMergedWebAppView(IProject webapp) {
        // An inaccessible project yields an empty view rooted at the project itself rather than
        // null.
        if (!webapp.isAccessible()) {
            return new MergedContainer(null, IMergedResource.Type.PROJECT, webapp, new LibraryModuleRef[0], new File[0]);
        }
        List<LibraryModuleRef> modules = null;
	    try {
            modules = LibraryModulesSvc.getClasspathReferences(webapp);
        } catch (CoreException ex) {
        	LogMgr.getUnhandledExceptionLogger().error(
                    _resourceLoader.resource("noLibModulesForProject", new Object[] {webapp.getName()}), ex);
        }
        // modules stays null when the references cannot be read; the lists then start empty and
        // the loop is skipped, so the view holds only the project content.
        List<File> fileList = new ArrayList<File>(modules != null ? modules.size() : 0);
        List<LibraryModuleRef> refList = new ArrayList<LibraryModuleRef>(fileList.size());

        if (modules != null) {
            for (LibraryModuleRef ref : modules) {

                LibraryModule mod = null;

	            try {
	            	LibraryModulesSvc.getRegistry();
	                mod = LibraryModulesSvc.resolve(ref);
	            } catch (CoreException ex) {
	                // The warning names the module with its implementation version, else its
	                // specification version, else the literal <unknown>.
	                Object ver = ref.getImplementationVersion();
	                if (ver == null) {
	                    ver = ref.getSpecificationVersion();
	                }
	                if (ver == null) {
	                    ver = "<unknown>";
	                }

	                LogMgr.getUnhandledExceptionLogger().warn(_resourceLoader.resource("libModResolveErrorMesg",
	                        new Object[] {ref.getName(), ver}), ex);
	                continue;
	            }
	            // Only WAR modules are merged into a web app; a module of any other type is
	            // dropped without a log entry.
	            if ((mod != null) && (mod.getType() == LibraryModule.Type.WAR)) {
	                try {
	                    fileList.add(mod.explode());
	                    // The reference is added only after explode succeeds, so files[i] and
	                    // libMods[i] always describe the same module; if explode throws, neither
	                    // list grows.
	                    refList.add(ref);;
	                } catch (IOException e) {
                        LogMgr.getUnhandledExceptionLogger().error(e.getMessage(), e);
	                }
	            }
	        }
        }
        final File[] files = fileList.toArray(new File[fileList.size()]);
        fileList.clear();
        fileList = null;
        final LibraryModuleRef[] libMods = refList.toArray(new LibraryModuleRef[refList.size()]);
        refList.clear();
        refList = null;
        // The content root comes from the web folder mapping or the component root folder; when
        // both give null, the project itself is used.
        IContainer webDir = ProjectHelper.getWebContentDir(webapp);
        if (webDir == null) {
            webDir = webapp;
        }
        return new MergedContainer(null, IMergedResource.Type.PROJECT, webDir, libMods, files);
    }


    /**
     * Follows the same steps as getMergedWebAppView, but reads the project's descriptor references
     * and keeps only EAR-type modules.
     */
    public static IMergedContainer getMergedEARView(IProject ear) {
        if (!ear.isAccessible()) {
            return new MergedContainer(null, IMergedResource.Type.PROJECT, ear, new LibraryModuleRef[0], new File[0]);
        }
        List<LibraryModuleRef> modules = null;
        try {
            modules = LibraryModulesSvc.getDescriptorReferences(ear);
        } catch (CoreException ex) {
        	LogMgr.getUnhandledExceptionLogger().error(
                    _resourceLoader.resource("noLibModulesForProject", new Object[] {ear.getName()}), ex);
        }
        List<File> fileList = new ArrayList<File>(modules != null ? modules.size() : 0);
        List<LibraryModuleRef> refList = new ArrayList<LibraryModuleRef>(fileList.size());
        
        if (modules != null) {
            for (LibraryModuleRef ref : modules) {
            	
                LibraryModule mod;
                // Any exception while resolving the module or reading its classpath entries, not
                // only CoreException, counts as unresolvable and skips the module with a warning.
                try {
                	LibraryModulesSvc.getRegistry();
                	mod = LibraryModulesSvc.resolve(ref);
                    mod.getClasspathEntries();
                } catch (Exception ex) {
                    Object ver = ref.getImplementationVersion();
                    if (ver == null) {
                        ver = ref.getSpecificationVersion();
                    }
                    if (ver == null) {
                        ver = "<unknown>";
                    }

                    LogMgr.getUnhandledExceptionLogger().warn(_resourceLoader.resource("libModResolveErrorMesg",
                            new Object[] {ref.getName(), ver}), ex);
                    continue;
                }

                if ((mod != null) && (mod.getType() == LibraryModule.Type.EAR)) {
                    try {
                        fileList.add(mod.explode());
                        refList.add(ref);
                    } catch (IOException e) {
                        LogMgr.getUnhandledExceptionLogger().error(e.getMessage(), e);
                    }
                }
            }
        }
        final File[] files = fileList.toArray(new File[fileList.size()]);
        fileList.clear();
        fileList = null;
        final LibraryModuleRef[] libMods = refList.toArray(new LibraryModuleRef[refList.size()]);
        refList.clear();
        refList = null;
        // The content root is the component root folder, falling back to the project itself.
        IContainer earDir = ProjectHelper.getRootContentDir(ear);
        if (earDir == null) {
            earDir = ear;
        }
        return new MergedContainer(null, IMergedResource.Type.PROJECT, earDir, libMods, files);
    }
}
