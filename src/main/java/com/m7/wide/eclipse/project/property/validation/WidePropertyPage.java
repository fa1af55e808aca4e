/*
 * Hosts a Swing property block inside an SWT property page and passes the page's OK, defaults and
 * rebuild queries on to that block. setPropertyBlock must be called before any other method, since
 * every one of them uses the block.
 */
package com.m7.wide.eclipse.project.property.validation;

import com.m7.wide.eclipse.dialog.SwingPanelComposite;
import com.m7.wide.eclipse.project.property.WebProjectPropertyPage;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A property page showing one Swing {@link PropertyBlock}; used as a tab of
 * {@link ValidationPropertyPage}.
 */
public class WidePropertyPage extends WebProjectPropertyPage
{
	private PropertyBlock mPropertyBlock;

	public void setPropertyBlock( PropertyBlock block )
	{
		mPropertyBlock = block;
	}

	/**
	 * {@inheritDoc}
	 */
	public Control createContents( Composite parent )
	{
		JComponent control = mPropertyBlock.getControl();
		JPanel panel;
		// A control that is not a JPanel is placed in the center of a BorderLayout panel, since
		// the SWT wrapper takes a panel.
		if ( control instanceof JPanel )
		{
			panel = ( JPanel )control;
		}
		else
		{
			panel = new JPanel( new BorderLayout() );
			panel.add( control, BorderLayout.CENTER );
		}
		return new SwingPanelComposite( panel, parent );
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean performOk()
	{
		mPropertyBlock.performOk();
		// Always true: the block's performOk returns nothing, so the dialog closes whatever it
		// did.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void performDefaults()
	{
		// The block resets its own fields before the page runs its default handling.
		mPropertyBlock.performDefaults();
		super.performDefaults();
	}

	/**
	 * Whether the last performOk changed settings the project's artifacts depend on.
	 */
	public boolean rebuildProject()
	{
		return mPropertyBlock.rebuildProject();
	}
}
