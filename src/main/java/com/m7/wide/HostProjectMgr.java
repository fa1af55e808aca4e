package com.m7.wide;

import com.m7.wide.project.ProjectManager;

import java.awt.Image;
import java.io.File;
import java.net.URL;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * This is the interface with which the services working on projects are accessed.
 * Users of project information must have access to this interface to
 * get basic projects and files information like name, path etc...
 */
public abstract class HostProjectMgr {    
    /**
     * This will install the ProjectMgr 
     * and initialize must information for using it.
     */
    public abstract void install();
    
    /**
     * This will start up the project system.
     */
    protected void startup() {
        // Startup is passed straight to the shared ProjectManager instance.
        startupProjectSystem();
    }
    
    /**
     * This will put the project manager in background mode.
     */
    protected void startBackgroundProcessing() {
        // Background mode belongs to the shared ProjectManager, so it applies to every user of
        // that instance.
        ProjectManager.getProjectManager().startBackgroundProcessing();
    }
    
    /**
     * This will put the project manager back in normal mode.
     */
    protected void stopBackgroundProcessing() {
        ProjectManager.getProjectManager().stopBackgroundProcessing();
    }
    
    /**
     * This will automatically clean up all open project
     */
    public void cleanUp() {
        // Each open project gets a close event before the project manager is cleaned up, so
        // listeners see the closes first.
        shutDownProjectSystem();
    }
    
    /** 
     * Notify all EnvFileListeners that a file has been added.
     * 
     * @param projectFolder the location of the affected project
     * @param projectName the location affected project's name
     * @param fileAdded The path to the added file, directory or project.
     */
    public void fireFileAdded(
            File projectFolder, 
            String projectName, 
            File fileAdded, 
            ITaskProgress progress
            ) {        
        // The filter runs before any listener is looked up, so files that are filtered out produce
        // no add event at all.
        if (isFileFilteredForEvents(fileAdded, projectFolder)) return;
        
        // Forward the event to registered listeners.
        EventListener[] listeners = mListenerList.getListeners(EnvFileListener.class);
        // getListeners returns a fresh array, so listeners added or removed during this loop do
        // not change this pass.
        if (listeners == null)
            return;
        // Each listener has its own try block, so one failing listener does not stop the others.
        // Throwable also catches Errors, which are logged and not rethrown.
        for (int i = 0; i < listeners.length; i++) {
            EnvFileListener l = (EnvFileListener)listeners[i];
            try {
                // Every listener gets its own FileEvent. The code 0 is the one this class sends
                // with add events; remove sends 1 and modify sends 2.
                l.fileAdded(new FileEvent(
                        projectFolder, 
                        projectName, 
                        fileAdded, 
                        0, 
                        progress)
                        );
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error("fireFileAdded throws:", e);
            }
        }
    }
    
    /** 
     * Notify all EnvFileListeners that a file or folder is being deleted.
     * 
     * @param projectFolder the location of the affected project
     * @param projectName the location affected project's 
     * @param fileRemoved The removed file/folder path that is being deleted 
     * in the Workspace.
     */
    public void fireFileRemoved(
            File projectFolder, 
            String projectName, 
            File fileRemoved, 
            ITaskProgress progress
            ) {
        // The removed file's name is checked before the listeners are notified, the same as for
        // add events.
        if (isFileFilteredForEvents(fileRemoved, projectFolder)) return;
        
        // Forward the event to registered listeners.
        EventListener[] listeners = mListenerList.getListeners(EnvFileListener.class);
        if (listeners == null)
            return;
        for (int i = 0; i < listeners.length; i++) {
            EnvFileListener l = (EnvFileListener)listeners[i];
            try {
                // The code 1 goes with remove events.
                l.fileRemoved(new FileEvent(
                        projectFolder, 
                        projectName, 
                        fileRemoved, 
                        1, 
                        progress)
                        );
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error("fireFileRemoved throws:", e);
            }
        }
    }
    
