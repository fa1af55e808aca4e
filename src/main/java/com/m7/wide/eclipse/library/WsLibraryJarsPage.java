/*
 * Wizard page where the user checks which jars of a web service library to use, shown as a
 * two-level tree of group names and their LibraryJar entries. Each time the page is shown,
 * setVisible either downloads and unzips the library into the scratch location (after a license
 * prompt) or uses the configured local locations. initViewer then resolves every jar to a File and
 * pre-checks the tree. Check events flow through viewerStateChanged and refreshGroup, which keep
 * each group node checked, unchecked or gray to match its children. createControl must run before
 * setVisible and getSelectedJars, because it creates mViewer.
 */
package com.m7.wide.eclipse.library;

import com.bea.workshop.common.util.fileio.EclipseFileUtil;
import com.m7.util.FileUtil;
import com.m7.util.JarUtil;
import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.dialog.LicenseAcceptanceDialog;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.webapp.jarlib.JarLibInfo;
import com.m7.wide.webapp.jarlib.JarLibInfo.LibraryJar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page to define all jars (container libraries) the new web service
 * library contains.
 * <li>
 * The jars are grouped according the descriptor.
 * <li>
 * The library is downloaded to local disk the first time a new webservice
 * library is created.
 * <li>
 * Select group will automatically select all it's children.
 */
public class WsLibraryJarsPage extends WizardPage {
	private WsLibraryConfig mConfig;
	/**
	 * In edit mode a name field is shown and pre-checked jars come from the configured library
	 * jars instead of the required flags.
	 */
	private boolean mEdit;
	/**
	 * Created only in edit mode, so validateInput must not run otherwise.
	 */
	private Text mNameText;
	private CheckboxTreeViewer mViewer;
	private Text mDescription;
	/**
	 * Result of the last license prompt, written only when a download is about to start.
	 */
	private boolean mAcceptLicense;

	/**
	 * The title is resolved once from the label in the config passed here, so a later setConfig
	 * does not change it.
	 */
	public WsLibraryJarsPage(WsLibraryConfig config, boolean isEdit) {
		super("WsLibraryJarsPage");
		String key = isEdit ? "library.edit.title"
				: "library.new.title";
		setTitle(NitroxResourceUtil.getInstance().getMessage(
				ResourceKeys.facetBaseName(), key, config.getLibraryLabel()));
		mConfig = config;
		mEdit = isEdit;
	}

	public void setConfig(WsLibraryConfig config) {
		mConfig = config;
	}

