/*
 * Shows the artifacts of the open web projects as an Eclipse tree, with the shared
 * ArtifactController as the input and the source of actions and change events. The constructor
 * wires content and label providers, a comparer, a sorter and one selection listener. Each
 * selection change is turned into an artifact for ArtifactSelListeners and then re-expressed as
 * IResources or Java elements through the nested ResourceSelectionProvider for Eclipse listeners.
 * Controller callbacks about artifacts and projects are replayed on the display thread with
 * asyncExec, and each checks that the tree still exists. Open events and context menus get their
 * ArtifactActions from the controller, and setPart must have been called before a menu that reads
 * the view's action set is shown.
 */
package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.action.WideAction;
import com.m7.wide.action.WideMenu;
import com.m7.wide.eclipse.Util;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.jstudio.appexplorer.ArtifactListener;
import com.m7.wide.jstudio.appexplorer.ArtifactSelListener;
import com.m7.wide.jstudio.appexplorer.IArtifactTreeViewer;
import com.m7.wide.project.ArtifactRetriever;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ArtifactCategory;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.FileArtifact;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.IFileArtifact;
import com.m7.wide.project.artifact.ProjectArtifact;
import com.m7.wide.project.artifact.ProjectArtifactItem;
import com.m7.wide.project.artifact.WebAppArtifact;
import com.m7.wide.project.artifact.action.ArtifactAction;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;


import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.viewsupport.ProblemTreeViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionContext;

/**
 * Tree viewer implementation for WIDE Artifact Explorer.
 */
