/*
 * Builds and drives an SWT block, hosted by a PropertyPage or WizardPage, for choosing a
 * configuration file: create a new one, use an existing one, or use none. The constructor fixes
 * one of three modes from the project and the edit flag, and createControl builds only that mode's
 * widgets. Radio and text listeners call radioSelected and validateInput, which push a message and
 * a valid/complete flag to the host page through setMessage. transferStateToConfig then writes the
 * choice back as CONFIG_FILE_TYPE and CONFIG_FILE, and in two of the modes it reads widgets
 * directly, so it must run after createControl. setVisible fills the default new-file path lazily,
 * from the wizard context or the project.
 */
package com.m7.wide.eclipse.project.facet;

import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.resources.ResourceKeys;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.wst.common.project.facet.ui.IWizardContext;

public class ConfigurationBlock {
	/**
	 * Host page; setMessage and getShell act only when this is a PropertyPage or a WizardPage, and
	 * do nothing useful for any other object.
	 */
	protected Object mSource;
	protected PropertiesConfig mConfig;
	protected boolean mIsEdit;
	protected IProject mProject;
	protected boolean mNoneOption = false;
	/**
	 * One of the three mode constants below, set once in the constructor and switched on by
	 * createControl and transferStateToConfig.
	 */
	protected int mType;

	protected static final int INSTALL_NEW = 0;
	protected static final int INSTALL_EXISTING = 1;
	protected static final int EDIT_EXISTING = 2;

	/* input controls */
	protected Composite mInstallNewParent;
	/**
	 * With the none option in INSTALL_NEW, mInstallNew and mInstallNewNone are stacked pages of
	 * mInstallNewParent; mInstallNewNone is made the top control, so its radios are what is shown.
	 */
	protected Composite mInstallNew;
	protected Composite mInstallNewNone;
	/**
	 * Becomes true only once the stacked radio page is built, which lets transferStateToConfig
	 * read mNoneButton in INSTALL_NEW only when it exists and is shown.
	 */
	protected boolean mShowInstallNewNone = false;
	protected Button mCreateButton;
	protected Text mNewFile;
	protected Text mNewFile2;
	/**
	 * Resolved path of the file to create; set by createInstallExisting or lazily by setVisible,
	 * and null until one of them runs.
	 */
	protected String mDefaultNewFile;
	protected Button mExistingButton;
	protected Text mExistingFile;
	protected Button mExistingBrowseButton;
	protected Button mNoneButton;

	/**
	 * Result of the last validateInput run, consumed by setMessage; null with NONE means no
	 * message.
	 */
	protected String mMessage;
	protected int mMessageType;
	/**
	 * Compared without a leading dot, since both validateInput and the file filter take the text
	 * after the last dot.
	 */
	protected String mExtension;
	protected String mLabel;

	public ConfigurationBlock(Object source, PropertiesConfig config, boolean isEdit, IProject project){
		mSource = source;
		mConfig = config;
		mIsEdit = isEdit;
		mProject = project;

		// isEdit true always gives EDIT_EXISTING, whatever the project; otherwise a null project
		// gives INSTALL_NEW and a non-null one gives INSTALL_EXISTING.
		if ((mProject == null) && (!mIsEdit))
			mType = INSTALL_NEW;
		else if ((mProject != null) && (!mIsEdit))
			mType = INSTALL_EXISTING;
		else
			mType = EDIT_EXISTING;

		// Read once here; validateInput and ExtensionFileFilter call equals on mExtension, so it
		// needs a value before either runs.
		mExtension = mConfig.getStringDefaultProperty("CONFIG_FILE_EXTENSION");
		mLabel = mConfig.getStringDefaultProperty("CONFIG_FILE_LABEL");		
	}

	public void setNoneOption(boolean noneOption){
		mNoneOption = noneOption;
	}

