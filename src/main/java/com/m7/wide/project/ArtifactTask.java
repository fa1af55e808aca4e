/*
 * A unit of queued work: the queue worker runs process(), and the stored project lets
 * removeProjectTasks drop the task by identity.
 */
package com.m7.wide.project;

/**
 * Base class for any task run
 *
 */

public abstract class ArtifactTask
{
    WebProject mProject;
    
    public ArtifactTask(WebProject project)
    {
    	mProject = project;
    }
    
    public abstract void process();
    
    public WebProject getProject()
    {
    	return mProject;
    }
}
