package com.m7.wide.eclipse.project.property.validation;

import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * A base class for {@link PropertyBlock}.
 */
public abstract class DefaultPropertyBlock implements PropertyBlock
{
	/**
	 * Null until initialize is called.
	 */
	private WebProject mWebProject;

	/**
	 * Returns the <code>WebProject</code>
	 *
	 * @return WebProject
	 */
	public WebProject getWebProject()
	{
		return mWebProject;
	}

	/**
	 * Returns the <code>WebApp</code>
	 *
	 * @return WebApp
	 */
	public WebApp getWebApp()
	{
		// Requires initialize to have been called with a non-null project. Only the first web app
		// is returned.
		return getWebProject().getWebApp( 0 );
	}

	/**
	 * Returns the default GUI border
	 *
	 * @return Border
	 */
	protected Border getDefaultBorder()
	{
		// Insets are 10 pixels top and 7 pixels left.
		return new EmptyBorder( 10, 7, 0, 0 );
	}

	/**
	 * Initializes the property block
	 */
	public void initialize( WebProject project )
	{
		mWebProject = project;
	}

	/**
	 * {@inheritDoc}
	 */
	public URL getImageUrl()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void performDefaults()
	{
	}
}