    /** 
     * Notify all EnvFileListeners that a file or folder has been moved.
     * 
     * @param projectFolder the location of the affected project
     * @param projectName the location affected project's name
     * @param oldLoaction The old fully qualified path of the file from 
     * where it has moved from.
     * @param newLocation The new fully qualified path of the file from 
     * where it has moved to.
     */
    public void fireFileMoved(
            File projectFolder, 
            String projectName, 
            File oldLoaction, File newLocation, 
            ITaskProgress progress
            ) {
        // Only the new location is filtered. A move to a filtered name is silent, while a move
        // away from one is still reported.
        if (isFileFilteredForEvents(newLocation, projectFolder)) return;
        
        // Forward the event to registered listeners.
        EventListener[] listeners = mListenerList.getListeners(EnvFileListener.class);
        if (listeners == null)
            return;
        for (int i = 0; i < listeners.length; i++) {
            EnvFileListener l = (EnvFileListener)listeners[i];
            try {
                // This constructor carries both locations and takes no kind code, unlike the add,
                // remove and modify events.
                FileEvent ev = 
                    new FileEvent(
                        projectFolder, 
                        projectName, 
                        oldLoaction, 
                        newLocation,
                        progress
                        );
                l.fileMoved(ev);
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error(
                    "fireFileMoved throws:", 
                    e);
            }
        }
    }
    
    /**
     * Notify all EnvFileListeners that a file has been modified.
     * 
     * @param projectFolder the location of the affected project
     * @param projectName the location affected project's name
     * @param fileModified The fully qualified path of the, directory or 
     * project definition that has been modified.
     */
    public void fireFileModified(
            File projectFolder, 
            String projectName, 
            File fileModified, 
            ITaskProgress progress
            ) {
        if (isFileFilteredForEvents(fileModified, projectFolder)) return;
        
        // Forward the event to registered listeners.
        EventListener[] listeners = mListenerList.getListeners(EnvFileListener.class);
        if (listeners == null) return;
        for (int i = 0; i < listeners.length; i++) {
            EnvFileListener l = (EnvFileListener)listeners[i];
            try {
                // The code 2 goes with modify events. Listeners receive it through fileChanged.
                l.fileChanged(new FileEvent(
                        projectFolder, 
                        projectName, 
                        fileModified, 
                        2, 
                        progress)
                        );
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error("fireFileModified throws:", e);
            }
        }
    }

    /**
     * projectFolder is ignored here, so only the file name decides. For example,
     * "workshop_page_cu_index.java" is filtered and "index.java" is not. A null file throws
     * NullPointerException before any listener runs. Subclasses may override this to filter
     * differently.
     */
    protected boolean isFileFilteredForEvents(File file, File projectFolder) {
        return file.getName().startsWith(COMPILED_PAGE_TYPE_PREFIX);
    }
    
    /** Notify listeners that a project has been opened.
     * @param name The name of the project.
     * @param projectFolder The location of the project.
     * @param userOpen true if this result of an explicit user action
     */
    public void fireProjectOpenEvent(String name, File projectFolder, boolean userOpen) {        
        // Update the project manager.
        ProjectManager.getProjectManager().projectOpened(new ProjectEvent(projectFolder, name, ProjectEvent.PROJECT_OPENED, userOpen));
        
        // Forward the events to other interested listeners.
        EventListener[] listeners = mListenerList.getListeners(EnvProjectListener.class);
        // Order matters here: on open the project manager is told before the listeners, while on
        // close it is told after them. Open events carry the code 1 and close events carry 0.
        if (listeners == null) return;
        for (int i = 0; i < listeners.length; i++) {
            EnvProjectListener l = (EnvProjectListener)listeners[i];
            try {
            l.projectOpened(new ProjectEvent(
                    projectFolder, 
                    name, 
                    ProjectEvent.PROJECT_OPENED, 
                    userOpen)
                    );
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error("fireProjectOpenEvent throws:", e);
            }
        }
    }
    
    /** Notify listeners that a project has been closed.
     * @param name The name of the project.
     * @param projectFolder The location of the project.
     * @param userClose true if this result of an explicit user action
     */
    public void fireProjectCloseEvent(String name, File projectFolder, boolean userClose) {
        // Listeners hear about the close while the project manager still has the project open. The
        // manager is updated only after every listener has run.
        EventListener[] listeners = mListenerList.getListeners(EnvProjectListener.class);
        if (listeners == null) return;
        for (int i = 0; i < listeners.length; i++) {
            EnvProjectListener l = (EnvProjectListener)listeners[i];
            try {
                l.projectClosed(
                        new ProjectEvent(
                                projectFolder, 
                                name, 
                                ProjectEvent.PROJECT_CLOSED, 
                                userClose)
                          );
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error(
                    "fireProjectCloseEvent throws:", 
                    e
                );
            }
        }
        
        // Update the project manager. 
        ProjectManager.getProjectManager().projectClosed(new ProjectEvent(projectFolder, name, ProjectEvent.PROJECT_CLOSED, userClose));        
    }
    
