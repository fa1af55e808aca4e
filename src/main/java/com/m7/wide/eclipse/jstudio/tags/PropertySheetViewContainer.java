/*
 * Shows a Swing property sheet for a DocEditor inside an Eclipse property page by placing an AWT
 * bridge panel in an SWT composite. createControl builds the composite and the categories action,
 * then runs delayedCreate at once or once the editor signals it is ready. delayedCreate builds the
 * bridge panel and a GridBag container and calls docEditorChanged. That method rebuilds the
 * container's contents, and setDocEditor calls it again whenever a different editor is set.
 * CategoriesAction reaches the current TagModifView to switch category display, so it does nothing
 * until an editor has been attached.
 */
package com.m7.wide.eclipse.jstudio.tags;

import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.eclipse.SwtAwtContainer;
import com.m7.wide.eclipse.SwtUtils;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.jstudio.tags.PropSheetView;
import com.m7.wide.jstudio.tags.TagModifView;
import com.m7.wide.jstudio.tags.TargetElementView;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComponent;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.views.properties.PropertySheetPage;

/******************************************************************************
Filename    :   PropertySheetViewContainer.java
Description :   SWT/Eclipse wrapper for a property sheet view

******************************************************************************/

/**
 * SWT/Eclipse wrapper for a property sheet view.
 */

public class PropertySheetViewContainer extends PropertySheetPage
{
	// Attributes ------------------------------------------------------------------------------------------
	
	private Panel        mSwingContainer;
	/**
	 * Returned by getControl and registered with Plugin while the page lives, then unregistered in
	 * dispose.
	 */
	private Composite    mSWTContainer;

	/**
	 * May be null; a null editor yields an empty property sheet and no target element row.
	 */
	private DocEditor    mDocEditor;

	/**
	 * Rebuilt on every docEditorChanged and null when there is no editor, which is the case
	 * CategoriesAction.run checks for.
	 */
	private TagModifView mTagModifView;

	/**
	 * Null until delayedCreate and again after dispose; docEditorChanged uses that null as its
	 * not-ready signal.
	 */
	private Container    mPropertiesContainer;

/**
 * Read only inside docEditorChanged, so a change takes effect on the next rebuild, not at once.
 */
private boolean        mWantsTargetElemView = true;

	// Actions
	private CategoriesAction mCategoriesAction;

	// Constants
	public final static String PROPERTY_SHEET_NAME = "propertySheetView";

	// Operations ---------------------------------------------------------------------------------

	/**
	 * Create a property sheet view container.
	 * @param pDocEditor The DocEditor whose data we will display.
	 */
	public PropertySheetViewContainer( DocEditor pDocEditor )
	{
		// Only stored here; no Swing content exists until createControl runs.
		mDocEditor = pDocEditor;
	}

//----------------------------------------------------------------------------------------------------

