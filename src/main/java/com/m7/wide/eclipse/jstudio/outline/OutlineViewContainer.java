package com.m7.wide.eclipse.jstudio.outline;

import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.eclipse.SwtAwtContainer;
import com.m7.wide.eclipse.SwtUtils;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.jstudio.outline.DefaultOutlinePane;
import com.m7.wide.jstudio.outline.OutlinePane;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/******************************************************************************
Filename    :   OutlineViewContainer.java
Description :   SWT/Eclipse wrapper for an OutlinePane.

******************************************************************************/

/**
 * SWT/Eclipse wrapper for an OutlinePane.
 *
 */

public class OutlineViewContainer extends ContentOutlinePage
{
	// Attributes ------------------------------------------------------------------------------------------

	private Panel            mSwingContainer;
	private Composite        mSWTContainer;

	private DocEditor        mDocEditor;
	private OutlinePane mOutlinePane;
	
	// Operations ---------------------------------------------------------------------------------

	/**
	 * Create an outline view container.
	 * @param pDocEditor The DocEditor whose data we will display.
	 */
	public OutlineViewContainer( DocEditor pDocEditor )
	{
		mDocEditor = pDocEditor;
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Called by WorkBench to create view.
	 */
	public void createControl( Composite pParent )
	{
		// The pane exists from the start, but dispose() sets it to null, so a delayed attach that
		// fires after disposal skips the pane in delayedCreate() and viewChanged().
		mOutlinePane = new DefaultOutlinePane();
		
		mSWTContainer = new Composite( pParent, SWT.NO_BACKGROUND );

		Plugin.addComposite( mSWTContainer );        // Save for shutdown workaround

		FillLayout lLayout = new FillLayout();
		mSWTContainer.setLayout( lLayout );

		// Until delayedCreate() runs, mSwingContainer stays null, and viewChanged() and setFocus()
		// return early without touching the view.
		if( mDocEditor.readyToAttachViews() )
			delayedCreate(); // Everything created; can do it now.
		else // Some views not yet created; delay until they're all ready.
			SwtUtils.delayedAttach( mDocEditor, new ActionListener()
			{
				public void actionPerformed( ActionEvent pActionEvent )
				{
					delayedCreate();
				}
			} );
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Complete setup when all parts of doc editor system are ready.
	 */
	private void delayedCreate()
	{
		// The Swing panel must exist before viewChanged() is called, because viewChanged() treats
		// a null panel as "not yet created" and does nothing.
		mSwingContainer = SwtAwtContainer.createPanel( mSWTContainer, "outlineView" );
		mSwingContainer.setLayout( new BorderLayout() );

		if( mOutlinePane != null )
		{
			mOutlinePane.initialize( mDocEditor );
			SwtUtils.preparContainerEclipse( mOutlinePane.getComponent(), mSWTContainer );
			mSwingContainer.add( mOutlinePane.getComponent(), BorderLayout.CENTER );
		}

		// Re-adds the component and copies its visibility onto both containers.
		viewChanged();

		// The panel is sized to the SWT container after the content is added, and then validated
		// so layout runs at that size.
		SwtUtils.setSwingPanelSize( mSwingContainer, mSWTContainer );

		mSwingContainer.invalidate();
		mSwingContainer.validate();
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Re-add the outline pane's component and match its visibility.
	 */
	private void viewChanged()
	{
		if( mSwingContainer == null )
			return; // delayedCreate() not yet called.

		// With no pane, both containers end up hidden.
		boolean lNewVisibleState = false;

		if( mOutlinePane != null )
		{
			lNewVisibleState = mOutlinePane.getComponent().isVisible();
			// Clearing first keeps exactly one child in CENTER, however often this runs.
			mSwingContainer.removeAll();
			mSwingContainer.add( mOutlinePane.getComponent(), BorderLayout.CENTER );
		}

		mSWTContainer.setVisible( lNewVisibleState );
		mSwingContainer.setVisible( lNewVisibleState );
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Get the SWT control.
	 */
	public Control getControl()
	{
		return( mSWTContainer );
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Set the focus to our SWT container.
	 */
	public void setFocus()
	{
		// Checks the Swing panel even though focus goes to the SWT container, so focus is never
		// set before the view is complete.
		if( mSwingContainer == null )
			return; // delayedCreate() not yet called.

		mSWTContainer.setFocus();
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Dispose of us.
	 */
	@Override
	public void dispose()
	{
		mOutlinePane = null;

		// Pairs with Plugin.addComposite() in createControl().
		Plugin.removeComposite( mSWTContainer );        // Workaround for close views on plug-in shutdown.

		if( mSwingContainer != null )
			mSwingContainer.removeAll();

		super.dispose();
	}

	//----------------------------------------------------------------------------------------------------

}

/* end OutlineViewContainer.java */