    /**
     * Notify all EnvTypeListeners that a type has been added.
     */
    public void fireTypeAddedEvent(String typeName, File fsContainer, ITaskProgress progress) {
        // Type events skip isFileFilteredForEvents, so no type names are filtered.
        EventListener[] listeners = mListenerList.getListeners(EnvTypeListener.class);
        if (listeners == null)
            return;
        for (int i = 0; i < listeners.length; i++) {
            EnvTypeListener l = (EnvTypeListener)listeners[i];
            try {
                l.typeAdded(typeName, fsContainer, progress);
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error("fireTypeAddedEvent throws:", e);
            }
        }
    }
    
    /**
     * Notify all EnvTypeListeners that a type has been removed.
     */
    public void fireTypeRemovedEvent(String typeName, File fsContainer, ITaskProgress progress) {
        EventListener[] listeners = mListenerList.getListeners(EnvTypeListener.class);
        if (listeners == null)
            return;
        for (int i = 0; i < listeners.length; i++) {
            EnvTypeListener l = (EnvTypeListener)listeners[i];
            try {
                l.typeRemoved(typeName, fsContainer, progress);
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error("fireTypeRemovedEvent throws:", e);
            }
        }
    }
    
    /**
     * Notify all EnvTypeListeners that a type has been modified.
     */
    public void fireTypeModifiedEvent(String typeName, File fsContainer, ITaskProgress progress) {
        EventListener[] listeners = mListenerList.getListeners(EnvTypeListener.class);
        if (listeners == null)
            return;
        for (int i = 0; i < listeners.length; i++) {
            EnvTypeListener l = (EnvTypeListener)listeners[i];
            try {
                l.typeModified(typeName, fsContainer, progress);
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error("fireTypeModifiedEvent throws:", e);
            }
        }
    }
    
    /**
     * Builder start is another name for a batch start.
     */
    public void startBuilderEvent(ITaskProgress monitor) {
        fireBatchStartEvent(monitor);
    }

    /**
     * Builder end is another name for a batch end, so the project manager is still notified last.
     */
    public void endBuilderEvent(ITaskProgress monitor) {
        fireBacthEndEvent(monitor);
    }
    
    /**
     * All batch listeners, including the project manager if it is registered, are told in
     * registration order.
     */
    public void fireBatchStartEvent(ITaskProgress monitor) {
        EventListener[] listeners = mListenerList.getListeners(BatchModificationsListener.class);
        if (listeners != null) {
            for (int i = 0; i < listeners.length; i++) {
                BatchModificationsListener l = (BatchModificationsListener)listeners[i];
                try {
                    l.startBatchModifications(monitor);
                } catch (Throwable e) {
                    LogMgr.getUnhandledExceptionLogger().error("fireBatchStartEvent throws:", e);
                }
            }
        }
    }
    
    /**
     * Notifies all batch listeners of the end of a batch; the project manager
     * is notified last.
     */
    public void fireBacthEndEvent(ITaskProgress monitor) {
        // This flag is only set when the project manager is itself a registered listener. If it is
        // not registered, it gets no end call.
        boolean ignoredPrjMgr = false;
        EventListener[] listeners = mListenerList.getListeners(BatchModificationsListener.class);
        if (listeners != null) {
            for (int i = 0; i < listeners.length; i++) {
                BatchModificationsListener l = (BatchModificationsListener)listeners[i];
                try {
                    // This is an identity comparison, so only the exact shared instance is held
                    // back.
                    if (l == ProjectManager.getProjectManager()) {
                        ignoredPrjMgr = true;
                    } else {
                        l.endBacthModifications(monitor);
                    }
                } catch (Throwable e) {
                    LogMgr.getUnhandledExceptionLogger().error("fireBacthEndEvent throws:", e);
                }
            }
        }
        if (ignoredPrjMgr) {
            try {
                // The project manager's end call has its own try block, so its failure is logged
                // just like a listener's.
                ProjectManager.getProjectManager().endBacthModifications(monitor);
            } catch (Throwable e) {
                LogMgr.getUnhandledExceptionLogger().error("fireBacthEndEvent throws:", e);
            }
        }
    }
    
