package com.m7.wide.eclipse.project.property;

import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.project.ProjectArtifactBuilder;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * A base class for property pages that apply to a web project.
 */
public abstract class WebProjectPropertyPage extends PropertyPage
{

	/**
	 * Returns the <code>IProject</code>
	 * 
	 * @return IProject
	 */
	public IProject getProject()
	{
		// Returns null when the page element does not adapt to a Java project.
		IJavaProject jProject = getJavaProject();
		if (jProject != null)
			return jProject.getProject();
		return null;
	}

	/**
	 * Returns the <code>IJavaProject</code>
	 * 
	 * @return IJavaProject
	 */
	public IJavaProject getJavaProject()
	{
		IAdaptable adaptable = getElement();
		if (adaptable != null)
		{
			// Only a project element counts. Any other Java element, such as a package, yields
			// null.
			IJavaElement elem = (IJavaElement) adaptable
				.getAdapter(IJavaElement.class);
			if (elem instanceof IJavaProject)
				return (IJavaProject) elem;
		}
		return null;
	}

	/**
	 * Returns the <code>WebProject</code>
	 * 
	 * @return WebProject
	 */
	public WebProject getWebProject()
	{
		IJavaProject jProject = getJavaProject();
		if (jProject != null)
		{
			// The web project is looked up by the project's file-system location, not by its name.
			return ProjectManager.getProjectManager().getProject(
				jProject.getProject().getLocation().toFile());
		}
		return null;
	}

	/**
	 * Returns the <code>WebApp</code>
	 * 
	 * @return WebApp
	 */
	public WebApp getWebApp()
	{
		WebProject project = getWebProject();
		// Only the first web app of the project is used.
		if (project != null)
			return project.getWebApp(0);

		return null;
	}

	/**
	 * Asks the user for confirmation, then rebuilds the project artifacts
	 * asynchronously on the display thread.
	 */
	protected void rebuildProjectArtifacts()
	{
		// Assumes the element resolves to a web project, because getWebProject() is used without a
		// null check.
		String msg = NitroxResourceUtil.getInstance().getMessage(
			ResourceKeys.baseName(), "project.property.rebuild",
			getWebProject().getProjectName());
		MessageDialog dlg = new MessageDialog(MessageDialog.QUESTION, MessageDialog.YES_NO, msg);
		// Only a dialog result of YES_RESULT proceeds. Any other result leaves the artifacts untouched.
		if (dlg.interact() != MessageDialog.YES_RESULT)
			return;

		final ProjectArtifactBuilder builder = new ProjectArtifactBuilder(
			getWebProject());

		// The build runs later on the UI thread, so this method, and the performOk that calls it,
		// returns before the rebuild finishes.
		getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				builder.build();
			}
		});
	}

	/**
	 * Creates a message telling that the facet is missing, with a link to the
	 * project facets property page.
	 */
	protected Control createNoFacetContents(Composite parent,
		String noFacetMessage, String addFacetMessage)
	{

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		container.setLayout(layout);

		Label label = new Label(container, SWT.NONE);
		GridData gd = new GridData();
		label.setLayoutData(gd);
		label.setText(noFacetMessage);

		// An empty label acts as a spacer row between the message and the link.
		Label label2 = new Label(container, SWT.NONE);
		gd = new GridData();
		label2.setLayoutData(gd);
		label2.setText("");

		Link pageLink = new Link(container, SWT.NONE);
		pageLink.addSelectionListener(new SelectionAdapter()
		{

			public void widgetSelected(SelectionEvent e)
			{
				// The cast assumes the page is hosted in a workbench preference container, as the
				// standard properties dialog is.
				IWorkbenchPreferenceContainer container = (IWorkbenchPreferenceContainer) getContainer();
				container.openPage(
					"org.eclipse.wst.common.project.facet.ui.internal.FacetsPropertyPage",
					null);
			}
		});

		// Only text wrapped in <a> tags inside the message is clickable.
		pageLink.setText(addFacetMessage);

		return container;
	}

}