	public void transferStateToConfig(){
		switch(mType){
		case INSTALL_NEW:
			// All three checks must hold to pick NO_FILE; otherwise NEW_FILE is stored with
			// mDefaultNewFile, which is still null if setVisible has not run in this mode.
			if ((mNoneButton != null) && (mShowInstallNewNone) && (mNoneButton.getSelection())){
				mConfig.setStringProperty("CONFIG_FILE_TYPE", "NO_FILE");//$NON-NLS-1$ //$NON-NLS-2$
				mConfig.setStringProperty("CONFIG_FILE", null); //$NON-NLS-1$
			}
			else{
				mConfig.setStringProperty("CONFIG_FILE_TYPE", "NEW_FILE");//$NON-NLS-1$ //$NON-NLS-2$
				mConfig.setStringProperty("CONFIG_FILE", mDefaultNewFile); //$NON-NLS-1$
			}
			break;
		case EDIT_EXISTING:
			mConfig.setStringProperty("CONFIG_FILE_TYPE", "EXISTING_FILE"); //$NON-NLS-1$ //$NON-NLS-2$
			mConfig.setStringProperty("CONFIG_FILE", mExistingFile.getText());//$NON-NLS-1$
			break;
		case INSTALL_EXISTING:
			// Create takes priority over existing; NO_FILE is stored only when neither of those
			// two radios is selected.
			if (mCreateButton.getSelection()){
				mConfig.setStringProperty("CONFIG_FILE_TYPE", "NEW_FILE");//$NON-NLS-1$ //$NON-NLS-2$
				mConfig.setStringProperty("CONFIG_FILE", mDefaultNewFile); //$NON-NLS-1$
			}
			else if (mExistingButton.getSelection()){
				mConfig.setStringProperty("CONFIG_FILE_TYPE", "EXISTING_FILE");//$NON-NLS-1$ //$NON-NLS-2$
				mConfig.setStringProperty("CONFIG_FILE", mExistingFile.getText());//$NON-NLS-1$
			}
			else{
				mConfig.setStringProperty("CONFIG_FILE_TYPE", "NO_FILE");//$NON-NLS-1$ //$NON-NLS-2$
				mConfig.setStringProperty("CONFIG_FILE", null); //$NON-NLS-1$
			}
			break;
		default:
			assert false;
		}
	}


	/**
	 * Widgets go straight into parent and each row's spans total three columns (3, or 1 + 2), so
	 * parent needs a three-column GridLayout; the same parent is returned.
	 */
	public Composite createControl(Composite parent){
		switch(mType){
		case INSTALL_NEW:
			createInstallNew(parent);
			break;
		case EDIT_EXISTING:
			createEditExisting(parent);
			break;
		case INSTALL_EXISTING:
			createInstallExisting(parent);
			break;
		default:
			assert false;
		}	
		return parent;
	}	

