/*
 * Callback contract for project resource changes: single change events, a notice before a full
 * rebuild, and a start and end call around a batch of changes.
 */
package com.m7.wide.project;

/**
 * Listens to the file and type changes of a web project (WebProject.addProjectResourceChangeListener).
 * Incremental changes arrive between startBatchModifications and endBacthModifications.
 */
public interface ProjectResourceChangeListener
{
	/**
	 * Receives one change; the event's isFileChange and isTypeChange tell which kind of source it
	 * carries.
	 */
	public void resourceChanged(ProjectResourceChangeEvent event);

	/**
	 * Called before the project's artifacts are all rebuilt.
	 */
	public void preFullBuild();

	public void startBatchModifications();

	public void endBacthModifications();
}
