// Stand-in for com.bea.workshop's project upgrade participant: one step that brings an old project's settings up to date.
package com.bea.workshop.common.upgrade;

import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProjectUpgradeParticipant
{
	/**
	 * Whether the project needs this upgrade.
	 */
	boolean check(IProject project) throws CoreException;

	/**
	 * The files the upgrade will create or edit, for the user to confirm.
	 */
	Set<Action> prepare(IProject project) throws CoreException;

	void execute(IProject project, IProgressMonitor monitor) throws CoreException;

	/**
	 * A file an upgrade creates or edits.
	 */
	public static class Action
	{
		public static enum Type
		{
			CREATE, EDIT
		}

		private final Type mType;
		private final IFile mFile;

		public Action(Type type, IFile file)
		{
			mType = type;
			mFile = file;
		}

		public Type getType()
		{
			return mType;
		}

		public IFile getFile()
		{
			return mFile;
		}
	}
}
