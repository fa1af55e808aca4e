/*
 * Event carrying the kind of change, the web project and, for moves, the destination file. The
 * class of the source tells a file change from a type change. getFile and getType each return null
 * unless the source has the matching class, so an event whose source is the project answers null
 * to both.
 */
package com.m7.wide.project;

import com.m7.wide.LocatedType;

import java.io.File;
import java.util.EventObject;

/**
 * A change to a file or a Java type of a web project, sent to the project's
 * ProjectResourceChangeListeners. The source is the changed File, the changed LocatedType, or
 * (for events that name neither) the project itself.
 */
public class ProjectResourceChangeEvent extends EventObject
{
	private final int mKind;
	private final WebProject mProject;
	/**
	 * Unlike the other fields this is not final: it stays null unless the sender calls setMovedTo.
	 */
	private File mMovedTo;

	public ProjectResourceChangeEvent(Object source, int kind, WebProject project)
	{
		super(source);
		mKind = kind;
		mProject = project;
	}

	/**
	 * 0 changed, 1 added, 2 moved, 3 removed.
	 */
	public int getChangeKind()
	{
		return mKind;
	}

	public boolean isFileChange()
	{
		return getSource() instanceof File;
	}

	public boolean isTypeChange()
	{
		return getSource() instanceof LocatedType;
	}

	/**
	 * The changed file, or null for a type change.
	 */
	public File getFile()
	{
		return isFileChange() ? (File)getSource() : null;
	}

	/**
	 * The changed type, or null for a file change.
	 */
	public LocatedType getType()
	{
		return isTypeChange() ? (LocatedType)getSource() : null;
	}

	public WebProject getWebProject()
	{
		return mProject;
	}

	/**
	 * The new location of a moved file.
	 */
	public File getMovedTo()
	{
		return mMovedTo;
	}

	public void setMovedTo(File movedTo)
	{
		mMovedTo = movedTo;
	}
}
