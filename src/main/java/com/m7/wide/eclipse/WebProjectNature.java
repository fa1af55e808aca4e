/*
 * Keeps the builder whose id is BUILDER_ID in or out of a project's build spec. mProject must be
 * set through setProject before configure or deconfigure runs. Each of them reads the project
 * description, changes its command array and writes it back with setDescription.
 */
package com.m7.wide.eclipse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The web project nature (com.m7.nitrox.webProjectNature): configuring it puts the NitroX builder
 * into the project's build spec, and removing it takes the builder out.
 */
public class WebProjectNature implements IProjectNature
{
	private static final String BUILDER_ID = "com.m7.nitrox.nitroxbuilder";

	private IProject mProject;

	/**
	 * Appends the builder unless the build spec already holds it.
	 */
	public void configure() throws CoreException
	{
		IProjectDescription description = mProject.getDescription();
		ICommand[] commands = description.getBuildSpec();
		// Returning on an existing entry makes configure idempotent, so a second call adds no
		// duplicate.
		for (int i = 0; i < commands.length; i++)
		{
			if (BUILDER_ID.equals(commands[i].getBuilderName()))
				return;
		}
		ICommand command = description.newCommand();
		command.setBuilderName(BUILDER_ID);
		// Arrays.asList is fixed-size, so it is copied to allow the add. The builder goes last,
		// after the project's existing builders.
		List list = new ArrayList(Arrays.asList(commands));
		list.add(command);
		description.setBuildSpec((ICommand[])list.toArray(new ICommand[list.size()]));
		mProject.setDescription(description, null);
	}

	public void deconfigure() throws CoreException
	{
		IProjectDescription description = mProject.getDescription();
		ICommand[] commands = description.getBuildSpec();
		// Keeps every command except those with the id, so duplicate entries are all removed.
		List list = new ArrayList();
		for (int i = 0; i < commands.length; i++)
		{
			if (!BUILDER_ID.equals(commands[i].getBuilderName()))
				list.add(commands[i]);
		}
		if (list.size() != commands.length)
		{
			description.setBuildSpec((ICommand[])list.toArray(new ICommand[list.size()]));
			mProject.setDescription(description, null);
		}
	}

	public IProject getProject()
	{
		return mProject;
	}

	public void setProject(IProject project)
	{
		mProject = project;
	}
}
