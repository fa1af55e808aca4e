/*
 * Describes a project being opened or closed, holding the project folder as the event source
 * together with an event type, the project name and whether a user action caused it.
 */
package com.m7.wide;

import java.io.File;
import java.util.EventObject;

public class ProjectEvent extends EventObject {
    
    public static final int PROJECT_CLOSED = 0;
    public static final int PROJECT_OPENED = 1;
    
    /**
     * The folder becomes the EventObject source, so a null folder throws IllegalArgumentException;
     * getProjectFolder casts it back.
     */
    public ProjectEvent(File projectFolder, String projectName, int eventType, boolean userAction) {
        super(projectFolder);
        mEventType = eventType;
        mProjectName = projectName;
        mUserAction = userAction;
    }


    public int getEventType() {
        return mEventType;
    }
    
    
    public File getProjectFolder() {
        return (File) source;
    }

    public boolean isUserAction() {
        return mUserAction;
    }

    private int mEventType;
    private String mProjectName;
    private boolean mUserAction;
}
