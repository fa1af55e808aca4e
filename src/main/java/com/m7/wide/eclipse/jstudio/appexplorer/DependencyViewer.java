/*
 * Base for an Eclipse editor that shows an artifact's dependencies in a Swing panel embedded in
 * SWT, under a title bar with a filter popup. It listens both to the workbench selection service
 * and to the App Explorer outline view. Selected files and Java compilation units are mapped to
 * artifacts and passed to the abstract artifactSelected(artifact, force), which subclasses
 * implement to rebuild the view. The filter popup is rebuilt on each click from the current web
 * app's artifact type filters, an include reference filter and a file extension dialog. Each
 * filter choice writes a preference or the file filter, then calls artifactSelected with force set
 * so the view is redrawn. The static open reuses an editor already opened under ID before opening
 * a new one.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.swing.CheckedList;
import com.m7.util.FileUtil;
import com.m7.util.ObjectUtil;
import com.m7.util.SpringTableHelper;
import com.m7.util.StringUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.Location;
import com.m7.wide.LogMgr;
import com.m7.wide.PreferenceManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.doceditor.form.TitlePanel;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.SwtAwtContainer;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.source.syntaxhighlight.MlePartitionner;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.jstudio.appexplorer.ArtifactRefViewer;
import com.m7.wide.jstudio.appexplorer.ArtifactSelListener;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.Range;
import com.m7.wide.project.ArtifactRetriever;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactDefinition;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IArtifactDependencyViewer;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.webapp.WebApp;
import com.nwoods.jgo.JGoView;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

/**
 * Subclasses supply the graph view and where the file filter is stored, and decide in
 * artifactSelected(artifact, force) when to rebuild; this class handles the part lifecycle,
 * listener registration and the filter UI.
 */
public abstract class DependencyViewer extends EditorPart implements ArtifactSelListener, ArtifactRefViewer, IArtifactDependencyViewer, ISelectionListener
{
	/**
	 * When null, showInfo opens the file in a separate editor instead, and setDocumentFile does
	 * nothing.
	 */
	SourceViewer mSourceViewer;
		
	/**
	 * File currently loaded into mSourceViewer; setDocumentFile compares against it to skip
	 * reloading the same file.
	 */
	File mFile;
	WebProject mProject;
	SashForm mSach;
	Panel mSwingContainer;
	/**
	 * Center area below the title panel where the dependency view is placed.
	 */
	Panel mViewContainer;
	/**
	 * Anchor for the filter popup, which appears 10, 15 pixels from its corner.
	 */
	JButton mFilterButton;
	TitlePanel mTitlePanel;
	/**
	 * Artifact whose web app the filter menu reads and which the filter actions pass back to
	 * artifactSelected with force true; while null, the popup gets no items.
	 */
	IArtifact mArtifact;
	/**
	 * Registered with Plugin in createPartControl and unregistered in dispose.
	 */
	Composite mContainer;
	
	/**
	 * Used both to open this editor and to find an already opened one in getInstance.
	 */
	private static final String ID = "com.m7.wide.eclipse.appExplorer";
	
	private static final boolean USE_SRC_VIEW = false;
		
	public DependencyViewer()
	{
		// Registers only if the outline view already exists in the active page;
		// selectArtifactInExporerView registers again after it shows the view.
		AppExplorerOutlineView view = AppExplorerOutlineView.getExpolrerOutlineViewFromActivePage(false);
		
		if (view != null)
			view.addSelectionListner(this);
	}
	
	public void doSave(IProgressMonitor monitor)
	{}
	
	public void doSaveAs()
	{}
	
	public void gotoMarker(IMarker marker)
	{}
	
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// Any other input type fails initialization with PartInitException.
		if (!(input instanceof DependencyViewerEditorInput))
			throw new PartInitException("invalid input");
			