public class AppExplorerTreeViewer extends ProblemTreeViewer implements IArtifactTreeViewer,
  IOpenListener, IMenuListener, ArtifactListener {
  // List of selection listeners
  private List    mListenerList = new ArrayList();

  // A reference to the controller object
  ArtifactController         mController;

  /**
   * Republishes this tree's selection as resources and Java elements; it is fed from the selection
   * listener below.
   */
  ResourceSelectionProvider  mResourceSelectionProvider;
  /**
   * Kept so that dispose can remove the same listener instance that was added.
   */
  ISelectionChangedListener  mListener;
  /**
   * Kept because artifactAdded asks it for the parents of source folders.
   */
  AppExplorerTreeContentProvider mContentProvider;
  /**
   * Set only by setPart; menuAboutToShow dereferences it whenever the resource selection is
   * non-empty or nothing is selected.
   */
  private AppExplorerOutlineView mPart;

  /**
   * Creates a new instance of AppExplorerTreeViewer.
   */  
  public AppExplorerTreeViewer(Object parent) {
    // The parent must be an SWT Composite, or the cast throws ClassCastException.
    super((Composite)parent);
    mController = ArtifactController.getArtifactController();
    // From here on, controller callbacks reach this viewer until dispose removes it.
    mController.addArtifactListener(this);
    mResourceSelectionProvider = new ResourceSelectionProvider(this);
    mContentProvider = new AppExplorerTreeContentProvider(mController);
    setContentProvider(mContentProvider);
    final AppExplorerTreeLabelProvider provider = new AppExplorerTreeLabelProvider(this);
    setLabelProvider(provider);
    provider.addListener(new ILabelProviderListener() {
      public void labelProviderChanged(LabelProviderChangedEvent event) {        
        // Label events can arrive after the widget has been closed, so a disposed control is
        // skipped.
        if (!getControl().isDisposed()) {
          updateLabels(event);
        }
      }
    });
    // The controller itself is the tree input, so the content provider derives the top-level nodes
    // from it.
    setInput(mController);
    addOpenListener(this);
    mListener = new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection sel = (IStructuredSelection) event.getSelection();
        // Only the first selected item is turned into an artifact, while the full selection still
        // goes to the resource listeners below.
        ArtifactItem item = sel.size() == 0 ? null : 
            (ArtifactItem)sel.getFirstElement();
        IArtifact artifact = null;
        // Artifact items carry their artifact; file items are looked up through the project's
        // retriever, as a web app artifact for web app folders and as a file artifact otherwise.
        if (item != null && item.isArtifact()) {
          artifact = item.getArtifact();
        }
        else if (item != null && item.isFile()) {
          try {
            IArtifactRetriever retr = item.getProject().getArtifactRetriever(); 
            if (item.isWebApp()) {
              artifact = retr.getWebAppArtifact(item.getFile());
            }
            else {
              artifact = retr.getFileArtifact(item.getFile());
            }              
          }
          catch (Throwable t) {
            // A failed lookup is only logged, so the artifact stays null and no artifact listener
            // is told, but the resource event below still fires.
            LogMgr.getUnhandledExceptionLogger().error(t);
          }          
        }
        
        // Artifacts of closed projects are never reported to selection listeners.
        if (artifact != null && !artifact.getProject().isClosed()) {
          Iterator iter = mListenerList.iterator();
          while (iter.hasNext()) {
            ((ArtifactSelListener)iter.next()).artifactSelected(artifact);
          }
        }
        
        // Runs for every change, including empty selections, so resource listeners also see
        // deselection.
        mResourceSelectionProvider.fireResourceSelEvent(event);
      }
    };
    addSelectionChangedListener(mListener);
    // Methods below build fresh ArtifactItem objects and hand them to findItem, refresh, update
    // and remove, so matching existing nodes depends on this comparer.
    setComparer(new AppExplorerTreeComparer());    
    setSorter(new AppExplorerTreeViewerSorter());
    // Workbench decorator changes, such as problem markers, also drive updateLabels, with the same
    // guard against a disposed control.
    PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator()
      .addListener(new ILabelProviderListener() {
          public void labelProviderChanged(LabelProviderChangedEvent event) {        
            if (!getControl().isDisposed()) {
              updateLabels(event);
            }
          }
        });
    
  }

  /**
   * Returns the root component associated with this treeviewer. This is the 
   * component that will be returned to JideStudio for display.
   * 
   * @return The root component associated with this treeviewer. The type of 
   * 		    the component returned here would vary depending on the nature 
   * 		    of the IDE.
   */
  public Object getRootComponent () {
    // Returns the SWT tree control.
    return getControl();
  }

  /*
   * @see com.m7.wide.jstudio.appexplorer.IArtifactTreeViewer#dispose()
   */
  public void dispose() {        
    // Detaches from the tree's selection events and from the controller, so no later artifact or
    // project callback reaches this viewer.
    removeSelectionChangedListener(mListener);
    mController.removeArtifactListener(this);
  }

  /** 
   * Adds a selection listener to listen to selection changes of artifacts in
   * this tree.
   * 
   * @param listener A reference to an instance implementing the 
   * 		    		    ArtifactSelListener interface.
   */
  public void addSelectionListener (ArtifactSelListener listener) {
    // Duplicates are ignored, so each listener is notified once per selection change.
    if (!mListenerList.contains(listener)) {
      mListenerList.add(listener);
    }
  }

  /*
   * @see com.m7.wide.jstudio.appexplorer.IArtifactTreeViewer#removeSelectionListener(com.m7.wide.jstudio.appexplorer.ArtifactSelListener)
   */
  public void removeSelectionListener(ArtifactSelListener listener) {
    mListenerList.remove(listener);    
  }

  /** 
   * Listener method for opening events. It performs an 'Open' action as
   * defined by the artifact corresponding to each selected item, or
   * expands/collapses the node if no such action is enabled.
   *  
   * @param event The event information associated with this treeviewer.
   */
  public void open(OpenEvent event) {
    ArtifactItem[] items = getSelectedItems();
    if (items.length > 0) {
      ArtifactAction action;
      for (int i = 0; i < items.length; i++) {
        boolean enabled = false;
        if (items[i].isArtifact() && items[i].getArtifact() != null) {
          // The artifact is reloaded through the controller to get a current item; if that returns
          // null, the selected item is used as it is.
          ArtifactItem aItem = mController.reload(items[i].getArtifact());
          if (aItem == null) {
            aItem = items[i];
          }
          action = mController.getOpenAction(aItem);
          if (action == null) {
            // Returning here ends the whole loop, so selected items after one without an open
            // action are neither opened nor expanded.
            return;
          }
          ArtifactItem[] sel = {
            aItem 
          };
          // computeState must run for this one-item selection before isEnabled is read, because
          // enablement depends on the selection.
          action.computeState(sel);
          enabled = action.isEnabled();
          if (enabled) {
            action.run(sel);
          }
        }
        else if (items[i].isFile()) {
          action = mController.getOpenAction(items[i]);
          if (action == null) {
            return;
          }
          ArtifactItem[] sel = { items[i] };
          action.computeState(sel);
          enabled = action.isEnabled();
          if (enabled) {
            action.run(sel);
          }
        }
        
        // Runs when no action ran, either because it was disabled or because the item is neither
        // an artifact nor a file. For example, a collapsed folder whose open action is disabled
        // expands by one level.
        if (!enabled) {
          if (getExpandedState(items[i])) {
            collapseToLevel(items[i], 1);
          }
          else {
            expandToLevel(items[i], 1);
          }
        }        
      }
    }
  }

  /**  
   * This method is called prior to displaying a menu.
   * 
   * @param menu The menu that is about to show.
   */
  public void menuAboutToShow(IMenuManager menu) {    
    // Adds the standard Java menu groups so that the Eclipse contributions added at the end find
    // their group ids.
    JavaPlugin.createStandardGroups(menu);
    // check if there is a registered context menu. If so, get the actions 
    // from the menu and add them to the treeview popup menu first.
    ArtifactItem[] selArray = getSelectedItems();

    WideMenu wMenu = mController.getContextMenu();
    if ( wMenu == null) {
      // Without a registered context menu, only the standard groups are shown, and Eclipse's own
      // actions are not added either.
      return;
    }
    
    ISelection resourceSel = getResourceSelection((IStructuredSelection)getSelection());
    
    // True when at least one selected item maps to a workspace resource or a Java element.
    boolean showEclipseMenu = !resourceSel.isEmpty();
    
    // add registered items first
    for (int i=0; i<wMenu.countItems(); i++) {
      WideAction action = wMenu.getItem(i).getAction();
      // In that case the artifact's own open action is left out, and Eclipse's open from the
      // action set is used instead.
      if (showEclipseMenu && "m7.artifact.open".equals(action.getId())) {
        // Use Eclipse "Open"
        continue;
      }
      // The "{separator}" id marks a separator entry, not an action to wrap.
      if (action.getId().equals("{separator}")) {
        menu.add(new Separator());
      }
      else {
        ((ArtifactAction)action).computeState(selArray);
        // State is computed just before wrapping, because the wrapper copies enabled and checked
        // only once, when it is built.
        ActionWrapper aw = new ActionWrapper((ArtifactAction)action);
        menu.add(aw);
      }
    }
    
    // Get the list of context menu items registered for all the selected
    // artifacts.        
    Collection list = mController.getActions(selArray);
    // Actions contributed for the selected artifacts follow the registered ones after a separator;
    // an empty or null collection adds nothing.
    if (list != null && list.size() > 0) {
      menu.add(new Separator());
      Iterator iter = list.iterator();
      while (iter.hasNext()) {
        ArtifactAction action = (ArtifactAction)iter.next();
        action.computeState(selArray);
        ActionWrapper aw = new ActionWrapper(action);        
        menu.add(aw);
      }
    }
    
    // The Eclipse action set is filled when resources are selected or nothing is selected at all.
    // A selection made only of categories or web apps gets no Eclipse actions.
    if (!resourceSel.isEmpty() ||       
        this.getSelection().isEmpty()) {
      menu.add(new Separator());
      
      mPart.mActionSet.setContext(new ActionContext(resourceSel));
      mPart.mActionSet.fillContextMenu(menu);
      // The context is cleared again, so the action set keeps no reference to this selection after
      // the menu is built.
      mPart.mActionSet.setContext(null);
    }
    
  }

  /**
   * Every tree element is expected to be an ArtifactItem; the typed array turns the selection into
   * ArtifactItems in one step.
   */
  private ArtifactItem[] getSelectedItems() {
    IStructuredSelection sel = (IStructuredSelection)getSelection();
    List list = sel.toList();
    ArtifactItem [] selArray = (ArtifactItem[]) list.toArray(
        new ArtifactItem[list.size()]);
    return selArray;
  }
  
  /**
   * Adapts an ArtifactAction to a JFace Action for the context menu, copying name, id, style,
   * enablement, check state and image.
   */
  class ActionWrapper extends Action {
    private ArtifactAction mArtifactAction;
    
    public ActionWrapper(ArtifactAction action) {
      // Check-box actions become JFace check-box actions, and all others keep the default style.
      super(action.getName(), action.isAsCheckBox() ?
          Action.AS_CHECK_BOX :
          Action.AS_UNSPECIFIED);
      mArtifactAction = action;
      setId(action.getId());
      URL imageUrl = action.getImageUrl();
      setEnabled(action.isEnabled());
      setChecked(action.isChecked());
      if (imageUrl != null) {
        setImageDescriptor(ImageDescriptor.createFromURL(imageUrl));
      }
    }
    
    public void run() {
      // Runs against the selection at click time, not the one the state was computed for.
      mArtifactAction.run(getSelectedItems());
    }
    
    
  }

  public void select(IArtifact artifact) {
    try {        
      // The controller supplies the artifact's ancestor roots, and each is expanded one level so
      // that the artifact's node exists before it is selected.
      IArtifact [] roots = mController.getRoots(artifact);      
            
      for (int i=0; i<roots.length; i++) {
        ArtifactCategory category = mController.getArtifactCategory(
          roots[i]);
        if (category != null) {
          // Category nodes are keyed by category and owner, so the category level is expanded
          // under the selected artifact's owner.
          expandToLevel(new ArtifactItem(category, artifact.getOwner()), 
            1);
        }         
        expandToLevel(getArtifactItem(roots[i]), 1);
      }
      
      ArtifactCategory category = mController.getArtifactCategory(
          artifact);
      if (category != null && artifact.getOwner() != null) {
        expandToLevel(new ArtifactItem(category, artifact.getOwner()), 
          1);
      }
      // Passing true also scrolls the tree so that the selected node is visible.
      setSelection(new StructuredSelection(getArtifactItem(artifact)), true);
    }
    catch (ArtifactException e) {
      // Lookup failures are only logged, and the selection is left unchanged.
      LogMgr.getUnhandledExceptionLogger().error(e);
    } 
  }

  /**
   * Builds an item shaped like the tree's own nodes for this kind of artifact, so that the
   * comparer can match it to an existing node.
   */
  private ArtifactItem getArtifactItem(IArtifact artifact) {
    if (artifact instanceof WebAppArtifact) {
      WebAppArtifact wa = (WebAppArtifact)artifact;
      // Web apps become file items for their folder, flagged as neither source nor root source.
      return new ArtifactItem(
        UrlUtil.getUrlFile(wa.getFullPathUrl()),
        wa.getWebApp(),
        wa.getProject(),
        false, false);
    }
    else if (artifact instanceof ProjectArtifact) {
      return new ProjectArtifactItem(artifact.getProject());
    }
    else if (artifact instanceof IFileArtifact) {                
      IFileArtifact fa = (IFileArtifact) artifact;
      boolean isSrc = mController.isSrcFile(fa);
      File file = UrlUtil.getUrlFile(fa.getFullPathUrl());
        
      return new ArtifactItem(file, fa.getWebApp(), fa.getProject(),
        isSrc, 
        isSrc && mController.isRootSrcFolder(fa.getProject(), file));
    }
    return new ArtifactItem(artifact);
  }

  public void artifactAdded(final IArtifact artifact) {  
    // Controller events may come from any thread, so the tree work is posted to the display
    // thread.
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      public void run () { 
        if (artifact == null || getTree() == null || getTree().isDisposed()) {
          return;
        }
        
        if (artifact instanceof ProjectArtifact) {
          // A new project changes the top level, so the whole tree is refreshed.
          refresh(null);
        }
        else { 
          boolean isFolder = (artifact instanceof IFileArtifact) ?
            ((IFileArtifact)artifact).isDirectory() : false;
          IArtifact parent = artifact.getOwner();
          ArtifactCategory cat = mController.getArtifactCategory(artifact);
          ArtifactItem parentItem;
          if (parent == null) {
            // An artifact without an owner hangs directly under its project, so the project node
            // is refreshed instead.
            refresh(mController.getProjectArtifactItem(artifact.getProject().getProjectFolder()));
            return;
          }
          else if (cat != null) {
            // Artifacts that belong to a category appear under that category node within their
            // owner.
            parentItem = new ArtifactItem(cat, parent); 
          }
          else {
            parentItem = getArtifactItem(parent);
          }
          if (isFolder && parentItem.isSrc()) {
            // A new source folder is refreshed from the nearest enclosing source container,
            // climbing through the content provider. The loop stops at null if no container is
            // found.
            while (parentItem != null && !parentItem.isSrcContainer()) {
              parentItem = (ArtifactItem)mContentProvider.getParent(parentItem);
            }
          }
          // Only a parent node that is already in the tree is refreshed, with false meaning labels
          // of existing children are not updated.
          if (parentItem != null && findItem(parentItem) != null) {
            refresh(parentItem, false);
          }              
        }
      }
    });
  }

  public void artifactChanged(final IArtifact artifact) {    
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      public void run () {
        if (getTree() == null || getTree().isDisposed()) {
          return;
        }
        if (artifact != null) {          
          ArtifactItem item = new ArtifactItem(artifact);
          // A known node gets its children and label refreshed, while an unknown artifact is
          // handled as an addition, which posts a second asyncExec.
          Widget itemWidget = findItem(item);
          if (itemWidget != null) {
            refresh(item);
            updateItem(itemWidget, item);
          }
          else {
            artifactAdded(artifact);
          }
          
        }
      }
    });
  }

  public void artifactRemoved(final IArtifact artifact) {    
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      public void run () {
        if (getTree() == null || getTree().isDisposed()) {
          return;
        }
        if (artifact != null) {
          // Removing a node that is not in the tree has no effect on the tree.
          remove(new ArtifactItem(artifact));          
        }
      }
    });    
  }
  
  /**
   * Intentionally empty: this viewer ignores this event.
   */
  public void collectionDone(final WebProject project) {    
  }

  /**
   * Translates resources named in problem and decorator events into the ArtifactItems that the
   * tree shows, so that their labels update.
   */
  protected void updateLabels(LabelProviderChangedEvent event) {
    // this method is overriden in order to allow problem change
    // events to identifiy the affected resources
    
    Object [] objs = event.getElements();
    if (objs == null) {
      // A null element list is ignored, so nothing is updated.
      return;
    }
    
    for (int i=0; i<objs.length; i++) {
      if (objs[i] instanceof IResource) {
        IResource resource = (IResource)objs[i];
        if (resource.getLocation() == null) {
          // Resources without a local file-system location cannot be mapped to an artifact and are
          // skipped.
          continue;
        }
        if (resource instanceof IProject) {
          // Projects are looked up through the controller by their folder, and a project not in
          // the tree gives null and is skipped.
          ArtifactItem artifactItem = mController.getProjectArtifactItem(
            resource.getLocation().toFile());
          if (artifactItem != null) {
            update(artifactItem, null);
          }
        }
        else {
          IArtifact artifact = ArtifactRetriever.getArtifactByFile(
          resource.getLocation().toFile());
          if (artifact != null) {
            boolean isSrc = 
              (artifact instanceof IFileArtifact) && 
              mController.isSrcFile((IFileArtifact)artifact);
            boolean isRootSrc = isSrc && mController.isRootSrcFolder(
              artifact.getProject(),
              artifact.getDefinitionFile());
            // Built with the same source and root-source flags as getArtifactItem, so that the
            // comparer matches the displayed node.
            ArtifactItem item = new ArtifactItem(
              artifact.getDefinitionFile(),
              artifact.getWebApp(),
              artifact.getProject(),
              isSrc, isRootSrc);
            // A null property list makes the label provider recompute the whole label.
            update(item, null);
          }  
        }
        
        
      }
    }
  }

  public ISelectionProvider getResourceSelectionProvider() {
    return mResourceSelectionProvider;
  }

  public ISelection getResourceSelection(IStructuredSelection sel) {
    if (sel == null) {
      // A null selection gives null, not an empty selection.
      return null;
    }      
    List list = new ArrayList();
    Iterator iter = sel.iterator();
    while (iter.hasNext()) {
      ArtifactItem item = (ArtifactItem) iter.next();
      IResource resource = getItemResource(item);     
      // Source items are preferred as Java elements; if JavaCore yields null, the plain resource
      // is used instead. Items with no resource, such as categories or web apps, are dropped, so
      // selecting a category and one plain file gives a one-element selection.
      if (item.isSrc()) {
        Object elem = getSrcItemElement(resource);
        if (elem != null) {
          list.add(elem);
          resource = null;
        }
      }
      if (resource != null) {
        list.add(resource);
      } 
    } 
    return new StructuredSelection(list);    
  }
  
  public void setResourceSelection(ISelection selection) {
    // Selections that are not structured are ignored and leave the tree unchanged.
    if (selection instanceof IStructuredSelection) {
      IStructuredSelection sel = (IStructuredSelection)selection;
      Iterator iter = sel.iterator();
      List list = new ArrayList();
      while (iter.hasNext()) {
        Object o = iter.next();
        if (o instanceof IResource) {
          File file = ((IResource)o).getLocation().toFile();
          // Resources that have no artifact are dropped, and elements that are not resources are
          // ignored.
          IArtifact artifact = ArtifactRetriever.getArtifactByFile(file);
          if (artifact != null) {
            list.add(new ArtifactItem(artifact));
          }
        }
      }
      setSelection(new StructuredSelection(list));
    }
  }

  /**
   * Only "file" artifacts, project items and plain non-web-app file items map to a workspace
   * resource; anything else returns null.
   */
  static IResource getItemResource(ArtifactItem item) {
    // Get the artifact related to this
    if (item.isArtifact()) {
      String type = (item instanceof ProjectArtifactItem) ? "project" :
        item.getArtifact().getTypeID();
      if (type.equals("file") || type.equals("project")) {                
        try {
          URL url = (item instanceof ProjectArtifactItem) ? 
            ((ProjectArtifactItem)item).getProject().getProjectFolder().toURL() :
            ((FileArtifact)item.getArtifact()).getFullPathUrl();            
          return Util.UrlToResource(null, url);
        }
        catch (MalformedURLException icae) {
          // A bad URL is logged and the item is treated as having no resource.
          LogMgr.getUnhandledExceptionLogger().error(icae);
        }
      }
    }
    else if (item.isFile() && !item.isWebApp()) {
      URL url = FileUtil.getFileUrl(item.getFile());
      return Util.UrlToResource(null, url);        
    }
    return null;
  }
  
  static Object getSrcItemElement(IResource resource) {
    // Returns null when the resource does not correspond to a Java element.
    IJavaElement jElement = JavaCore.create(resource);
    return jElement;    
  }
     
  /**
   * Publishes the viewer's selection in resource terms to Eclipse, for example as a view's
   * selection provider. It keeps its own listener list, separate from the tree's.
   */
  public static class ResourceSelectionProvider implements ISelectionProvider {
    ArrayList mlisteners = new ArrayList();
    AppExplorerTreeViewer mViewer;
        
    public ResourceSelectionProvider(AppExplorerTreeViewer viewer) {
      mViewer = viewer;
    }
    
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
      // Duplicates are ignored, so each listener is called once per event.
      if (!mlisteners.contains(listener)) {
        mlisteners.add(listener);
      }
    }

    public ISelection getSelection() {
      return mViewer.getResourceSelection((IStructuredSelection)mViewer.getSelection());
    }
    
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
      mlisteners.remove(listener);
    }
    
    /**
     * Incoming resource selections are mapped back to artifact items by the viewer.
     */
    public void setSelection(ISelection selection) {
      mViewer.setResourceSelection(selection);
    }
    
    public void fireResourceSelEvent(SelectionChangedEvent event) {
      // The selection is converted once, and each listener then gets its own event with this
      // provider as the source.
      ISelection resourceSelection = mViewer.getResourceSelection(
        (IStructuredSelection)event.getSelection());
      Iterator iter = mlisteners.iterator();
      while (iter.hasNext()) {
        ((ISelectionChangedListener)iter.next()).selectionChanged(
          new SelectionChangedEvent(this, resourceSelection));
      }
    }

    
  }

  /**
   * Must be called before menus that use the action set are shown, since menuAboutToShow reads
   * mPart's action set.
   */
  public void setPart(AppExplorerOutlineView view) {
    mPart = view;    
  }
  
  public void projectAdded(final WebProject project) {
    // A new project is a new top-level node, so the whole tree is refreshed on the display thread.
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      public void run () {
        if (getTree() == null || getTree().isDisposed()) {
          return;
        }
        refresh(null);   
      }
    });
  }

  public void projectRemoved(final WebProject project) {
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      public void run () {
        if (getTree() == null || getTree().isDisposed()) {
          return;
        }
        // A fresh ProjectArtifactItem is enough here, because the comparer matches it to the
        // displayed project node.
        remove(new ProjectArtifactItem(project));          
      }
    });
  }
  
  public void projectChanged(final WebProject project) {
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
      public void run () {
        if (getTree() == null || getTree().isDisposed()) {
          return;
        }
        refresh(new ProjectArtifactItem(project)); 
      }
    });
  }  

  public void selectFile(File file) {
    // Files outside any known project are ignored, and the selection stays unchanged.
    WebProject prj = ProjectManager.getProjectManager().getProjectForFile(
        file, false);
    if (prj != null) {
      WebApp wa = prj.getWebAppForFile(file);
      boolean isSrc = mController.isSrcFile(prj, file);
      boolean isRootSrc = isSrc && mController.isRootSrcFolder(prj, file);
      // The item gets the same web app, source and root-source data as the tree's nodes, so that
      // it matches one; true also reveals it.
      setSelection(new StructuredSelection(
        new ArtifactItem(file, wa, prj, isSrc, isRootSrc)), true);
    }      
  }

  public boolean hasProjects() {
    // True once the controller holds at least one project artifact.
    return mController.getProjectArtifacts().length > 0;
  }
}
