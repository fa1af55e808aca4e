/*
 * An event with no setters, carrying the project folder as the EventObject source, the project
 * name, the file, an optional move target and a progress monitor.
 */
package com.m7.wide;

import java.io.File;
import java.util.EventObject;

/**
 * A file added, removed, changed (kind 0, 1, 2; the listener method that gets the event tells
 * which) or moved in a project. The event source is the project folder, as for ProjectEvent.
 */
public class FileEvent extends EventObject {

    public FileEvent(File projectFolder, String projectName, File file, int kind, ITaskProgress progress) {
        super(projectFolder);
        mProjectName = projectName;
        mFile = file;
        mProgress = progress;
    }

    /**
     * A move from file to movedTo.
     */
    public FileEvent(File projectFolder, String projectName, File file, File movedTo, ITaskProgress progress) {
        // Passes kind -1, then sets the destination returned by getMovedToLocation; for other
        // events that value stays null.
        this(projectFolder, projectName, file, -1, progress);
        mMovedTo = movedTo;
    }

    public File getProjectFolder() {
        // The source cast back to File; both constructors pass the project folder as the source.
        return (File) source;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public File getFile() {
        return mFile;
    }

    public File getMovedToLocation() {
        return mMovedTo;
    }

    public ITaskProgress getProgressMonitor() {
        return mProgress;
    }

    private String mProjectName;
    private File mFile;
    private File mMovedTo;
    private ITaskProgress mProgress;
}