		DependencyViewerEditorInput wei = (DependencyViewerEditorInput) input;	
		setSite(site);
		setInput(input);
		setTitle(wei.getName());
		// Removed again in dispose; without that pairing the closed viewer would keep receiving
		// workbench selections.
		site.getWorkbenchWindow().getSelectionService().addSelectionListener(this);
	}
	
	public boolean isDirty()
	{
		return false;
	}
	
	public boolean isSaveAsAllowed()
	{
		return false;
	}
	
	public void createPartControl(Composite parent)
	{
		IEditorInput input = getEditorInput();
		// Nothing is built for other inputs, which init already rejects.
		if (!(input instanceof DependencyViewerEditorInput)) return;
			
		mContainer = new Composite(parent, SWT.NO_BACKGROUND);	
		
		mContainer.setLayout(new FillLayout());
		Plugin.addComposite(mContainer);
		
		// AWT panel bridged into the SWT composite; all Swing content goes inside it.
		mSwingContainer = SwtAwtContainer.createPanel(mContainer, "webExplorer");
				
		mViewContainer = new Panel();
		mViewContainer.setLayout(new BorderLayout());
		
		mTitlePanel = new TitlePanel(NitroxResourceUtil.getInstance().
			getMessage(ResourceKeys.baseName(), "dependency.title"));
		
		// Must run after mTitlePanel exists, since it adds the filter controls to its toolbar.
		setupFilters();
		
		mSwingContainer.setLayout(new BorderLayout(0, 1));
		mSwingContainer.add(mTitlePanel, BorderLayout.NORTH);
		mSwingContainer.add(mViewContainer, BorderLayout.CENTER);
		
		// Revalidates so the AWT hierarchy lays out the components added after the bridge panel
		// was created.
		mSwingContainer.invalidate();
		mSwingContainer.validate();
	}
	
	private void setupFilters()
	{
		Image image = ImageCache.getImage(this, "view_menu.gif", ResourceKeys.baseClass());
				
		Action showfilterAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A new menu is built on every click, so check states follow the current
				// preferences rather than those at startup.
				JPopupMenu popupMenu = new JPopupMenu();
				updateFilters(popupMenu);
				SwingUtil.showPopupMenu(popupMenu, mFilterButton, 10, 15);
			}
		};
	
		String title =
			NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "filters.title");
			
		
		// Make it adapt with our theme	
		mFilterButton = new JButton("", new ImageIcon(image));
		mFilterButton.setContentAreaFilled(false);
		mFilterButton.setBorderPainted(false);
		mFilterButton.setToolTipText(
			NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "filters.tooltip"));
		
		mFilterButton.addActionListener(showfilterAction);		
		WideEnv.getEnv().getFormUIManager().adapt(mFilterButton);
				
		image = ImageCache.getImage(this, "filter.gif", ResourceKeys.baseClass());
		mTitlePanel.getToolBar().add(new JLabel(new ImageIcon(image)));
		
		JLabel label = new JLabel(title);
		label.setBorder(new EmptyBorder(0, 3, 0, 0));
		mTitlePanel.getToolBar().add(label);
			
		// Right padding of 10 pixels keeps the button off the toolbar's edge.
		mFilterButton.setBorder(new EmptyBorder(0, 0, 0, 10));		
		mTitlePanel.getToolBar().add(mFilterButton);
	}
	
	private void updateFilters(JPopupMenu filterMenu)
	{
		if (mArtifact == null)
			return;
			
		// Get all artifact types
		WebApp webApp = mArtifact.getWebApp();
		if (webApp == null)
			webApp = mArtifact.getProject().getWebApp(0);
			
		// Keys are artifact type strings and values are Booleans giving each type's checked state.
		Map map = ArtifactController.getArtifactController().getXaminerFilters(webApp);
		
		// Items sort by the display name of their action; two types with the same display name
		// compare equal, so the TreeSet keeps only the first.
		SortedSet filters = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2)
			{
				JCheckBoxMenuItem c1 = (JCheckBoxMenuItem) o1;
				JCheckBoxMenuItem c2 = (JCheckBoxMenuItem) o2;
				XaminerFilterAction x1 = (XaminerFilterAction) c1.getAction();
				XaminerFilterAction x2 = (XaminerFilterAction) c2.getAction();
				return ((String) x1.getValue(Action.NAME)).compareTo((String) x2.getValue(Action.NAME));
			}
		});
				
		for (Iterator iterMap = map.entrySet().iterator(); iterMap.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iterMap.next();
			String type = (String) entry.getKey();	
			boolean checked = ((Boolean) entry.getValue()).booleanValue();
			
			JCheckBoxMenuItem cbmI = new JCheckBoxMenuItem();
			XaminerFilterAction action = new XaminerFilterAction(type, checked, webApp);		
			cbmI.setAction(action);
			cbmI.setState(checked);
			filters.add(cbmI);	
		}
						
		// Adding contents
		for (Iterator iterMenuItems = filters.iterator(); (iterMenuItems.hasNext());) {
			filterMenu.add((JCheckBoxMenuItem) iterMenuItems.next());
		}	
		
		// Resulting order: type filters, separator, reference type filters (which close with their
		// own separator), then the file filter entry.
		filterMenu.addSeparator();
		addRefTypeFilters(filterMenu);
		filterMenu.add(new FileFilterAction());
	}
	
	private void addRefTypeFilters(JPopupMenu filterMenu)
	{
		// Sorted like the type filters, though only the include filter is added here.
		SortedSet filters = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2)
			{
				JCheckBoxMenuItem c1 = (JCheckBoxMenuItem) o1;
				JCheckBoxMenuItem c2 = (JCheckBoxMenuItem) o2;
				XaminerRefTypeFilterAction x1 = (XaminerRefTypeFilterAction) c1.getAction();
				XaminerRefTypeFilterAction x2 = (XaminerRefTypeFilterAction) c2.getAction();
				return ((String) x1.getValue(Action.NAME)).compareTo((String) x2.getValue(Action.NAME));
			}
		});
					
		PreferenceManager pm = WideEnv.getEnv().getPreferenceManager();
		
		// Defaults to checked when the preference has never been set.
		boolean checked = pm.getBoolean("Xaminer_include_filter", true);
		JCheckBoxMenuItem cbmI = new JCheckBoxMenuItem();
		XaminerRefTypeFilterAction action = 
			new XaminerRefTypeFilterAction(2, checked);
		cbmI.setAction(action);
		cbmI.setState(checked);
		filters.add(cbmI);	
										
		// Adding ref types
		for (Iterator iterMenuItems = filters.iterator(); (iterMenuItems.hasNext());) {
			filterMenu.add((JCheckBoxMenuItem) iterMenuItems.next());
		}	
		
		filterMenu.addSeparator();
	}
	
	public Object getAdapter(Class key)
	{	
		// No adapters are offered for any key.
		return null;
	}
	
	/**
	 * Replaces the viewer's document with a new one whenever the file changes; a null or missing
	 * file leaves an empty document, and content is decoded with the platform default charset.
	 */
	protected void setDocumentFile(File file) throws IOException
	{
		if (mSourceViewer == null)
			return;
			
		// The same file, including null twice, keeps the current document and selection.
		if (ObjectUtil.equalObjects(file, mFile))
			return;
			
		Document doc = new Document();
		mSourceViewer.setDocument(doc);
		if (file != null && file.exists())
		{
			byte[] ba = FileUtil.readFile(file);
			String result = new String(ba);
	
			// The partitioner is connected before the text is set, so partitions are computed over
			// the whole content.
			MlePartitionner partionner = new MlePartitionner(null);
			partionner.connect(doc);
			doc.setDocumentPartitioner(partionner);	
			doc.set(result);
		}
		
		// Recorded even when the file does not exist, so a repeated call with that file is
		// skipped.
		mFile = file;
	}
	
	public void centerOnFile(File file) 
	{
		// Each lookup that yields nothing ends the call silently; a retrieval exception is only
		// logged and also ends with no selection.
		WebProject project = ProjectManager.getProjectManager().getProjectForFile(file, true);
		if (project == null)
			return;
			
		IArtifactRetriever retreiver = project.getArtifactRetriever();
		if (retreiver == null)
			return;
			
		IFileArtifact fa = null;
		try
		{
			fa = retreiver.getFileArtifact(file);
		}
		catch (ArtifactException e)
		{
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
			
		if (fa != null)
			selectArtifactInExporerView(fa);		
	}
	
	private void selectArtifactInExporerView(IFileArtifact fa)
	{
		// Shows the App Explorer view, selects the artifact in its tree, then notifies this viewer
		// directly.
		IWorkbenchPage page = getSite().getWorkbenchWindow().getActivePage();
		if (page == null)
			return;   
		
		try
		{
			page.showView("com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerOutlineView");
			
			AppExplorerOutlineView view = AppExplorerOutlineView.getExpolrerOutlineViewFromActivePage(false);
			view.addSelectionListner(this);
			assert (view != null);
			
			view.selectFile(fa);
			artifactSelected(fa);

		}
		catch (PartInitException e)
		{
			LogMgr.getUnhandledExceptionLogger().error(e);
		}		
	}
	
	public void showInfo(File file, int offset, int length)
	{		
		// Without a source viewer, the location is opened in a regular editor instead.
		if (mSourceViewer == null)
		{
			openAndShow(file, offset, length);
			return;
		}	
		
		try
		{
			setDocumentFile(file);
			mSourceViewer.setSelectedRange(offset, length);
			// The range is revealed only once the text widget has a nonzero width.
			if (mSourceViewer.getTextWidget().getClientArea().width > 0)
				mSourceViewer.revealRange(offset, length);
		}
		catch (Throwable e)
		{
			// Any failure while loading or selecting is logged, not rethrown.
			LogMgr.getUnhandledExceptionLogger().error("showInfo", e); //$NON-NLS-1$
		}
	}
	
	private void openAndShow(File file, int offset, int length)
	{
		try
		{
			URL url = file.toURL();

			// For example offset 120 and length 8 open the editor at that location, and the active
			// pane then also gets Range(120, 8) as its selection.
			Location location = new Location();
			location.setUrl(url);
			location.setOffset(offset);
			location.setLength(length);
		
			WideEnv.getEnv().openEditor(location);
			DocEditor docEditor = WideEnv.getEnv().getOpenedEditor(url);
			if (docEditor != null)
			{
				EditorPane pane = docEditor.getActivePane();		
				if (pane != null)
					pane.setSelectionRange(new Range(offset, length));
			}
		}
		catch (Exception e)
		{
			LogMgr.getUnhandledExceptionLogger().error(e);
		}
	}
	
	public void dispose()
	{
		// Undoes both registrations: the selection service from init and the outline view from the
		// constructor or selectArtifactInExporerView.
		IWorkbenchWindow window = getSite().getWorkbenchWindow();
		
		if (window != null && window.getSelectionService() != null)
			window.getSelectionService().removeSelectionListener(this);

		AppExplorerOutlineView view = AppExplorerOutlineView.getExpolrerOutlineViewFromActivePage(false);
		if (view != null)
			view.removeSelectionListener(this);
			
		Plugin.removeComposite(mContainer);
		super.dispose();
	}
	
	public static DependencyViewer open()
	{
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page == null)
			return null;
            
		// An existing instance is returned, restored if needed; null comes back when there is no
		// active page or opening fails.
		DependencyViewer explorer = getInstance(true);		   
		if (explorer != null)
			return explorer;
			
		DependencyViewerEditorInput input = new DependencyViewerEditorInput();
		try
		{
			explorer = (DependencyViewer) page.openEditor(input, ID);
		}
		catch (PartInitException e)
		{
			LogMgr.getUnhandledExceptionLogger().error(e);				
		}			
	
		return explorer;	
	}
	
	public static DependencyViewer getInstance(boolean restore)
	{
		// restore is passed through to Util.getOpenedEditorsById; with no matching editor the
		// result is null.
		IEditorPart[] parts = Util.getOpenedEditorsById(ID, restore);
		if (parts.length == 0)
			return null;
	
		assert(parts.length == 1);
		return (DependencyViewer) parts[0];
	}
	
	public boolean isVisible()
	{
		// True only when this part is the active part of the active page.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page == null)
			return false;
				
		 return (page.getActivePart() == this);	
   }
	
	public void setVisible()
	{
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page == null)
			return;
            
		page.activate(this);
	}
	
	public void select(IArtifact artifact)
	{
		AppExplorerOutlineView view = AppExplorerOutlineView.getExpolrerOutlineViewFromActivePage(false);
		if (view != null)
			view.selectArtifact(artifact);
		// The view tells this viewer only of an artifact its tree selects, and a page that it lists as a
		// file (Show Dependencies from its context menu) leaves its selection empty; the same artifact
		// again rebuilds nothing.
		artifactSelected(artifact);
	}
	
	public void artifactSelected(IArtifact artifact)
	{	
		// Passes force false so the subclass may skip rebuilding for an unchanged artifact.
		artifactSelected(artifact, false); 
	}
	
	/**
	 * force true asks for a rebuild even for the same artifact; the filter actions use it after
	 * changing filter settings.
	 */
	protected abstract void artifactSelected(IArtifact artifact, boolean force); 
			
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
	{
		// The App Explorer tells this viewer of its own selections (artifactSelected); taking them
		// here too would select them in it again, without end.
		if (part instanceof AppExplorerOutlineView)
			return;
		if (selection.isEmpty() || !(selection instanceof IStructuredSelection))
			return;
		
		IStructuredSelection sel = (IStructuredSelection) selection;
		// Multiple selections are ignored; only a single element is followed.
		if (sel.size() != 1)
			return;
			
		Object selected = sel.getFirstElement();
		if (selected instanceof IFile)
		{
			IFile ifile = (IFile) selected;
			// The workspace file is turned into its filesystem location before lookup.
			File file = ifile.getLocation().toFile();
			selectFile(file);
		}
		else if (selected instanceof ICompilationUnit)
		{
			// Compilation units are followed through their primary type; units without one are
			// ignored.
			IType type = ((ICompilationUnit) selected).findPrimaryType();
			if (type != null)
			{
				String typeName = type.getFullyQualifiedName();
				selectType(typeName, ((ICompilationUnit) selected).getJavaProject().getProject());
			}
		}
	}
	
	public void selectFile(File file)
	{
		select(ArtifactRetriever.getArtifactByFile(file));
	}
	
	public void selectType(String typeName, IProject prj)
	{
		File projectFolder = prj.getLocation().toFile();
		// Projects unknown to the ProjectManager are ignored.
		WebProject project = ProjectManager.getProjectManager().getProject(projectFolder);
		
		if (project != null)
		{
			select(ArtifactRetriever.getArtifactByType(typeName, project));
		}
	}

	abstract public JGoView getJGoView();
	abstract public void setFileFilter(String filter);
	abstract public String getFileFilter();
	
	/**
	 * Menu entry for one artifact type; its checked state is captured when built, and a click
	 * stores the inverse.
	 */
	public class XaminerFilterAction extends AbstractAction
	{
		String mType;
		WebApp mWebApp;
		ArtifactDefinition mDef;
		boolean mChecked;

		public XaminerFilterAction(String artifactType, boolean checked, WebApp webApp)
		{
			mWebApp = webApp;
			mChecked = checked;
			mType = artifactType;
			mDef = getArtifactDefinition(mType);
			
			String name = mDef.getTypeName();
			putValue(Action.NAME, name);
			// An icon is set only when the definition supplies an icon URL.
			Image image = getImage(mDef.getIconUrl(null));
			if (image != null)
				putValue(SMALL_ICON, new ImageIcon(image));
		}
	
		public void actionPerformed(ActionEvent e)
		{
			PreferenceManager pm = WideEnv.getEnv().getPreferenceManager();
			// For a type named X, stores the toggled value under XAMINER_FILTER_X, then forces a
			// rebuild of the current artifact.
			pm.setBoolean("XAMINER_FILTER_" + mType, !mChecked);				
			DependencyViewer.this.artifactSelected(mArtifact, true);
		}
		
		private ArtifactDefinition getArtifactDefinition(String type)
		{
			// Looks up the type in the definitions registered for this action's web app.
			Map map = ArtifactController.getArtifactController().getArtifactDefinition(mWebApp);
			return (ArtifactDefinition) map.get(type);
		}
		
		
		private Image getImage(URL url)
		{
			if (url != null)
				return ImageCache.getImage(null, url, true);
			return null;
		}		
	}
	
	/**
	 * Menu entry for one reference type, checked state captured when built, toggled on click.
	 */
	public class XaminerRefTypeFilterAction extends AbstractAction
	{
		int mRefType;
		boolean mChecked;

		public XaminerRefTypeFilterAction(int refType, boolean checked)
		{
			mChecked = checked;
			mRefType = refType;
			putValue(Action.NAME, getName());
		}
		
		private Object getName()
		{
			String key = null;
			// Maps 2, 4 and 8 to message keys; any other value trips the assert when assertions
			// are enabled and otherwise yields a null name.
			if (mRefType == 2)
				key = "reftype.include";
			else if (mRefType == 4)
				key = "reftype.resource";
			else if (mRefType == 8)
				key = "reftype.taglib";
			else
				assert (false);
									
			if (key != null)
				return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), key);
			return null;		
		}
		
		public void actionPerformed(ActionEvent e)
		{
			PreferenceManager pm = WideEnv.getEnv().getPreferenceManager();
			
			String prefKey = null;
			// The same three values map to preference keys; any other value changes nothing and
			// triggers no rebuild.
			if (mRefType == 2)
				prefKey = "Xaminer_include_filter";
			else if (mRefType == 4)
				prefKey = "Xaminer_resource_filter";
			else if (mRefType == 8)
				prefKey = "Xaminer_tagdef_filter";
			else
				assert (false);
				
			if (prefKey != null)
			{
				pm.setBoolean(prefKey, !mChecked);				
				DependencyViewer.this.artifactSelected(mArtifact, true);
			}
		}
	}
	
	/**
	 * Opens a dialog for choosing file extensions and stores the result through setFileFilter.
	 */
	public class FileFilterAction extends AbstractAction
	{
		public FileFilterAction()
		{
			super(	
				NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "filter.action.title"),
				new ImageIcon(ImageCache.getImage(null, "filter.gif", ResourceKeys.baseClass())));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			String defaultExtesions =
				NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "filter.default");
			// The TreeSet sorts and drops duplicates: defaults jsp,html with current filter xml
			// give the list html, jsp, xml, with xml checked.
			TreeSet set = new TreeSet(StringUtil.strToList(defaultExtesions, ',', false));
			List checked = StringUtil.strToList(getFileFilter(), ',', true);
			if (checked != null && checked.size() > 0)
				set.addAll(checked);
			
			CheckedList originalList =
				new CheckedList(set == null ? Collections.EMPTY_LIST : new ArrayList(set));
			if (checked != null)
				originalList.setChecked(checked);

			String title =
				NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "filter.dlg.title");
			String desc =
				NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "filter.dlg.desc");
			FileFilterDialog dlg = new FileFilterDialog(originalList, title, desc);
			dlg.setVisible(true);
			if (!dlg.isCancelled())
			{
				// Checked entries and typed custom entries are merged; for example checked html
				// plus custom css,html store the filter css,html.
				List chList = dlg.getCheckboxList().getChecked();
				String customFilters = dlg.getCustomFilters();
				List customList = StringUtil.strToList(customFilters, ',', true);

				// Remove dups
				TreeSet finalSet = new TreeSet();
				if (chList != null)
					finalSet.addAll(chList);
				if (customList != null)
					finalSet.addAll(customList);
				
				List finalList = new ArrayList();
				finalList.addAll(finalSet);
				setFileFilter(StringUtil.listToStr(finalList, ','));
				DependencyViewer.this.artifactSelected(mArtifact, true);
			}
		}
	}
	
	/**
	 * Modal choice of extensions: a check list of known ones plus a free text field for more.
	 */
	public class FileFilterDialog extends OkDialog
	{
		private CheckedList mCheckboxList;
		private JTextField mCustomExtensionsField;
		
		public FileFilterDialog(CheckedList list, String title, String description)
		{
			super(title);
			mCheckboxList = list;
			
			JPanel panel = createPanel(description);
			addCenter(panel);
			pack();		
		}
			
		/**
		 * Raw field text; the caller splits it on commas.
		 */
		public String getCustomFilters()
		{
			return mCustomExtensionsField.getText();
		}
		
		private JPanel createPanel(String description)
		{
			// Stacks the optional description, the check list, the custom label and the text field
			// as rows of a SpringLayout table.
			SpringLayout layout = new SpringLayout();
			JPanel panel = new JPanel(layout);
			panel.setBorder(new EmptyBorder(15, 8, 10, 8));
			
			SpringTableHelper tableHelper = new SpringTableHelper(panel);					
			if (description != null)
			{
				JTextArea label = SwingUtil.createTextAreaLabel(description, 30);
				label.setRows(2);
				panel.add(label);
				tableHelper.addRow(1);
			}
			
			JComponent list = mCheckboxList.getComponent();
			list.setBorder(LineBorder.createGrayLineBorder());			
			panel.add(list);
			tableHelper.addRow(1);
		
			String ctlabel =
				NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "filter.custom.label");
			JLabel l = new JLabel(ctlabel);
			panel.add(l);
			tableHelper.addRow(1);
			
			mCustomExtensionsField = new JTextField();
			panel.add(mCustomExtensionsField);
			tableHelper.addRow(1);
				
			tableHelper.layout(0, 0, 10, 10);
			return panel;		
		}
			
		/**
		 * Returns the CheckedList the caller passed in, whose checked items follow the user's
		 * clicks in the shown component.
		 */
		public CheckedList getCheckboxList()
		{
			return mCheckboxList;
		}
	}
}