	/**
	 * Checked group nodes are Strings and are skipped, so only jar leaves contribute. The Files
	 * returned are the ones initViewer assigned.
	 */
	public List getSelectedJars() {
		List list = new ArrayList();
		Object[] obj = mViewer.getCheckedElements();
		for (int i = 0, n = obj.length; i < n; i++) {
			if (obj[i] instanceof LibraryJar) {
				LibraryJar jar = (LibraryJar) obj[i];
				list.add(jar.getJarFile());
			}
		}
		return list;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		if (mEdit) {
			Label nameLabel = new Label(composite, SWT.NONE);
			nameLabel.setText(NitroxResourceUtil.getInstance().getMessage(
					ResourceKeys.facetBaseName(), "library.new.name"));
			mNameText = new Text(composite, SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			mNameText.setLayoutData(gd);
			mNameText.setText(mConfig.getLibraryName() == null ? ""
					: mConfig.getLibraryName());
			mNameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					mConfig.setLibraryName(mNameText.getText());
					validateInput();
				}
			});
		}
		Label label = new Label(composite, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		label.setText(NitroxResourceUtil.getInstance().getMessage(
				ResourceKeys.facetBaseName(), "library.edit.library",
				mConfig.getLibraryLabel()));

		mViewer = new CheckboxTreeViewer(composite, 2176);
		mViewer.getTree().setFont(parent.getFont());
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		// Size hints of 55 characters by 15 lines give the tree a usable minimum size inside the
		// two-column grid.
		gd.widthHint = convertWidthInCharsToPixels(55);
		gd.heightHint = convertHeightInCharsToPixels(15);
		mViewer.getTree().setLayoutData(gd);

		mViewer.setLabelProvider(new JarLibLabelProvider());
		mViewer.setContentProvider(new JarLibContentProvider());
		// Selecting a group or an empty selection clears the description, because only LibraryJar
		// carries one.
		mViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) mViewer
						.getSelection();
				Object obj = selection.getFirstElement();
				String desc = null;
				if (obj instanceof LibraryJar) {
					LibraryJar jar = (LibraryJar) obj;
					desc = jar.getJarDescription();
				}
				mDescription.setText(desc == null ? "" : desc);
			}
		});
		// Every user click is routed through viewerStateChanged so the group check state stays
		// consistent.
		mViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				Object obj = event.getElement();
				boolean checked = event.getChecked();
				viewerStateChanged(obj, checked);
			}
		});

		label = new Label(composite, SWT.NONE);
		gd = new GridData();
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		label.setText(NitroxResourceUtil.getInstance().getMessage(
				ResourceKeys.facetBaseName(), "library.edit.description"));

		mDescription = new Text(composite, SWT.BORDER | SWT.WRAP
				| SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.heightHint = 3 * mDescription.getLineHeight();
		mDescription.setLayoutData(gd);

		setControl(composite);

		// The page starts incomplete; it only becomes completable through setMessage, called from
		// setVisible or validateInput.
		setPageComplete(false);
	}

	/**
	 * Checking a group applies the same state to its whole subtree and clears gray. Checking a
	 * single jar instead recomputes only the group that owns it.
	 */
	private void viewerStateChanged(Object obj , boolean checked) {
		if( obj instanceof String ) {
			mViewer.setGrayChecked(obj, false);
			mViewer.setSubtreeChecked(obj, checked);
		} else if( obj instanceof LibraryJar) {
			JarLibInfo info = mConfig.getJarLibInfo();
			String groupName = info.getLibraryJarGroup((LibraryJar)obj);
			refreshGroup(info, groupName);
		}
	}

	private void refreshAllGroups() {
		/*
		 * Refresh all groups according their children checked state.
		 */
		JarLibInfo info = mConfig.getJarLibInfo();
		List list = info.getGroupNames();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			String groupName = (String) iter.next();
			refreshGroup(info, groupName);
		}
	}
	
	/**
	 * Counts the checked jars of the group. For example, with 3 jars: 0 checked leaves the group
	 * unchecked, 3 makes it fully checked, and 2 makes it checked and gray. An empty group counts
	 * 0 equal to size 0, and the first branch leaves it unchecked.
	 */
	private void refreshGroup(JarLibInfo info,String groupName) {
		List list = info.getRequiredJars(groupName);
		int count = 0;
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			if (mViewer.getChecked(iter.next())) {
				count++;
			}
		}
		if (count == 0) {
			mViewer.setGrayChecked(groupName, false);
			mViewer.setChecked(groupName, false);
		} else if (count == list.size()) {
			mViewer.setGrayChecked(groupName, false);
			mViewer.setChecked(groupName, true);
		} else {
			mViewer.setGrayChecked(groupName, true);
			mViewer.setChecked(groupName, true);
		}
	}

	/**
	 * Returns true without any dialog when the descriptor has no license file or the file is
	 * absent. When the dialog throws IOException, it logs the error and also falls through to
	 * true.
	 */
	private boolean promptLicense(JarLibInfo info) {
		File licenseFile = info.getLicense();
		if (licenseFile != null && licenseFile.exists()) {
			String label = mConfig.getLibraryLabel();
			String title = NitroxResourceUtil.getInstance().getMessage(
					ResourceKeys.facetBaseName(), "library.edit.license.title",
					label);
			String description = NitroxResourceUtil.getInstance().getMessage(
					ResourceKeys.facetBaseName(), "library.edit.license.desc",
					label);
			String url = FileUtil.getFileUrl(licenseFile).toExternalForm();
			try {
				return LicenseAcceptanceDialog.promptForLicense(getShell(), title,
						description, url);
			} catch (IOException e) {
				LogMgr.getUnhandledExceptionLogger().error(
						"WsLibraryJarsPage.promptLicense", e);
			}
		}
		return true;
	}

	/**
	 * Runs in the wizard container on a forked thread that cannot be cancelled, with -1 meaning
	 * unknown total work. The zip at getBeaUrl is copied into jarLibLocation, unzipped into the
	 * same folder, and then deleted. Any failure is wrapped as InvocationTargetException and
	 * propagates to the caller; InterruptedException is only logged.
	 */
	private void downloadJarLib(final File jarLibLocation) throws InvocationTargetException {
		try {
			getContainer().run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						monitor.beginTask(NitroxResourceUtil.getInstance().getMessage(
								ResourceKeys.facetBaseName(), "library.downloading"), -1);
						JarLibInfo info = mConfig.getJarLibInfo();
						String beaurl = info.getBeaUrl();
						File file = new File(jarLibLocation, info.getBeaUrlVersion() + ".zip");
						// The zip's parent is jarLibLocation itself, so this creates the target
						// folder before the write.
						file.getParentFile().mkdirs();
						// Remote URLs are streamed with UrlReader; anything else is treated as a
						// local path and copied.
						if (UrlUtil.isRemote(beaurl)) {
							UrlReader reader = new UrlReader(new URL(beaurl), false);
							reader.readContent(file);
						} else {
							FileUtil.copyFiles(new File(beaurl), file);
						}

						BufferedInputStream in = new BufferedInputStream(
								new FileInputStream(file));
						JarUtil.unjar(in, jarLibLocation);
						// The zip is removed only after a successful unjar, so a leftover zip in
						// the folder marks an unfinished earlier download.
						file.delete();
					} catch (Exception ex) {
						throw new InvocationTargetException(ex);
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InterruptedException e) {
			LogMgr.getUnhandledExceptionLogger().error("WsLibraryJarsPage.downloadJarLib", e);
		}
	}

	/**
	 * Each jar path is jarLib/jarName, or just jarName when jarLib is null. The jar is looked up
	 * in primaryDir first and in secondaryDir only if it is missing there. For example, jarLib
	 * "lib" and name "a.jar" under primary /x gives /x/lib/a.jar.
	 */
	private void initViewer(File primaryDir, File secondaryDir) {
		List checkedJars = new ArrayList();
		JarLibInfo info = mConfig.getJarLibInfo();
		List libraryJars = mConfig.getLibraryJars();
		List requiredJars = info.getAllRequiredJars();
		for (int i = 0, n = requiredJars.size(); i < n; i++) {
			LibraryJar libJar = (LibraryJar) requiredJars.get(i);
			String path;
			if (libJar.getJarLib() != null) {
				path = libJar.getJarLib() + "/" + libJar.getJarName();
			} else {
				path = libJar.getJarName();
			}
			
			File jarFile = new File(primaryDir, path);
			if (!jarFile.exists() && secondaryDir != null) {
				jarFile = new File(secondaryDir, path);
			}
			
			// A missing file is only logged; it is still assigned below, so the jar stays listed
			// and selectable.
			if ( ! jarFile.exists() ) {
				LogMgr.getInfoLogger().debug( "Missing library file: " + jarFile );
			}
			
			libJar.setJarFile(jarFile);
			// Edit mode restores the previous selection by File equality against the configured
			// jar list, while new mode pre-checks only required jars.
			if (mEdit) {
				if (libraryJars.contains(jarFile)) {
					checkedJars.add(libJar);
				}
			} else {
				if (libJar.isRequired()) {
					checkedJars.add(libJar);
				}
			}
		}
		// Groups are refreshed last because their checked or gray state is derived from the jar
		// check states set just before.
		mViewer.setInput(info.getGroupNames());
		mViewer.expandAll();
		mViewer.setCheckedElements(checkedJars.toArray());
		refreshAllGroups();
	}

	/**
	 * An empty name, or one already in the manager's library names, is an error that blocks page
	 * completion. Otherwise the message is cleared.
	 */
	private void validateInput() {
		int messageType = IMessageProvider.NONE;
		String message = null;
		String name = mNameText.getText();
		if (name != null && name.length() > 0) {
			List names = mConfig.getWsLibraryManager().getAllWsLibraryNames();
			if (names.contains(name)) {
				message = NitroxResourceUtil.getInstance().getMessage(
						ResourceKeys.facetBaseName(),
						"library.error.name.duplicate", name);
				messageType = IMessageProvider.ERROR;
			}
		} else {
			message = NitroxResourceUtil.getInstance().getMessage(
					ResourceKeys.facetBaseName(), "library.error.name.empty");
			messageType = IMessageProvider.ERROR;
		}
		setMessage(messageType, message);
	}
	
	/**
	 * Only ERROR blocks completion; NONE, or any other type, marks the page complete.
	 */
	private void setMessage(int messageType,String message) {
		boolean canFinish = messageType != IMessageProvider.ERROR;
		setMessage(message, messageType);
		setPageComplete(canFinish);
	}

	/**
	 * Runs on every show, so the tree and the message are rebuilt each time the page becomes
	 * visible. The download branch applies when isDownloadFromBea is set and the library lives in
	 * a folder under the scratch location named by getBeaUrlVersion. Otherwise the existing
	 * locations are used.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			int messageType = IMessageProvider.NONE;
			String message = null;
			Object[] params = { mConfig.getLibraryLabel(), mConfig.getLibraryName(),
					mConfig.getLibraryExactVersion() };
			setDescription(NitroxResourceUtil.getInstance().getMessage(
					ResourceKeys.facetBaseName(), "library.edit.desc", params));
			boolean downloadBea = mConfig.isDownloadFromBea();
			if(downloadBea) {
				JarLibInfo info = mConfig.getJarLibInfo();
				File scratchFile = mConfig.getDownloadScratchLocation();
				File jarLibFile = new File(scratchFile, info.getBeaUrlVersion());
				if(!mEdit) {
					File downloadedZipFile = new File(jarLibFile, info.getBeaUrlVersion() + ".zip");
					// A leftover zip means an unfinished download, so the folder is deleted to
					// force a fresh download. If the deletion fails, an error dialog is shown and
					// the folder remains, which skips the download below.
					if( downloadedZipFile.exists() ) {
						boolean deleteSucceeded;
						try {
							deleteSucceeded = EclipseFileUtil.deleteFile(jarLibFile);
						} catch (IOException e) {
							deleteSucceeded = false;
						}
						
						if (! deleteSucceeded) {
							String title = NitroxResourceUtil.getInstance().getMessage(
								ResourceKeys.facetBaseName(), "library.error.download.delete.title");
							String msg = NitroxResourceUtil.getInstance().getMessage(
								ResourceKeys.facetBaseName(), "library.error.download.delete.desc");
							IStatus status = new Status(IStatus.ERROR, "org.eclipse.core.runtime", 1, msg, null);
							ErrorDialog.openError(getShell(), title, title, status);
						}
					}
					
					// A folder left by an earlier complete download is reused without prompting
					// for the license again.
					if( ! jarLibFile.exists() ) {
						mAcceptLicense = promptLicense(info);
						if (mAcceptLicense) {
							try {
								downloadJarLib(jarLibFile);
								// The library location is set only when downloadJarLib returns
								// without throwing.
								mConfig.setLibraryLocation(jarLibFile); // successful download
                                
							} catch (InvocationTargetException e) {
								try {
									// The partial folder is removed so the next time the page is
									// shown, the download is retried.
									FileUtil.deleteFolder(jarLibFile);
								} catch (IOException ioex) {
                                    LogMgr.getUnhandledExceptionLogger().error(
                                            "WsLibraryJarsPage.downloadJarLib", ioex);
								}
                                LogMgr.getUnhandledExceptionLogger().error(
                                    "WsLibraryJarsPage.downloadJarLib", e);
								String title = NitroxResourceUtil.getInstance().getMessage(
										ResourceKeys.facetBaseName(), "library.error.download.title");
								String msg = NitroxResourceUtil.getInstance().getMessage(
										ResourceKeys.facetBaseName(), "library.error.download.desc",
										mConfig.getLibraryLabel());
								IStatus status = new Status(IStatus.ERROR,
										"org.eclipse.core.runtime", 1, msg, e.getTargetException());
								ErrorDialog.openError(getShell(), title, title, status);
								message = NitroxResourceUtil.getInstance().getMessage(
										ResourceKeys.facetBaseName(), "library.error.license.download",
										mConfig.getLibraryLabel());
								messageType = IMessageProvider.ERROR;
							}
						} else {
							 // Declining the license leaves no folder, so the tree stays empty and
							 // the error message blocks completion.
							 message = NitroxResourceUtil.getInstance().getMessage(
										ResourceKeys.facetBaseName(), "library.error.license.decline",
										mConfig.getLibraryLabel());
							 messageType = IMessageProvider.ERROR;
						}
					}
				} else {
					// In edit mode the download folder is expected to exist already, and no
					// download is attempted.
					assert jarLibFile.exists();
				}
				// When the folder is absent after a failed or declined download, the viewer is not
				// filled.
				if(jarLibFile.exists()) {
                    initViewer(jarLibFile,null);
				}
			} else {
				File existingLib = mConfig.getLibraryLocation();
				initViewer(existingLib,mConfig.getLibraryLocation2());
			}
			// Without an error from above, the page becomes complete here even in edit mode,
			// before any name validation.
			setMessage(messageType, message);
		}
		super.setVisible(visible);
	}

	/**
	 * Labels are file names, jar names, or group names through toString; no images are provided.
	 */
	static class JarLibLabelProvider implements ILabelProvider {

		public Image getImage(Object element) {
			return null;
		}

		public String getText(Object element) {
			if (element instanceof File) {
				return ((File) element).getName();
			} else if (element instanceof LibraryJar) {
				return ((LibraryJar) element).getJarName();
			} else {
				return element.toString();
			}
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}
	}

	class JarLibContentProvider implements ITreeContentProvider {
		/**
		 * Get required or optional jars according parent grouping name.
		 * @param parentElement the goupping name
		 * @return list of LibraryJar
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof String) {
				JarLibInfo info = mConfig.getJarLibInfo();
				List list = info.getRequiredJars((String) parentElement);
				return list.toArray();
			} else {
				return null;
			}
		}

		/**
		 * Jars report no parent, so the tree relies on getChildren from the group nodes only.
		 */
		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Every group claims children even if its jar list is empty, which shows an expand marker
		 * on it.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof String) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The input must be the List of group names set in initViewer; any other type fails the
		 * cast.
		 */
		public Object[] getElements(Object inputElement) {
			return ((List) inputElement).toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}
}