	protected void createInstallNew(Composite parent){
		if (mNoneOption){
			// The stack is given a span of three so it fills a whole row of the parent's grid.
			mInstallNewParent = new Composite(parent, SWT.NONE);
			mInstallNewParent.setLayout(new StackLayout());
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			mInstallNewParent.setLayoutData(gd);
			
			mInstallNew = new Composite(mInstallNewParent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			layout.numColumns = 3;
			mInstallNew.setLayout(layout);
			
			mInstallNewNone = new Composite(mInstallNewParent, SWT.NONE);
			layout = new GridLayout();
			layout.marginWidth = 0;
			layout.numColumns = 3;
			mInstallNewNone.setLayout(layout);
			
			mCreateButton = new Button(mInstallNewNone, SWT.RADIO);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			mCreateButton.setLayoutData(gd);
			mCreateButton.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "create.new", mLabel)); //$NON-NLS-1$
			mCreateButton.addSelectionListener(new SelectionListener(){
				public void widgetSelected(SelectionEvent e) {
					radioSelected();
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}			
			});

			mNewFile = new Text(mInstallNewNone, SWT.BORDER | SWT.READ_ONLY);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalIndent = 20;
			gd.horizontalSpan = 3;
			mNewFile.setLayoutData(gd);
			// Shows the raw default until setVisible replaces it with the resolved path.
			mNewFile.setText(mConfig.getStringDefaultProperty("CONFIG_FILE")); //$NON-NLS-1$
			
			mNoneButton = new Button(mInstallNewNone, SWT.RADIO);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			mNoneButton.setLayoutData(gd);
			mNoneButton.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "none", mLabel)); //$NON-NLS-1$
			
			// Redirects the label and read-only field below into the mInstallNew page instead of
			// the outer parent.
			parent = mInstallNew;
			mShowInstallNewNone = true;
			((StackLayout) mInstallNewParent.getLayout()).topControl = mInstallNewNone;
		}
		
		// Label plus field take 1 + 2 columns; the field only displays the path and is refreshed
		// by setVisible.
		Label label = new Label(parent, SWT.NONE);
		GridData gd = new GridData();
		label.setLayoutData(gd);
		label.setText(mLabel + ":"); //$NON-NLS-1$

		mNewFile2 = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		mNewFile2.setLayoutData(gd);		
		mNewFile2.setText(mConfig.getStringDefaultProperty("CONFIG_FILE")); //$NON-NLS-1$
	}

	protected void createInstallExisting(Composite parent){
		mCreateButton = new Button(parent, SWT.RADIO);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		mCreateButton.setLayoutData(gd);
		mCreateButton.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "create.new", mLabel)); //$NON-NLS-1$
		mCreateButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				radioSelected();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}			
		});

		mNewFile = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = 20;
		gd.horizontalSpan = 2;
		mNewFile.setLayoutData(gd);
		String path = mConfig.getStringDefaultProperty("CONFIG_FILE"); //$NON-NLS-1$
		// The default is passed through FacetUtil.replacePath with the project, shown and kept in
		// mDefaultNewFile, so setVisible later skips recomputing it.
		mDefaultNewFile = FacetUtil.replacePath(mProject, path);
		mNewFile.setText(mDefaultNewFile);
		mNewFile.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});

		mExistingButton = new Button(parent, SWT.RADIO);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		mExistingButton.setLayoutData(gd);
		mExistingButton.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "use.existing", mLabel)); //$NON-NLS-1$
		mExistingButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				radioSelected();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}			
		});

		mExistingFile = new Text(parent, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = 20;
		gd.horizontalSpan = 2;
		mExistingFile.setLayoutData(gd);		
		mExistingFile.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				validateInput();
			}			
		});

		mExistingBrowseButton = new Button(parent, SWT.PUSH);
		gd = new GridData();
		mExistingBrowseButton.setLayoutData(gd);
		mExistingBrowseButton.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "browse")); //$NON-NLS-1$
		mExistingBrowseButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				// Keeps the current text when the dialog is cancelled, because
				// selectConfigurationFile returns null then.
				String file = selectConfigurationFile(getShell(), mExistingFile.getText());
				if (file != null)
					mExistingFile.setText(file);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}				
		});

		if (mNoneOption){
			mNoneButton = new Button(parent, SWT.RADIO);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			mNoneButton.setLayoutData(gd);
			mNoneButton.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "none", mLabel)); //$NON-NLS-1$
			// Created but hidden in this mode, so the user can only pick create or existing here.
			mNoneButton.setVisible(false);
		}


		// If the default file already exists in the project, creating it is blocked by disabling
		// its radio and field.
		boolean defaultExists = (mProject.findMember(mNewFile.getText()) != null);
		if (defaultExists){
			mCreateButton.setEnabled(false);
			mNewFile.setEnabled(false);
		}

		// Initial choice in order: a stored CONFIG_FILE selects existing with that path; else an
		// existing default selects existing with the default, e.g. a present "config.xml" fills
		// the field with "config.xml"; else create is selected.
		String configFile = mConfig.getStringProperty("CONFIG_FILE"); //$NON-NLS-1$
		if ((configFile != null) && (configFile.length() > 0)){
			mExistingButton.setSelection(true);
			mExistingFile.setText(configFile);
		}
		else if (defaultExists){
			mExistingButton.setSelection(true);
			mExistingFile.setText(mNewFile.getText());
		}
		else
			mCreateButton.setSelection(true);

		// Syncs enabled states and runs the first validation so the host page is correct before
		// any user input.
		radioSelected();
	}

	protected void createEditExisting(Composite parent){
		Label label = new Label(parent, SWT.NONE);
		label.setText(mLabel + ":"); //$NON-NLS-1$
		mExistingFile = new Text(parent, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		mExistingFile.setLayoutData(gd);		
		mExistingFile.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				validateInput();
			}			
		});

		mExistingBrowseButton = new Button(parent, SWT.PUSH);
		mExistingBrowseButton.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "browse")); //$NON-NLS-1$
		mExistingBrowseButton.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e) {
				String file = selectConfigurationFile(getShell(), mExistingFile.getText());
				if (file != null)
					mExistingFile.setText(file);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}				
		});

		String configFile = mConfig.getStringProperty("CONFIG_FILE"); //$NON-NLS-1$
		if ((configFile != null) && (configFile.length() > 0))
			mExistingFile.setText(configFile);
	}

	/**
	 * Null checks are needed because EDIT_EXISTING has no radio buttons and INSTALL_NEW creates
	 * only the create radio, and that only with the none option.
	 */
	protected void radioSelected(){
		if (mExistingButton != null){
			boolean isExisting = mExistingButton.getSelection();
			mExistingFile.setEnabled(isExisting);
			mExistingBrowseButton.setEnabled(isExisting);
		}

		if (mCreateButton != null){
			boolean isNew = mCreateButton.getSelection();
			mNewFile.setEnabled(isNew);
		}

		validateInput();
	}	

	/**
	 * Opens a tree of the project's resources and returns the chosen file's project-relative path,
	 * or null when the dialog is not closed with OK.
	 */
	private String selectConfigurationFile(Shell shell, String initFile){
		WorkbenchLabelProvider lp = new WorkbenchLabelProvider();
		WorkbenchContentProvider cp = new WorkbenchContentProvider();
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, lp, cp);
		dialog.setValidator(getXmlValidator());
		dialog.setTitle(mLabel);
		dialog.setMessage(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "select", mLabel)); //$NON-NLS-1$
		// Files with another extension are hidden, while folders stay visible so the tree can
		// still be browsed.
		dialog.addFilter(new ExtensionFileFilter());
		dialog.setInput(mProject);
		dialog.setAllowMultiple(false);
		// The current text is looked up in the project; a path that is not found gives no initial
		// selection.
		dialog.setInitialSelection(mProject.findMember(initFile));
		if (dialog.open() == IDialogConstants.OK_ID){
			Object [] elements = dialog.getResult();
			IPath [] res = new IPath[elements.length];
			assert res.length == 1;
			IResource elem = (IResource) elements[0];
			return elem.getProjectRelativePath().toString();
		}
		return null;
	}

	/**
	 * A path is checked only when the text is non-empty and there is either no existing radio
	 * (EDIT_EXISTING) or it is selected; an empty field with existing selected is an error.
	 */
	protected void validateInput(){
		mMessage = null;
		mMessageType = IMessageProvider.NONE;

		IPath existingPath = null;
		if ((mExistingFile != null) && (mExistingFile.getText().length() > 0)
				&& ((mExistingButton == null) || mExistingButton.getSelection()))
			existingPath = new Path(mExistingFile.getText());

		if (existingPath != null){
			// A wrong extension is only a warning; e.g. with extension "xml", "a.txt" warns.
			if (!mExtension.equals(existingPath.getFileExtension())){
				mMessage = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "invalid.extension", mLabel, mExtension); //$NON-NLS-1$
				mMessageType = IMessageProvider.WARNING;
			}

			// Runs after the extension check, so a missing file's error replaces any warning: an
			// absent "a.txt" shows only the not-exists error.
			if ((mProject != null) && (mProject.findMember(existingPath) == null)){
				mMessage = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "invalid.not.exists", mLabel, mExtension); //$NON-NLS-1$
				mMessageType = IMessageProvider.ERROR;
			}
		}
		else if ((mExistingButton != null) && (mExistingButton.getSelection())){
			mMessage = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.facetBaseName(), "invalid.select", mLabel); //$NON-NLS-1$
			mMessageType = IMessageProvider.ERROR;
		}
		setMessage();
	}

	protected void setMessage(){
		// Only ERROR blocks the page; a warning is shown but the page stays valid or complete.
		boolean canFinish = (mMessageType != IMessageProvider.ERROR);
		if (mSource instanceof PropertyPage){
			((PropertyPage) mSource).setMessage(mMessage, mMessageType);
			((PropertyPage) mSource).setValid(canFinish);
		}
		else if (mSource instanceof WizardPage){
			((WizardPage) mSource).setMessage(mMessage, mMessageType);
			((WizardPage) mSource).setPageComplete(canFinish);
		}
	}

	protected Shell getShell(){
		if (mSource instanceof PropertyPage)
			return ((PropertyPage) mSource).getShell();
		else if (mSource instanceof WizardPage)
			return ((WizardPage) mSource).getShell();
		else
			assert false;
		return null;
	}

	public void setVisible(IWizardContext context){
		// Computed once; INSTALL_NEW has no project yet, so the path is resolved against the
		// wizard context instead, then pushed into whichever display fields exist.
		if (mDefaultNewFile == null){
			String path = mConfig.getStringDefaultProperty("CONFIG_FILE"); //$NON-NLS-1$
			if (mType == INSTALL_NEW)
				path = FacetUtil.replacePath(context, path);
			else
				path = FacetUtil.replacePath(mProject, path);
			mDefaultNewFile = path;
			if (mNewFile != null)
				mNewFile.setText(path);
			if (mNewFile2 != null)
				mNewFile2.setText(path);
		}
	}	

	/**
	 * Non-file elements always pass; a file passes only when the text after its last dot equals
	 * mExtension, case-sensitively, so "a.b.xml" passes for "xml" and "README" never does.
	 */
	protected class ExtensionFileFilter extends ViewerFilter {
		public boolean select(Viewer viewer, Object parent, Object element) {
			if (element instanceof IFile){
				IFile file = (IFile) element;
				String name = file.getName();
				int detIndex = name.lastIndexOf('.');
				return ((detIndex != -1) && mExtension.equals(name.substring(detIndex + 1)));
			}
			return true;
		}
	}
	
	/**
	 * OK when the first selected element is a file; a null or empty selection, or a folder first,
	 * gives ERROR, which keeps the dialog from accepting it. Both statuses carry an empty message.
	 */
	protected ISelectionStatusValidator getXmlValidator(){
        return new ISelectionStatusValidator(){
                public IStatus validate (Object[] selection){
                        if (selection != null && selection.length >= 1 && selection[0] instanceof IFile)
                        {
                                return new Status(IStatus.OK, "org.eclipse.core.runtime", IStatus.OK, "", null);  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
                        }
                        else
                        {
                                return new Status(IStatus.ERROR, "org.eclipse.core.runtime", IStatus.ERROR, "", null);  //$NON-NLS-1$//$NON-NLS-2$  //$NON-NLS-3$      
                        }
                }
        };
}
}