	public void setWantsTargetElemView( boolean pWantsTargetElemView )
	{
		// Changing this after the view is built does not update the display until docEditorChanged
		// runs again, for example after setDocEditor with a different editor.
		mWantsTargetElemView = pWantsTargetElemView;
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Called by WorkBench to create view.
	 */
	public void createControl( Composite pParent )
	{
		mSWTContainer = new Composite( pParent, SWT.NONE);

		// Paired with Plugin.removeComposite in dispose.
		Plugin.addComposite( mSWTContainer );        // Save for shutdown workaround

		FillLayout lLayout = new FillLayout();
		mSWTContainer.setLayout( lLayout );

		// The action is built whether or not the Swing content can be created yet, since it does
		// not depend on it.
		makePropActions();

		// A null editor counts as ready, so the empty sheet is built at once; otherwise the
		// listener handed to SwtUtils.delayedAttach calls delayedCreate later.
		if( mDocEditor == null
		||  mDocEditor.readyToAttachViews() )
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

	public void setDocEditor( DocEditor pDocEditor )
	{
		// Compared by identity, so setting the same editor again does not rebuild anything; before
		// delayedCreate the call only stores the editor, which delayedCreate then picks up.
		if( pDocEditor != mDocEditor )
		{
			mDocEditor = pDocEditor;
			docEditorChanged();
		}
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Complete setup when all parts of doc editor system are ready.
	 */
	private void delayedCreate()
	{
		// The AWT panel hosted in the SWT composite, identified by PROPERTY_SHEET_NAME.
		mSwingContainer = SwtAwtContainer.createPanel( mSWTContainer, PROPERTY_SHEET_NAME );
		mSwingContainer.setLayout( new BorderLayout() );

		mPropertiesContainer = new Container();
		mPropertiesContainer.setLayout( new GridBagLayout() );
		mSwingContainer.add( mPropertiesContainer, BorderLayout.CENTER );

		SwtUtils.setSwingPanelSize( mSwingContainer, mSWTContainer );

		// First build of the sheet contents; until here mPropertiesContainer is null and
		// docEditorChanged returns early.
		docEditorChanged();
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Update the display from the newly selected DocEditor.
	 */
	private void docEditorChanged()
	{
		if( mPropertiesContainer == null )
			return; // delayedCreate() not yet called.

		TargetElementView lTargetElementView = null;
		JComponent lPropsComp = null;

		// Cleared first so that with a null editor CategoriesAction finds no view and does
		// nothing.
		mTagModifView = null;

		if( mDocEditor != null )
		{
			// The same TargetElementView is passed to TagModifView and may also be shown below the
			// sheet.
			lTargetElementView = new TargetElementView( mDocEditor );

			mTagModifView = new TagModifView( mDocEditor, lTargetElementView );
			lPropsComp = mTagModifView.getComponent();
		}
		else // No tag modifier view; just get an empty property sheet.
			lPropsComp = new PropSheetView(null).getComponent();

		// Drops the previous editor's components; without it, old and new components would both
		// sit at grid row 0.
		mPropertiesContainer.removeAll();

		// Row 0 with weights 1.0 and 1.0 and BOTH fill, so the property sheet takes all extra
		// width and height.
		mPropertiesContainer.add(
			lPropsComp,
			new GridBagConstraints(
				0, 0,
				1, 1,
				1.0, 1.0,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH,
				new Insets(0,0,0,0),
				0, 0 ) );

		// Row 1 with vertical weight 0.0 and HORIZONTAL fill keeps the target element view at its
		// preferred height while it stretches in width; it is added only when an editor exists and
		// mWantsTargetElemView is true.
		if( lTargetElementView != null
		    && mWantsTargetElemView )
			mPropertiesContainer.add(
				lTargetElementView.getComponent(),
				new GridBagConstraints(
					0, 1,
					1, 1,
					1.0, 0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(0,0,0,0),
					0, 0 ) );

		// Lays out and validates the inner container and then the bridge panel, so the swapped
		// components are sized and painted.
		mPropertiesContainer.doLayout();
		mPropertiesContainer.invalidate();
		mPropertiesContainer.validate();

		mSwingContainer.invalidate();
		mSwingContainer.validate();
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Get an image descriptor for a given icon
	 *
	 * @param pRelativePath Path to the icon, relative to eclipse ui plug-in icon folder.
	 *        Should point to a graphic file, gif, jpeg, etc.
	 * @return an <code>ImageDescriptor</code>
	 */
	private ImageDescriptor getImageDescriptor( String pRelativePath )
	{
		// For example "elcl16/x.gif" resolves to "icons/full/elcl16/x.gif" against the root entry
		// of the org.eclipse.ui bundle; a malformed URL gives null.
		final String lIconPath = "icons/full/"; //$NON-NLS-1$

		try
		{
		    AbstractUIPlugin plugin = (AbstractUIPlugin)
			    Platform.getPlugin("org.eclipse.ui"); //$NON-NLS-1$
		    URL installURL = plugin.getBundle().getEntry("/");
		    URL url = new URL(installURL, lIconPath + pRelativePath);
		    return ImageDescriptor.createFromURL(url);
		}
		catch (MalformedURLException e) {
		    return null;
		}
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Make actions associated with dialog box's top level.
	 */
	private void makePropActions()
	{
		// Text and tooltip come from Plugin resource strings; the icon is null if the
		// org.eclipse.ui.views bundle lacks it, and the action starts checked.
		mCategoriesAction = new CategoriesAction( "categories" ); //$NON-NLS-1$
		mCategoriesAction.setText( Plugin.getResourceString("properties.categories.text") ); //$NON-NLS-1$
		mCategoriesAction.setToolTipText( Plugin.getResourceString("properties.categories.tooltip") ); //$NON-NLS-1$
		mCategoriesAction.setImageDescriptor(
			ResourceLocator.imageDescriptorFromBundle("org.eclipse.ui.views", "icons/full/elcl16/tree_mode.png").orElse(null)); //$NON-NLS-1$
		mCategoriesAction.setChecked( true );
	}

	//----------------------------------------------------------------------------------------------------

	public Control getControl()
	{
		// Null until createControl has run.
		return( mSWTContainer );
	}

	//----------------------------------------------------------------------------------------------------

	public void setFocus()
	{
		// Focus goes to the AWT panel, and nothing happens before delayedCreate has built it.
		if( mSwingContainer != null )
			mSwingContainer.requestFocusInWindow();
	}

	//----------------------------------------------------------------------------------------------------

	public void refresh()
	{
		// Intentionally does nothing.
	}

	//----------------------------------------------------------------------------------------------------

	public void selectionChanged( IWorkbenchPart pPart, ISelection pSelection )
	{
		// Intentionally does nothing.
	}

	//----------------------------------------------------------------------------------------------------

	public void makeContributions( IMenuManager pMenuManager, IToolBarManager pToolBarManager,
		IStatusLineManager statusLineManager )
	{
		// The toolbar and the menu receive the same action object, so they share its checked
		// state.
		pToolBarManager.add( mCategoriesAction );
		pMenuManager.add( mCategoriesAction );
	}

	//----------------------------------------------------------------------------------------------------

	/**
	 * Dispose of us.
	 */
	@Override
	public void dispose()
	{
		// Unregisters the composite that createControl registered.
		Plugin.removeComposite( mSWTContainer ); // Workaround for close views on plug-in shutdown.

		if( mPropertiesContainer != null )
			mPropertiesContainer.removeAll();

		if( mSwingContainer != null )
			mSwingContainer.removeAll();

		// With both fields null, later docEditorChanged and setFocus calls stop at their null
		// checks.
		mSwingContainer = null;
		mPropertiesContainer = null;

		super.dispose();
	}

	//----------------------------------------------------------------------------------------------------

	// Actions ======================================================================================================

	class CategoriesAction extends Action
	{
		public CategoriesAction( String pText )
		{
			super( pText );
		}

		public void run()
		{
			// No editor is attached, so there is no sheet to change.
			if( mTagModifView == null )
				return;
			// Toggler for property sheet Categories state
			PropSheetView lPropSheetView = mTagModifView.getPropSheetView();

			// Ends any open cell edit before the sheet switches between category and flat display,
			// then applies the action's current checked state.
			lPropSheetView.deactivateCellEditor();
			lPropSheetView.setShowCategory( isChecked() );
		}
	} // class CategoriesAction
}

/* end PropertySheetViewContainer.java */
