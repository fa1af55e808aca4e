// Stand-in for com.bea.workshop's base upgrade participant: prepare collects the actions of the subclass, if check asks for the upgrade.
package com.bea.workshop.common.upgrade;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public abstract class AbstractProjectUpgradeParticipant implements IProjectUpgradeParticipant
{
	public Set<Action> prepare(IProject project) throws CoreException
	{
		if (!check(project))
			return Collections.emptySet();
		Set<Action> actions = new LinkedHashSet<Action>();
		prepare(project, actions);
		return actions;
	}

	protected abstract void prepare(IProject project, Set<Action> actions) throws CoreException;
}