    /** 
     * This will return all open projects in the workshop
     * where all open projects are all projects currently open in the Workshop.
     * @return A list of all the open projects in the Front-end.
     * Each entry in the list will be a File instance providing the
     * location of the Project.
     */
    public abstract List getOpenProjectsLocation();
    
    /**
     *  @param projectFolder This is the Project that this query must use
     *  @return Returns the project's name
     */
    public abstract String getProjectName(File projectFolder);
    
    /**
     *  @param projectName This is the Name of the project that we want its folder
     *  @return Returns the project's location as file instance
     */
    public abstract File getProjectFolder(String projectName);
    
    /**
     *  @param projectFile This is the Project File that we want to get project folder
     *  @return Returns the folder location of the project we want to get
     */
    public abstract File getProjectFolder(File projectFile);
    
    /**
     * @param projectFolder This is the Project that this query must use
     * @return The project's context root
     */
    public abstract String getContextRoot(File projectFolder);

    /**
     * @param projectFolder - This is the Project that this query must use
     * @return A list of all the managed types in the project.
     * Each entry in the list will be a LocatedType instance providing
     * the name and the fsLocation of the type.
     */
    public abstract List<LocatedType> getAllTypes(File projectFolder);

    /**
     * @return This will return the image associated with the specified fsFile.
     */
    public abstract Image getFileImage(URL fsFile);
    
    /**
     * @param modify The modification to run on the project
     */
    public abstract void modifyProject(Runnable modify);
    
    /**
     * @param listener    The listener being notified when a project is
     *                    opened or closed.
     */
    public void addProjectListener(EnvProjectListener listener) {
        // EventListenerList does not check for duplicates. A listener added twice gets every event
        // twice, and a null listener is ignored.
        mListenerList.add(EnvProjectListener.class, listener);
    }
        
    /**
     * @param listener   The listener being removed that will no longer 
     *                   be notified of project open or close events.
     */
    public void removeProjectListener(EnvProjectListener listener) {
        // This removes a single registration. A listener added twice stays registered once.
        mListenerList.remove(EnvProjectListener.class, listener);
    }
    
    /**
     * @param listener    The listener being notified when any File add, or 
     * 		              file remove, or modify events occur.
     */
    public void addFileListener(EnvFileListener listener) {
        mListenerList.add(EnvFileListener.class, listener);
    }
        
    /**
     * @param listener   The listener being removed that will no longer 
     *                   be notified of any File add or File Remove events.
     */
    public void removeFileListener(EnvFileListener listener) {
        mListenerList.remove(EnvFileListener.class, listener);
    }
    
    /**
     * @param listener    The listener being notified when types are added,
     *                    removed or modified.
     */
    public void addEnvTypeListener(EnvTypeListener listener) {
        mListenerList.add(EnvTypeListener.class, listener);
    }
    
    /**
     * @param listener   The listener being removed that will no longer 
     *                   be notified of type events.
     */
    public void removeEnvTypeListener(EnvTypeListener listener) {
        mListenerList.remove(EnvTypeListener.class, listener);
    }
    
    /**
     * @param listener    The listener being notified at the start and end of
     *                    batch modifications.
     */
    public void addBatchModificationsListener(BatchModificationsListener listener) {
        mListenerList.add(BatchModificationsListener.class, listener);
    }
    
    /**
     * @param listener   The listener being removed that will no longer 
     *                   be notified at the start and end of batch modifications.
     */
    public void removeBatchModificationsListener(BatchModificationsListener listener) {
        mListenerList.remove(BatchModificationsListener.class, listener);
    }
    
    /**
     * This will return all the EnvFileListeners that are registered with the main system
     * @return all the EnvFileListeners that are registered with the main system
     */
    public EventListener[] getEnvFileListeners() {
        // A new array is returned on each call, so changing it does not affect registration.
        return mListenerList.getListeners(EnvFileListener.class);
    }
    
