package com.m7.wide.jstudio.converter;

import com.m7.swing.GridPanel;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.ExtensionFileFilter;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.DocumentMetaData;
import com.m7.wide.webapp.WebApp;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
* Prompts the user for the name of the file, expects the extension of the location file
* to be same as the extension of page of the WebApp.
*/

public class SelectFilePage extends WizardPage
{
	private WebApp mWebApp;
	private File mLocationFile;						// System file object for location
	private File mConvertedFile;				// System file object for converted file
	private JButton mBrowseButton;					// Browse button
	private JTextField mLocationField;				// Text field for Location File
	private JTextField mConvertedField;				// Text field for the Converted File
	
	public SelectFilePage(WebApp webApp, String title)
	{
		super("NewSelectPage");
		mWebApp = webApp;
		URL selUrl = WideEnv.getEnv().getSelectedUrl();
		// A selected URL outside this web app is ignored, so no location is preselected.
		if (selUrl != null && ! mWebApp.getFolderMapper().isInWebApp(selUrl))
			selUrl = null;
		if (selUrl != null)	{
			File file = UrlUtil.getUrlFile(selUrl);
			// Only an existing regular file with a web page extension of the app type is
			// preselected; otherwise the user must browse.
			if ( file.exists() && file.isFile())	{
				String ext = FileUtil.getFileExtension(file.getName());
				if (DocumentMetaData.isWebPageFileExtension(ext, mWebApp.getMetaData().getAppType()))
					mLocationFile = file;
			}

		}
		if (mLocationFile != null)	{
			String defExt = getDefaultExtension();
			// The default converted file is derived from the location file, the "_conv" marker and
			// the default extension.
			mConvertedFile = ConvertUtil.getNewFile(mLocationFile, defExt, "_conv");
		}
		setTitle(title);
		setDescription( NitroxResourceUtil.getInstance().getMessage(ResourceKeys.converterBaseName(), "converter.select.desc"));
	}


	// Return the URL for Location File
	public URL getFileUrl()
	{
		return FileUtil.getFileUrl(mLocationFile);
	}
	
	// Return the URL for the Converted file
	public URL getConvertedUrl() 
	{
		return FileUtil.getFileUrl(mConvertedFile);	
	}

	// Show the location file as an absolute URI in the location text field
	private void syncLocationField() {		
		if (mLocationFile != null)	{
			URL locationUrl = FileUtil.getFileUrl(mLocationFile);
			String locationText = mWebApp.makeAbsoluteUri(locationUrl);
			mLocationField.setText(locationText);
		}
	}

	// Get the default extension for the converted file
	// Will try the jsp extension, otherwise return the first
	// extension as defined in the project
	private String getDefaultExtension() {
		Collection c = DocumentMetaData.getWebPageFileExtensions(mWebApp.getMetaData().getAppType());
		if (c.contains("jsp"))
			return "jsp";
		// Expects at least one extension for the app type; an empty collection throws
		// NoSuchElementException here.
		return (String) c.iterator().next();
	}
	
	// Validate the page
	private void validatePage(boolean showError) 
	{
		if (mLocationFile == null)	{
			// showError only gates the missing-location message; every later check always reports
			// its error.
			if (showError)
				setError( NitroxResourceUtil.getInstance().getMessage(ResourceKeys.converterBaseName(), "converter.select.error.location"));
			setPageComplete(false);
			return;
		}
		String ext = FileUtil.getFileExtension(mLocationFile.getName());
		if (! DocumentMetaData.isWebPageFileExtension(ext, mWebApp.getMetaData().getAppType()))	{
			setError( NitroxResourceUtil.getInstance().getMessage(ResourceKeys.converterBaseName(), "converter.select.error.extension"));
			setPageComplete(false);
			return;
		}
		if (mConvertedFile == null)	{
			setError( NitroxResourceUtil.getInstance().getMessage(ResourceKeys.converterBaseName(), "converter.select.error.emptyConverted"));
			setPageComplete(false);
			return;
		}
		ext = FileUtil.getFileExtension(mConvertedFile.getName());
		if (! DocumentMetaData.isWebPageFileExtension(ext, mWebApp.getMetaData().getAppType()))	{
			setError( NitroxResourceUtil.getInstance().getMessage(ResourceKeys.converterBaseName(), "converter.select.error.extensionConverted"));
			setPageComplete(false);
			return;
		}
		// An existing converted file only raises a warning, and the page stays complete.
		if (mConvertedFile.exists())	{
			// 2 is the warning message type
			setMessage( NitroxResourceUtil.getInstance().getMessage(ResourceKeys.converterBaseName(), "converter.select.fileExists", mConvertedFile.getName()), 2);
			setPageComplete(true);
			return;
		}
		setError(null);
		setPageComplete(true);
	}

