/*
 * Lets the user pick which files that already exist at their destination get overwritten by their
 * template sources. The constructor's map has destination Files as keys and source Files as
 * values. Its key set is shown as a checked list, all checked at first, with Select All and
 * Deselect All buttons beside it. Pressing OK stores the checked entries in mOverwriteFiles, and
 * overwriteSelectedFiles then copies each mapped source over its destination, so it must be called
 * only after the dialog closed through OK.
 */
package com.m7.wide.eclipse.project.facet;

import com.m7.util.FileUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OverwriteFilesDialog extends TitleAreaDialog
{
	/**
	 * Check list whose elements are the map's key Files.
	 */
	private CheckboxTableViewer mViewer;
	private Map 				mMap;
	/**
	 * Destinations chosen at OK; null until then.
	 */
	private File[]				mOverwriteFiles;
	
	public OverwriteFilesDialog(
		Shell parentShell,
		Map map)
	{
		super(parentShell);
		mMap = map;
	}
	
	/**
	 * Copy in the selected files from the map.
	 */	
	public int overwriteSelectedFiles()
		throws IOException
	{
		// Returns how many files were copied. Each source is looked up by its destination key, so
		// every checked element must be a key of mMap.
		int count = mOverwriteFiles.length;
		for (int i = 0; i < count; i++ )
		{
			File destFile = mOverwriteFiles[i];
			File srcFile = (File)mMap.get(destFile);	
			FileUtil.copyFiles(srcFile,destFile);
		}
		return count;	
	}
	
	/**
	 * Called when the user clicks either OK or Cancel button.
	 */
	protected void buttonPressed( int buttonId )
	{
		if ( buttonId == OK )
		{
			// Read here, before super.buttonPressed closes the dialog and disposes the table.
			Object[] checked = mViewer.getCheckedElements();
			mOverwriteFiles = new File[checked.length];
			System.arraycopy( checked, 0, mOverwriteFiles, 0, checked.length );
		}
		super.buttonPressed( buttonId );
	}
	
	/**
	 * @param parent widget.
	 * @return dialog widget.
	 */
	protected Control createDialogArea( Composite parent )
	{
		Composite composite = (Composite)super.createDialogArea( parent );
		
		String title = NitroxResourceUtil.getInstance().getMessage(
			ResourceKeys.facetBaseName(), "overwrite.dialog.title");
		getShell().setText( title );
		setTitle(title);
		String message = NitroxResourceUtil.getInstance().getMessage(
				ResourceKeys.facetBaseName(), "overwrite.dialog.desc");
		setMessage( message );
		
		Composite inner = new Composite( composite, SWT.NONE );
		GridLayout innerLayout = new GridLayout();
		innerLayout.numColumns = 2;
		inner.setLayout( innerLayout );
		inner.setFont( parent.getFont() );
		
		mViewer = CheckboxTableViewer.newCheckList( inner, SWT.BORDER | SWT.TOP );
		mViewer.getTable().setFont( parent.getFont() );
		GridData gd = new GridData( GridData.FILL_BOTH );
		gd.grabExcessHorizontalSpace = true;
		mViewer.getTable().setLayoutData( gd );
		
		mViewer.setLabelProvider( new FileTableLabelProvider() );
		mViewer.setContentProvider( new FileContentProvider() );
		mViewer.setSorter( new FileViewerSorter() );
		
		Composite buttonComposite = createSelectionButtons( inner );
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		buttonComposite.setLayoutData(gd);
		
		gd = new GridData( GridData.FILL_BOTH );
		inner.setLayoutData( gd );

		// The key Set is the viewer input, which FileContentProvider turns into an array; checking
		// every element makes overwriting the default.
		mViewer.setInput( mMap.keySet() );
		Object[] viewerElements = ((IStructuredContentProvider) mViewer.getContentProvider())
			.getElements(mViewer.getInput());
		mViewer.setCheckedElements(viewerElements);
		return composite;
	}
	
	/**
	 * Only an OK button is created, so the dialog has no Cancel button; OK with nothing checked
	 * overwrites nothing.
	 */
	protected void createButtonsForButtonBar( Composite parent )
	{
		createButton( parent, OK, IDialogConstants.OK_LABEL, true );
	}
	
	protected Composite createSelectionButtons(Composite composite)
	{
		Composite buttonComposite = new Composite(composite, SWT.RIGHT);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		buttonComposite.setLayout(layout);
		buttonComposite.setFont(composite.getFont());

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END
				| GridData.GRAB_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		composite.setData(data);

		Button selectButton = new Button(buttonComposite, SWT.PUSH);
		selectButton.setText("Select All");

		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		selectButton.setLayoutData(data);

		SelectionListener listener = new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				//Select all the check marks on the table
				Object [] viewerElements = ((IStructuredContentProvider)mViewer.getContentProvider()).getElements(mViewer.getInput());				
				mViewer.setCheckedElements(viewerElements);
			}
		};
		selectButton.addSelectionListener(listener);

		Button deselectButton = new Button(buttonComposite, SWT.PUSH);
		deselectButton.setText("Deselect All");

		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		deselectButton.setLayoutData(data);

		listener = new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				//Deselect all the check marks on the table
				mViewer.setCheckedElements(new Object[0]);
			}
		};
		deselectButton.addSelectionListener(listener);

		return buttonComposite;
	}
	
	static class FileTableLabelProvider implements ITableLabelProvider
	{
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		/**
		 * Shows only the file name, so files with the same name in different folders look alike.
		 */
		public String getColumnText(Object element, int columnIndex)
		{
			if (element instanceof File)
				return ((File) element).getName();
			else
				return element.toString();
			
		}

		public void addListener(ILabelProviderListener listener)
		{
		}

		public void dispose()
		{
		}

		public boolean isLabelProperty(Object element, String property)
		{
			return false;
		}

		public void removeListener(ILabelProviderListener listener)
		{
		}
	}

	static class FileContentProvider implements IStructuredContentProvider
	{

		public void dispose()
		{
		}

		public Object[] getElements(Object inputElement)
		{
			// Expects the input to be a Set, as createDialogArea sets it.
			Set set = (Set) inputElement;
			return set.toArray();
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput)
		{
		}
	}

	static class FileViewerSorter extends ViewerSorter
	{

		public int compare(Viewer viewer, Object e1, Object e2)
		{
			if (e1 instanceof File && e2 instanceof File)
			{
				File left = (File) e1;
				File right = (File) e2;

				String leftType = left.getName();
				String rightType = right.getName();

				// Orders files by name, ignoring case, e.g. "about.jsp" before "Index.jsp"; names
				// that differ only in case compare as 0.
				int res = leftType.compareToIgnoreCase(rightType);
				if (res != 0)
					return res;
				return left.getName().compareToIgnoreCase(right.getName());
			}
			// Elements that are not Files fall back to the default sorter comparison.
			return super.compare(viewer, e1, e2);
		}
	};
}