    /**
     * This will return all the EnvProjectListeners that are registered with the main system
     * @return all the EnvProjectListeners that are registered with the main system
     */
    public EventListener[] getEnvProjectListeners() {
        return mListenerList.getListeners(EnvProjectListener.class);
    }
    
    /**
     * This will return all the EnvTypeListeners that are registered with the main system
     * @return all the EnvTypeListeners that are registered with the main system
     */
    public EventListener[] getEnvTypeListeners() {
        return mListenerList.getListeners(EnvTypeListener.class);
    }
    
    /**
     * This will check if the specified typeName is included in the specifed project and if so
     * it will return true for this method. Otherwise it will return false.
     * @param projectFolder The project where this method must be called on.
     * @param typeName The typeName that has to be checked if it is in that project
     * @param fsContainer The container where the type should be located.
     */
    public abstract boolean isTypeInProject(File projectFolder, String typeName, File fsContainer);
    
    /**
     * This will check if the specified fully qualified type name is a valid java class
     * @param projectFolder This is the Project that this query must use
     * @param typeName the type that has to be checked
     * @param baseName The classPath entry name that only can check on
     * @return True if the specified type is a valid java class
     */
    public abstract boolean isValidType(File projectFolder, String typeName, String baseName);
    
    /**
     * @param projectFolder This is the Project that this query must use
     * @param includeReferenced true if to include referenced projects as well.
     * @return Will return a list of all the classes path that exist in 
     *         this project. Each entry in the list will be a URL.
     */
    public abstract List getProjectClassPathUrls(File projectFolder, boolean includeReferenced);
    
    /**
     * @param projectFolder This is the Project that this query must use
     * @param typeName the typeName that we will query on it
     * @return Will present the location of this type.
     */
    public abstract File getTypeLocation(File projectFolder, String typeName);
    
    /**
     * @param file The location to check
     * @param projectFolder This is the Project that this query must use.
     * @return Will chek if the specified location is on the output path of the project
     */
    public abstract boolean isFileOnOutputPath(File file, File projectFolder);    
    
    /**
     * This is only reached through startup(), so subclasses change startup behaviour by overriding
     * that method.
     */
    private void startupProjectSystem() {
        ProjectManager.getProjectManager().startup();
    }
    
    /**
     * This method is used to close all available open editors
     * @param save True to save dirty editors, false to only close them.
     */
    public abstract void closeAllEditors(boolean save);
    
    /**
     * Method for getting the available source roots for a project.
     * @param projectFolder The folder of the project from which we want to get the available source roots
     * @return The source roots for the project specified.
     */
    public abstract File []getSrcContainerFolders(File projectFolder);
    
    /**
     * This will return the available source folders
     * @param projectFolder The folder of the project from which we want to get the available source folders
     * @param srcFolder this is the fsLocation of the source root
     * @return This will return the available source folders
     */
    public abstract File []getSrcFolders(File projectFolder, File srcFolder); 
    
    public abstract boolean isSrcPackage(File srcFolder, File pkgFolder);

    /**
     * Does a full build of the specified project.
     * @param fsLocation
     */
    public abstract void fullBuild(File fsLocation);

    /**
     * Return whether AppXRay is enabled or not for this project.
     * @param fsAppLocation
     */
    public abstract boolean isAppXRayEnabled(File fsAppLocation);
    
    private void shutDownProjectSystem() {
        // Every entry must be a File, because each one is cast below.
        List openProjectList = getOpenProjectsLocation();
        // With no open projects this returns early, and ProjectManager.cleanUp is not called
        // either.
        if ((openProjectList == null) || (openProjectList.size() == 0)) {
            return;
        }
        Iterator iter = openProjectList.iterator();
        while (iter.hasNext()) {
            File pFile = (File)iter.next();
            // Shutdown closes pass userClose false because they do not come from a user action.
            fireProjectCloseEvent(getProjectName(pFile), pFile, false);
        }
        ProjectManager.getProjectManager().cleanUp();
    }

    /**
     * File names that start with this prefix never produce file events through
     * isFileFilteredForEvents.
     */
    public static final String COMPILED_PAGE_TYPE_PREFIX = "workshop_page_cu_";
    
    
    /** Event listeners. */
    protected EventListenerList mListenerList = new EventListenerList();
}