	// Called when the field for the converted file changes
	private void convertedFieldChanged() {
		String convertedName = mConvertedField.getText();
		if (convertedName == null || convertedName.length() <= 0)	{
			// Remove the old file if the text field was blank
			mConvertedFile = null;
		} else {
			// The converted file always sits in the location file's directory; with no location,
			// File(null, name) resolves against the working directory.
			File parent = mLocationFile != null ? mLocationFile.getParentFile() : null;
			mConvertedFile = new File(parent, convertedName);
		}
		validatePage(true);
	}

	// Called when the user presses the browse location button
	private void browseLocation() 
	{
		URL [] rootUrls = mWebApp.getFolderMapper().getContentUrls(true);
		Collection c = DocumentMetaData.getWebPageFileExtensions(mWebApp.getMetaData().getAppType());
		ExtensionFileFilter filter = new ExtensionFileFilter(new ArrayList(c), null);
		File dir = WideEnv.getEnv().getDialogManager().chooseFile(mLocationFile, filter, rootUrls, null);
		// A cancelled chooser leaves the location, converted name and page state unchanged.
		if ( dir == null ) 
		{
			return;
		}
		mLocationFile = dir;
		// Update Converted File name
		String defExt = getDefaultExtension();
		mConvertedFile = ConvertUtil.getNewFile(mLocationFile, defExt, "_conv");
		// setText fires the document listener, so mConvertedFile is rebuilt from this name and
		// validated before the lines below run.
		mConvertedField.setText(mConvertedFile.getName());
		// Update Location Field
		syncLocationField();
		validatePage(true);
	}
	
	// Create the content panel
	protected void createContents() 
	{
		setLayout(new BorderLayout());
		setBorder(EMPTY_BORDER);		
		
		GridPanel panel = new GridPanel( 3 ); // 3 Columns
		mBrowseButton = new JButton(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "browseLabel"));
		mLocationField = new JTextField(25);
		panel.add( new JLabel(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.converterBaseName(), "converter.select.location")) );
		panel.add(mLocationField, 1, 0, 0, true, false);
		panel.add(mBrowseButton);
		// Fill and disable Location Field
		syncLocationField();
		// The location can only change through the browse button.
		mLocationField.setEditable(false);
		mBrowseButton.addActionListener( new ActionListener() 
		{
			public void actionPerformed( ActionEvent e ) 
			{
				browseLocation();
			}
		});

		panel.add( new JLabel( NitroxResourceUtil.getInstance().getMessage(ResourceKeys.converterBaseName(), "converter.select.fileName")) );
		mConvertedField = new JTextField();
		panel.add(mConvertedField);
		// The text is set before the listener is added, so the initial fill does not trigger
		// validation or error messages.
		if (mConvertedFile != null)	
			mConvertedField.setText(mConvertedFile.getName());
		mConvertedField.getDocument().addDocumentListener(new DocumentListener()  {
			public void insertUpdate(DocumentEvent event) { 
				convertedFieldChanged();
			}
			public void removeUpdate(DocumentEvent event) {
				convertedFieldChanged();
			}
			public void changedUpdate(DocumentEvent event) {
				convertedFieldChanged();
			}
		} );
		
		add(panel, BorderLayout.NORTH);
		
	} /* End of createContents() */	
	
	// Called when the user enters the page
	// Validate the page
	public void entering()
	{
		super.entering();
		// Validates on entry without the missing-location error, so the page is not blank-complete
		// but opens without an error.
		validatePage(false);
	}
	
	// Return the next Page
	public WizardPage getNextPage() 
	{
		// Assumes this page is owned by a ConvertWizard.
		return ((ConvertWizard)getWizard()).getPropertiesPage();
	}	
} /* End of SelectFilePage */
