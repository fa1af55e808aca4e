/*
 * An Eclipse view that shows the workspace's project artifacts as a tree, or a white panel of
 * command links when no project artifacts exist. A StackLayout holds both panels, and
 * checkTopControl picks one from the artifact controller's project count, both at creation and
 * whenever a project is added or removed. The tree viewer comes from a factory and is either a
 * Swing component, embedded through an SWT/AWT bridge panel, or a native SWT control. When linking
 * is on, editor activations reach the view through a part listener and become tree selections via
 * selectionChanged. A nested action group fills the tool bar and view menu, and dispose removes
 * the listeners and containers that createPartControl registered.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.bea.workshop.common.ui.systemresources.ColorKey;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.SwtAwtContainer;
import com.m7.wide.eclipse.SwtUtils;
import com.m7.wide.eclipse.jstudio.EditorInputUtil;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.resources.ResourceKeys;
import com.m7.wide.jstudio.appexplorer.AppExplorerViewFactory;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.jstudio.appexplorer.ArtifactListener;
import com.m7.wide.jstudio.appexplorer.ArtifactSelListener;
import com.m7.wide.jstudio.appexplorer.IArtifactTreeViewer;
import com.m7.wide.project.ArtifactRetriever;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.TypeArtifact;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.io.File;

import javax.swing.JComponent;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.internal.ui.actions.CompositeActionGroup;
import org.eclipse.jdt.internal.ui.actions.NewWizardsActionGroup;
import org.eclipse.jdt.internal.ui.javaeditor.IClassFileEditorInput;
import org.eclipse.jdt.internal.ui.javaeditor.JarEntryEditorInput;
import org.eclipse.jdt.ui.actions.BuildActionGroup;
import org.eclipse.jdt.ui.actions.CCPActionGroup;
import org.eclipse.jdt.ui.actions.GenerateActionGroup;
import org.eclipse.jdt.ui.actions.ImportActionGroup;
import org.eclipse.jdt.ui.actions.JavaSearchActionGroup;
import org.eclipse.jdt.ui.actions.NavigateActionGroup;
import org.eclipse.jdt.ui.actions.ProjectActionGroup;
import org.eclipse.jdt.ui.actions.RefactorActionGroup;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.actions.NewExampleAction;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.navigator.wizards.WizardShortcutAction;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.PluginTransfer;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.navigator.LocalSelectionTransfer;
import org.eclipse.ui.views.navigator.NavigatorDragAdapter;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

public class AppExplorerOutlineView extends ViewPart implements IContributedContentsView {
    /**
     * Built in createPartControl and used by fillActionBars, so it must be assigned before
     * fillActionBars runs.
     */
    ActionGroup mActionSet;
    
    /**
     * Gates editorActivated; setLinkingEnabled writes every change to the preference store under
     * LINK_PACKAGES_TO_EDITOR.
     */
    boolean mIsLinkingEnabled;
    
    /**
     * Registered on the page in createPartControl and removed in dispose; only activation of an
     * editor part does anything, and only when linking is enabled.
     */
    private IPartListener mPartListener = new IPartListener() {
        public void partActivated(IWorkbenchPart part) {
            if (part instanceof IEditorPart)
                editorActivated((IEditorPart) part);
        }
        
        public void partBroughtToTop(IWorkbenchPart part) {
            // Do nothing
        }
        
        public void partClosed(IWorkbenchPart part) {
            // Do nothing
        }
        
        public void partDeactivated(IWorkbenchPart part) {
            // Do nothing
        }
        
        public void partOpened(IWorkbenchPart part) {
            // Do nothing
        }
    };
    
    /**
     * The two children of mLayoutComposite that mStackLayout switches between: the tree host and
     * the command-link panel.
     */
    private Composite mTreeControl;
    private Composite mLabelControl;
    private Composite mLayoutComposite;
    
    private StackLayout mStackLayout;
    
    /**
     * The order matters: the four layout fields are assigned before checkTopControl reads them,
     * and the tree viewer exists before listeners, menus and linking are wired to it.
     */
    public void createPartControl(Composite rootParent) {
        // Zero margins and spacing let the stacked composite fill the whole view.
        GridLayout gd = new GridLayout();
        gd.horizontalSpacing = 0;
        gd.marginHeight = 0;
        gd.marginWidth = 0;
        gd.verticalSpacing = 0;
        rootParent.setLayout(gd);
        rootParent.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        Composite layoutComposite = new Composite(rootParent, SWT.NONE);
        layoutComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        StackLayout stacklayout = new StackLayout();
        layoutComposite.setLayout(stacklayout);
        
        Composite labelParent = new Composite(layoutComposite, SWT.NONE);
        // The link panel is painted white, and the Link itself is given a matching white
        // background.
        labelParent.setBackground(new ColorKey(255, 255, 255).getColor());
        FillLayout lt = new FillLayout();
        lt.spacing = 5;
        lt.marginHeight = 5;
        lt.marginWidth = 5;
        labelParent.setLayout(lt);
        
        Link label = new Link(labelParent, SWT.WRAP);
        label.setBackground(new Color(null, 255, 255, 255));
        
        
        // These four localized strings do two jobs: they are passed into the empty-view message,
        // and the link selection listener compares clicked text against them. A click dispatches
        // only if the link text in the message equals one of these strings.
        final String commandEnableAppXRay = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "enable.appxray.appxplorer");
        
        final String commandCreateExistingDynamic = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "create.existing.dynamic");
        final String commandCreateBlankDynamic = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "create.blank.dynamic");
        final String commandCreateExampleDynamic = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "create.example.dynamic");
        
        String[] commands = new String[] {
                commandEnableAppXRay,
                commandCreateExistingDynamic,
                commandCreateBlankDynamic,
                commandCreateExampleDynamic,
                };
        
        label.setText(NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(),
                "appexplorer.empty.message", commands));
        
        // Each recognized link starts one action: one of two new-project wizards, the example
        // action, or the enable action. Text that matches no command is ignored, and any Throwable
        // from the example or enable action is logged rather than passed to SWT.
        label.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String text = e.text;
                if (commandCreateBlankDynamic.equals(text)) {
                    launchWizard("org.eclipse.jst.servlet.ui.project.facet.WebProjectWizard");
                } else if (commandCreateExistingDynamic.equals(text)) {
                    launchWizard("com.m7.nitrox.jsp.NewProjectFromExistingWizard");
                } else if (commandCreateExampleDynamic.equals(text)) {
                    try {
                        new NewExampleAction().run();
                    } catch (Throwable t) {
                        LogMgr.getUnhandledExceptionLogger().error(t);
                    }
                } else if (commandEnableAppXRay.equals(text)) {
                    try {
                        new AppXplorerEnableAction().run();
                    } catch (Throwable t) {
                        LogMgr.getUnhandledExceptionLogger().error(t);
                    }
                }
            }
        });
        
        Composite parent = new Composite(layoutComposite, SWT.NONE);
        parent.setLayout(new FillLayout());
        
        // Stored before checkTopControl, which reads them. Before this first call topControl is
        // null, so the call always schedules a relayout.
        mTreeControl = parent;
        mLabelControl = labelParent;
        mStackLayout = stacklayout;
        mLayoutComposite = layoutComposite;
        
        checkTopControl();
        
        // The tree viewer is built inside mTreeControl, so it is only visible while the stack
        // shows the tree panel.
        mTreeViewer = createTreeView(parent);
        
        // For a Swing root, an SWT composite with NO_BACKGROUND hosts an AWT Panel from the
        // bridge, and the component goes into its centre. The composite is registered with Plugin
        // and unregistered in dispose; invalidate and validate then lay out the AWT side at the
        // current size.
        if (mTreeViewer.getRootComponent() instanceof JComponent) {
            JComponent rootComponent = (JComponent) mTreeViewer.getRootComponent();
            
            mSWTContainer = new Composite(parent, SWT.NO_BACKGROUND);
            
            Plugin.addComposite(mSWTContainer);
            
            FillLayout layout = new FillLayout();
            mSWTContainer.setLayout(layout);
            
            mSwingContainer = SwtAwtContainer.createPanel(mSWTContainer,
                    "siteOutline");
            mSwingContainer.setLayout(new BorderLayout());
            
            SwtUtils.preparContainerEclipse(rootComponent, parent);
            
            mSwingContainer.add(rootComponent, BorderLayout.CENTER);
            
            SwtUtils.setSwingPanelSize(mSwingContainer, mSWTContainer);
            mSwingContainer.invalidate();
            mSwingContainer.validate();
        } else {
            // Otherwise the root must already be an SWT control; setFocus casts it to Control on
            // that assumption.
            assert mTreeViewer.getRootComponent() instanceof Control;
        }
        
        // A DependencyViewer instance, when one is returned, is subscribed to tree selections;
        // setFocus repeats this on each focus.
        DependencyViewer explorer = DependencyViewer.getInstance(false);
        if (explorer != null) {
            addSelectionListner(explorer);
        }
        
        AppExplorerTreeViewer treeViewer = null;
        // Site selection provider, context menu and part link are wired only for an
        // AppExplorerTreeViewer; any other viewer type gets none of them.
        if (mTreeViewer instanceof AppExplorerTreeViewer) {
            treeViewer = (AppExplorerTreeViewer) mTreeViewer;
            getSite().setSelectionProvider(treeViewer.getResourceSelectionProvider());
            treeViewer.setPart(this);
            
            // Create context menu:
            MenuManager menuMgr = new MenuManager("#PopupMenu");
            // The menu is emptied before each showing, so the tree viewer, as menu listener,
            // rebuilds its items every time. One manager serves both the tree and the link label.
            menuMgr.setRemoveAllWhenShown(true);
            menuMgr.addMenuListener(treeViewer);
            Menu menuTree = menuMgr.createContextMenu(treeViewer.getTree());
            treeViewer.getTree().setMenu(menuTree);
            
            Menu menuLabel = menuMgr.createContextMenu(label);
            label.setMenu(menuLabel);
            
            IWorkbenchPartSite site = getSite();
            
            // Registering with the site lets other plug-ins contribute to the menu against the
            // viewer's resource selection.
            site.registerContextMenu(menuMgr, treeViewer
                    .getResourceSelectionProvider());
        }
        
        getSite().getPage().addPartListener(mPartListener);
        
        // Restores the saved linking state. setLinkingEnabled also writes it back and, if it is
        // true, syncs with the active editor at once.
        setLinkingEnabled(WideEnv.getEnv().getPreferenceManager().getBoolean(
                LINK_PACKAGES_TO_EDITOR));
        
        // The action group reads the view's site, so it is built only after the site is usable;
        // fillActionBars depends on it.
        mActionSet = new AppExplorerGroup(this);
        fillActionBars();
        
        // Lets project additions and removals switch between the link panel and the tree; dispose
        // removes this listener.
        ArtifactController.getArtifactController().addArtifactListener(mArtifactListener);
        
        PlatformUI.getWorkbench().getHelpSystem().setHelp(layoutComposite, APPXPLORER_HELP_ID);
    }
    
    /**
     * Looks the wizard id up in the workbench new-wizard registry and runs it in the active
     * window. Any Throwable while building or running the shortcut action is logged, not
     * propagated.
     */
    private void launchWizard(String wizardId) {
        IWizardRegistry newWizardRegistry = WorkbenchPlugin.getDefault().getNewWizardRegistry();
        IWizardDescriptor descriptor = newWizardRegistry.findWizard(wizardId);
        
        try {
            WizardShortcutAction action = new WizardShortcutAction(Plugin.getDefault().
                    getWorkbench().getActiveWorkbenchWindow(),
                    descriptor);
            action.run();
        } catch (Throwable e) {
           LogMgr.getUnhandledExceptionLogger().error(e);
        }
        
    }
    
    /**
     * Chooses the panel from the project count: 0 projects shows the links, 3 shows the tree. The
     * previous top control is kept so a relayout is queued only when the choice changes.
     */
    private void checkTopControl() {
        int len = ArtifactController.getArtifactController().getProjectArtifacts().length;
        final Control control = mStackLayout.topControl;
        
        if (len == 0) {
            mStackLayout.topControl = mLabelControl;
        } else {
            mStackLayout.topControl = mTreeControl;
        }
        
        if (control != mStackLayout.topControl) {
            // The relayout is posted with asyncExec, so it runs later on the display thread
            // instead of inside the current call.
            getSite().getShell().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    mLayoutComposite.layout(true);
                }
            });
            
        }
    }
    
    /**
     * Delegates to the action group, which adds its groups' contributions and then this view's
     * tool bar and menu items.
     */
    private void fillActionBars() {
        IActionBars actionBars = getViewSite().getActionBars();
        mActionSet.fillActionBars(actionBars);
    }
    
    /**
     * Null before createPartControl and after dispose; each public method that uses it checks for
     * null first.
     */
    private IArtifactTreeViewer mTreeViewer;
    
    private IArtifactTreeViewer createTreeView(Composite parent) {
        return AppExplorerViewFactory.create(parent);
    }
    
    /**
     * @see org.eclipse.ui.IWorkbenchPart#setFocus
     */
    public void setFocus() {
        // Returns early if no viewer exists yet or the view has been disposed. Otherwise it
        // re-subscribes any DependencyViewer, then focuses the Swing or SWT root to match how the
        // tree was built.
        if (mTreeViewer == null) {
            return;
        }
        
        DependencyViewer explorer = DependencyViewer.getInstance(false);
        if (explorer != null) {
            addSelectionListner(explorer);
        }
        
        if (mTreeViewer.getRootComponent() instanceof JComponent) {
            ((JComponent) mTreeViewer.getRootComponent()).requestFocus();
        } else {
            ((Control) mTreeViewer.getRootComponent()).setFocus();
        }
    }
    
    /*
     * @see IWorkbenchPart#dispose()
     */
    public void dispose() {
        // Tear-down order: unregister the bridge composite, empty the Swing panel, dispose the
        // viewer and clear it so later calls do nothing, then detach the page and artifact
        // listeners before the superclass disposes the part.
        if (mSWTContainer != null) {
            Plugin.removeComposite(mSWTContainer);
        }
        if (mSwingContainer != null) {
            mSwingContainer.removeAll();
        }
        if (mTreeViewer != null) {
            mTreeViewer.dispose();
        }
        mTreeViewer = null;
        
        getSite().getPage().removePartListener(mPartListener);
        
        ArtifactController.getArtifactController().removeArtifactListener(mArtifactListener);
        
        super.dispose();
    }
    
    /**
     * Forwards to the tree viewer; without a viewer the call does nothing.
     */
    public void addSelectionListner(ArtifactSelListener listener) {
        if (mTreeViewer != null) {
            mTreeViewer.addSelectionListener(listener);
        }
    }
    
    public void removeSelectionListener(ArtifactSelListener listener) {
        if (mTreeViewer != null) {
            mTreeViewer.removeSelectionListener(listener);
        }
    }
    
    @SuppressWarnings("restriction")
    public static AppExplorerOutlineView getExpolrerOutlineViewFromActivePage(boolean create) {
        
        // Get the active page:
        IWorkbenchPage page = PlatformUI.getWorkbench().
                getActiveWorkbenchWindow().getActivePage();
        // Returns null when no page is active. Otherwise it returns a view found among the page's
        // references only if that part is already instantiated, since getPart(false) must be
        // non-null before getPart(true) is used.
        if (page != null) {
            // Look for an already created app explorer view:
            IViewReference[] viewRefs = page.getViewReferences();
            for (int i = 0; i < viewRefs.length; i++) {
                if (viewRefs[i].getId().equals(ID)) {
                    if (viewRefs[i].getPart(false) != null) {
                        return (AppExplorerOutlineView) viewRefs[i].getPart(true);
                    }
                }
            }
            // When nothing is found and create is true, showView opens the view. A failure is
            // logged and the method falls through to return null.
            if (create) {
                try {
                    return (AppExplorerOutlineView) page.showView(ID);
                } catch (Exception e) {
                    LogMgr.getUnhandledExceptionLogger().error(e);
                }
            }
        }
        return null;
    }
    
    public void selectFile(File file) {
        if (mTreeViewer != null) {
            mTreeViewer.selectFile(file);
        }
    }
    
    /**
     * Maps the Eclipse project's disk location to a WebProject. Projects unknown to the project
     * manager are ignored, and selectArtifact also ignores a null artifact from the type lookup.
     */
    public void selectType(String typeName, IProject prj) {
        File projectFolder = prj.getLocation().toFile();
        
        WebProject project = ProjectManager.getProjectManager().getProject(projectFolder);
        if (project != null) {
            selectArtifact(ArtifactRetriever.getArtifactByType(typeName, project));
        }
        
    }
    
    public void selectFile(IFileArtifact fa) {
        if (mTreeViewer != null) {
            mTreeViewer.select(fa);
        }
    }
    
    public void selectType(TypeArtifact tArt) {
        if (mTreeViewer != null) {
            mTreeViewer.select(tArt);
        }
    }
    
    /**
     * Set only when the tree's root is a Swing component and null otherwise, which is why dispose
     * checks both.
     */
    private Panel mSwingContainer;
    private Composite mSWTContainer;
    
    /**
     * Looks the view up on the active page without creating it, so the result can be null.
     */
    public IWorkbenchPart getContributingPart() {
        return getExpolrerOutlineViewFromActivePage(false);
    }
    
    /**
     * Answers only IContributedContentsView and returns null for every other adapter, without
     * asking the superclass.
     */
    public Object getAdapter(Class adapter) {
        if (adapter == IContributedContentsView.class) {
            return this;
        }
        
        return null;
    }
    
    /**
     * Acts only on a non-empty structured selection of exactly one element. An IFile selects by
     * its file-system location, and a compilation unit selects by its primary type's fully
     * qualified name. Other element kinds are ignored, and the part argument is not read, so
     * editorActivated can pass null.
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
            IStructuredSelection sel = (IStructuredSelection) selection;
            if (sel.size() == 1) {
                Object selected = sel.getFirstElement();
                if (selected instanceof IFile) {
                    IFile ifile = (IFile) selected;
                    File file = ifile.getLocation().toFile();
                    selectFile(file);
                } else if (selected instanceof ICompilationUnit) {
                    IType type = ((ICompilationUnit) selected).findPrimaryType();
                    if (type != null) {
                        String typeName = type.getFullyQualifiedName();
                        selectType(typeName, ((ICompilationUnit) selected).getJavaProject().getProject());
                    }
                }
            }
        }
    }
    
    /**
     * Compared with view reference ids to find an open instance and passed to showView to open
     * one.
     */
    public static final String ID = "com.m7.wide.eclipse.jstudio.appexplorer.AppExplorerOutlineView";
    
    /**
     * Preference key under which the link-with-editor state is read and saved.
     */
    private static final String LINK_PACKAGES_TO_EDITOR = "com.m7.AppExplorerOutlineView.linkToEditor";
    
    private static final String APPXPLORER_HELP_ID = "com.m7.nitrox.AppXplorer";
    
    /**
     * Null artifacts and a missing viewer are both ignored.
     */
    public void selectArtifact(IArtifact artifact) {
        if (artifact != null && mTreeViewer != null) {
            mTreeViewer.select(artifact);
        }
    }
    
    public boolean isLinkingEnabled() {
        return mIsLinkingEnabled;
    }
    
    /**
     * Writes every change to preferences. Turning linking on immediately selects the active
     * editor's input, so the tree matches without waiting for the next activation.
     */
    public void setLinkingEnabled(boolean enabled) {
        mIsLinkingEnabled = enabled;
        // save link with editor enablement state to the preference store
        WideEnv.getEnv().getPreferenceManager().setBoolean(LINK_PACKAGES_TO_EDITOR,
                mIsLinkingEnabled);
        
        if (mIsLinkingEnabled) {
            IEditorPart editor = getSite().getPage().getActiveEditor();
            if (editor != null) {
                editorActivated(editor);
            }
        }
    }
    
    /**
     * Does nothing while linking is off. Otherwise it turns the editor input into a workspace or
     * Java element and feeds it through selectionChanged as a one-element selection.
     */
    private void editorActivated(IEditorPart editor) {
        if (!isLinkingEnabled()) {
            return;
        }
        
        final Object element = getElementOfInput(editor.getEditorInput());
        
        if (element != null) {
            selectionChanged(null, new StructuredSelection(element));
        }
    }
    
    /**
     * Checked in order: class-file input, jar-entry input, then a workspace file through
     * EditorInputUtil. It returns null when none applies.
     */
    private Object getElementOfInput(IEditorInput input) {
        if (input instanceof IClassFileEditorInput) {
            return ((IClassFileEditorInput) input).getClassFile();
        } else if (input instanceof JarEntryEditorInput) {
            return ((JarEntryEditorInput) input).getStorage();
        }
        
        IFile file = EditorInputUtil.getEditorInputFile(input);
        if (file != null) {
            return file;
        }
        
        return null;
    }
    
    /**
     * Only an AppExplorerTreeViewer can be collapsed. Redraw is turned off while each expanded
     * element is collapsed, and the finally block turns it back on even if a collapse throws.
     */
    public void collapseAll() {
        if (mTreeViewer instanceof AppExplorerTreeViewer) {
            AppExplorerTreeViewer viewer = (AppExplorerTreeViewer) mTreeViewer;
            try {
                viewer.getControl().setRedraw(false);
                Object[] ex = viewer.getExpandedElements();
                if (ex != null) {
                    for (int i = 0; i < ex.length; i++) {
                        viewer.collapseToLevel(ex[i], 1);
                    }
                }
            } finally {
                viewer.getControl().setRedraw(true);
            }
        }
    }
    
    /**
     * Offers move or copy of the current selection in four transfer formats. The drag adapter
     * reads the selection through a new resource selection provider; the cast requires mTreeViewer
     * to be an AppExplorerTreeViewer.
     */
    private void initDragAndDrop() {
        int ops = DND.DROP_MOVE | DND.DROP_COPY;
        Transfer[] transfers = new Transfer[] {
                LocalSelectionTransfer.getInstance(),
                ResourceTransfer.getInstance(),
                FileTransfer.getInstance(),
                PluginTransfer.getInstance()
        };
        AppExplorerTreeViewer viewer = ((AppExplorerTreeViewer) mTreeViewer);
        
        ISelectionProvider provider = new AppExplorerTreeViewer.ResourceSelectionProvider(viewer);
        
        viewer.addDragSupport(ops, transfers, new NavigatorDragAdapter(provider));
    }
    
    /**
     * Only project additions and removals matter, since they can change the project count that
     * checkTopControl uses; artifact and project-change events are ignored.
     */
    private ArtifactListener mArtifactListener = new ArtifactListener() {
        public void artifactAdded(IArtifact artifact) {}
        
        public void artifactRemoved(IArtifact artifact) {}
        
        public void artifactChanged(IArtifact artifact) {}
        
        public void projectAdded(WebProject project) {
            checkTopControl();
        }
        
        public void projectRemoved(WebProject project) {
            checkTopControl();
        }
        
        public void projectChanged(WebProject project) {}
        
        public void collectionDone(WebProject Project) {
            // Do nothing
        }
    };
    
    /**
     * Combines the standard JDT action groups for this view with three view-specific actions that
     * are shared by the tool bar and the view menu.
     */
    public static class AppExplorerGroup extends CompositeActionGroup {
        AppExplorerOutlineView mView;
        CollapseAllAction mCollapseAllAction;
        ToggleLinkAction mToggleLinkingAction;
        AppXplorerEnableAction mEnableAppXRayAction;
        RefactorActionGroup mRefactorActionGroup;
        
        public AppExplorerGroup(AppExplorerOutlineView part) {
            mView = part;
            IWorkbenchPartSite site = mView.getSite();
            site.getShell();
            // The refactor group is kept in a field as well as being placed in the composite.
            setGroups(new ActionGroup[] {
                    new NewWizardsActionGroup(site),
                    new NavigateActionGroup(mView),
                    new CCPActionGroup(mView),
                    new GenerateActionGroup(mView),
                    mRefactorActionGroup = new RefactorActionGroup(
                            mView),
                    new ImportActionGroup(mView),
                    new BuildActionGroup(mView),
                    new JavaSearchActionGroup(mView),
                    new ProjectActionGroup(mView) });
            // Each of these three actions appears in the tool bar, the view menu, or both; each is
            // created once.
            mCollapseAllAction = new CollapseAllAction(mView);
            mToggleLinkingAction = new ToggleLinkAction(mView);
            mEnableAppXRayAction = new AppXplorerEnableAction();
        }
        
        /**
         * Fills the action bars of the groups, then adds this view's
         * tool bar and view menu contributions.
         */
        public void fillActionBars(IActionBars actionBars) {
            // Child groups contribute first, so the view's own tool bar and menu items come after
            // theirs.
            super.fillActionBars(actionBars);
            
            IToolBarManager toolBarManager = actionBars.getToolBarManager();
            fillToolBar(toolBarManager);
            
            IMenuManager menuManager = actionBars.getMenuManager();
            fillViewMenu(menuManager);
        }
        
        /**
         * Add the view menu
         */
        private void fillViewMenu(IMenuManager menuManager) {
            menuManager.add(mToggleLinkingAction);
            menuManager.add(mEnableAppXRayAction);
        }
        
        /**
         * Add the tool bar contributions
         */
        private void fillToolBar(IToolBarManager toolBarManager) {
            // Tool bar order: enable, collapse-all, link toggle. The enable and link-toggle
            // actions also appear in the view menu.
            toolBarManager.add(mEnableAppXRayAction);
            toolBarManager.add(mCollapseAllAction);
            toolBarManager.add(mToggleLinkingAction);
        }
        
        /**
         * This empty override means child groups get no updateActionBars call through this group.
         */
        public void updateActionBars() {
        }
        
        public void fillContextMenu(IMenuManager menu) {
            // Assumes a context has been set and that its selection is structured; otherwise the
            // cast or the getContext call fails before any group can contribute.
            IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
            selection.size();
            selection.getFirstElement();
            
            super.fillContextMenu(menu);
        }
    }
}
