/*
 * Property page for the folders under the web app root whose pages are excluded. createContents
 * fills a list from the project's excluded folders; Add takes a folder picked in a directory
 * dialog and stores it relative to the web root, and Remove drops the selected rows. performOk
 * writes the list back to the project and records in mRebuild whether the project reported a
 * change, which rebuildProject then returns.
 */
package com.m7.wide.eclipse.project.property.validation;

import com.m7.util.FileUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.project.property.WebProjectPropertyPage;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * The files tab of {@link ValidationPropertyPage}: the folders of the web app whose pages are left
 * out (paths relative to the web app root, such as "WEB-INF"). Changing them asks for a rebuild.
 */
public class WebAppPropPage extends WebProjectPropertyPage
{
	private List mFolderList;
	/**
	 * Set only by performOk; false until a save changed the folders.
	 */
	private boolean mRebuild;

	/**
	 * {@inheritDoc}
	 */
	public Control createContents( Composite parent )
	{
		Composite container = new Composite( parent, SWT.NONE );
		container.setLayout( new GridLayout( 2, false ) );

		Label label = new Label( container, SWT.NONE );
		label.setText( getMessage( ResourceKeys.WEB_APP_PROP_EX_FOLDERS ) );
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		label.setLayoutData( gd );

		mFolderList = new List( container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL );
		mFolderList.setLayoutData( new GridData( GridData.FILL_BOTH ) );

		Composite buttons = new Composite( container, SWT.NONE );
		buttons.setLayout( new GridLayout( 1, true ) );
		buttons.setLayoutData( new GridData( GridData.VERTICAL_ALIGN_BEGINNING ) );

		Button add = new Button( buttons, SWT.PUSH );
		add.setText( getMessage( ResourceKeys.WEB_APP_ADD ) );
		add.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		add.addSelectionListener( new SelectionAdapter()
		{
			public void widgetSelected( SelectionEvent e )
			{
				addFolder();
			}
		} );

		Button remove = new Button( buttons, SWT.PUSH );
		remove.setText( getMessage( ResourceKeys.WEB_APP_REMOVE ) );
		remove.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		remove.addSelectionListener( new SelectionAdapter()
		{
			public void widgetSelected( SelectionEvent e )
			{
				// Removes every selected row at once; with nothing selected nothing changes.
				mFolderList.remove( mFolderList.getSelectionIndices() );
			}
		} );

		WebProject project = getWebProject();
		// With no project or no stored folders the list starts empty.
		if ( project != null && project.getExludedPageFolders() != null )
		{
			Collection folders = project.getExludedPageFolders();
			mFolderList.setItems( ( String[] )folders.toArray( new String[ folders.size() ] ) );
		}
		return container;
	}

	private void addFolder()
	{
		File root = getWebRoot();
		if ( root == null )
		{
			return;
		}
		DirectoryDialog dialog = new DirectoryDialog( mFolderList.getShell() );
		dialog.setMessage( getMessage( ResourceKeys.WEB_APP_CHOOSE_FOLDERS ) );
		// The dialog opens in the web root.
		dialog.setFilterPath( root.getPath() );
		String chosen = dialog.open();
		// Null means the dialog was cancelled.
		if ( chosen == null )
		{
			return;
		}
		File folder = new File( chosen );
		// only folders inside the web app can be excluded
		if ( !FileUtil.isParentFile( root, folder ) || folder.equals( root ) )
		{
			return;
		}
		String path = FileUtil.getRelative( root, folder );
		// A trailing slash is removed, so "WEB-INF/" is stored as "WEB-INF" and matches entries
		// already in the list.
		if ( path.endsWith( "/" ) )
		{
			path = path.substring( 0, path.length() - 1 );
		}
		// Duplicates are skipped.
		if ( mFolderList.indexOf( path ) < 0 )
		{
			mFolderList.add( path );
		}
	}

	private File getWebRoot()
	{
		WebProject project = getWebProject();
		if ( project == null || project.getWebAppRootUri() == null )
		{
			return null;
		}
		// The web app root URI is resolved against the project folder.
		return new File( project.getProjectFolder(), project.getWebAppRootUri() );
	}

	/**
	 * Saves the folders into the project file; a change asks for a rebuild.
	 */
	public boolean performOk()
	{
		// Reset first, so a skipped or failed save never reports the rebuild of an earlier one.
		mRebuild = false;
		WebProject project = getWebProject();
		// Nothing is saved when the page was never built or its list is disposed; returning true
		// still lets the dialog close.
		if ( project == null || mFolderList == null || mFolderList.isDisposed() )
		{
			return true;
		}
		try
		{
			// The list is saved in its displayed order; the project's result says whether the
			// folders changed.
			mRebuild = project.setExcludedFolders( new ArrayList( Arrays.asList( mFolderList.getItems() ) ) );
		}
		catch ( IOException e )
		{
			LogMgr.getUnhandledExceptionLogger().error( e );
			// Returning false keeps the property dialog open after the logged failure.
			return false;
		}
		return true;
	}

	public boolean rebuildProject()
	{
		return mRebuild;
	}

	private static String getMessage( String key )
	{
		return NitroxResourceUtil.getInstance().getMessage( ResourceKeys.baseName(), key );
	}
}
