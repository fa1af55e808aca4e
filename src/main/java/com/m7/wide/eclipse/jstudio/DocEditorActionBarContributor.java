package com.m7.wide.eclipse.jstudio;

import com.m7.wide.action.ActionManager;
import com.m7.wide.action.WideAction;
import com.m7.wide.action.WideMenu;
import com.m7.wide.action.WideMenuItem;
import com.m7.wide.doceditor.DocActions;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.SourcePane;
import com.m7.wide.eclipse.doceditor.EclipseSourcePane;
import com.m7.wide.eclipse.jstudio.actions.RevertAction;
import com.m7.wide.eclipse.source.EclipseTextEditorActionContributor;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jst.jsp.ui.internal.editor.ActionContributorJSP;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

/**
 * Contributes menus, toolbar items and global action handlers for a DynamicMultiPageEditor. When
 * the editor's WTP text editor is a StructuredTextEditor, the work goes to the JSP contributor;
 * otherwise the document's editor actions are wrapped as JFace actions.
 */
public class DocEditorActionBarContributor extends
  MultiPageEditorActionBarContributor {
	
	//
	// Fields
	//
	private ActionContributorJSP mJspContributor;
	private DynamicMultiPageEditor mEditorPart;
	
	// ECLIPSE ACTIONS
	private Map mActions;
	private Map mGlobalActions;
	private Action mRevertAction;
	
	private boolean mAddToMenu;
	private boolean mAddToToolBar;
	
	/**
	 * Tells which kind of pane last installed the global handlers. It starts at 0, which matches
	 * no owner constant, so the first sync always runs. INVALID_OWNER forces the next sync to
	 * reinstall the handlers.
	 */
	private int mGlobalActionsOwner;
	
	private static final int SOURCE_OWNER = 1;
	private static final int DESIGN_OWNER = 2;
	private static final int INVALID_OWNER = 3;

	//
	//
	//
	public DocEditorActionBarContributor() {
		mJspContributor = new ActionContributorJSP();
	}

	//
	// Actions
	//
	private void createActions() {
				
		// Actions are built only once per contributor. Later calls rebind the wrappers and the
		// revert action to the current document and editor, and return here.
		if (mActions != null) {
			Iterator rebindIter = DocActions.getActionManager(mEditorPart.getDocument()).getActions().iterator();
			while (rebindIter.hasNext()) {
				EditorAction action = (EditorAction)rebindIter.next();
				ActionWrapper aw = (ActionWrapper)mActions.get(action.getId());
				if (aw != null) {
					aw.mEditorAction = action;
					aw.sync();
				}
			}
			mRevertAction = new RevertAction(mEditorPart);
			mGlobalActions.put(ActionFactory.REVERT.getId(), mRevertAction);
			return;
		}
		
		// Keys are Eclipse global action ids; values are the Actions installed as handlers for
		// them.
		mGlobalActions = new HashMap(8);
		
		// Create an ActionWrapper version of each M7 action,
		ActionManager am = DocActions.getActionManager(mEditorPart.getDocument());
		Collection actions = am.getActions();
		mActions = new HashMap(actions.size());
		
		Iterator iter = actions.iterator();
		while (iter.hasNext()) {
			EditorAction action = (EditorAction)iter.next();
			ActionWrapper aw = new ActionWrapper(action);
			String actionId = action.getId();
			mActions.put(actionId, aw);
			
			// The ones that have equivalents in Eclipe's global key bindings
			// also get added to the mGlobalActions map
			
			if (actionId.equals("m7.cut")) {
				mGlobalActions.put(ActionFactory.CUT.getId(), aw);
			} else if (actionId.equals("m7.copy")) {
				mGlobalActions.put(ActionFactory.COPY.getId(), aw);
			} else if (actionId.equals("m7.paste")) {
				mGlobalActions.put(ActionFactory.PASTE.getId(), aw);
			} else if (actionId.equals("m7.clear")) {
				mGlobalActions.put(ActionFactory.DELETE.getId(), aw);
			} else if (actionId.equals("m7.selectAll")) {
				mGlobalActions.put(ActionFactory.SELECT_ALL.getId(), aw);
			} else if (actionId.equals("m7.undo")) {
				mGlobalActions.put(ActionFactory.UNDO.getId(), aw);
			} else if (actionId.equals("m7.redo")) {
				mGlobalActions.put(ActionFactory.REDO.getId(), aw);
			} else if (actionId.equals("m7.print")) {
				mGlobalActions.put(ActionFactory.PRINT.getId(), aw);
			}
		}
		// Where no action of the window maps a global action id to its command, the 4.x workbench
		// binds the handler to the command of its definition id, and so to the command's keys.
		for (ActionFactory factory : new ActionFactory[] { ActionFactory.CUT, ActionFactory.COPY, ActionFactory.PASTE,
			ActionFactory.DELETE, ActionFactory.SELECT_ALL, ActionFactory.UNDO, ActionFactory.REDO, ActionFactory.PRINT })
			if (mGlobalActions.containsKey(factory.getId()))
				((Action)mGlobalActions.get(factory.getId())).setActionDefinitionId(factory.getCommandId());
		
		// Add Eclipse's specific "revert" action
		mRevertAction = new RevertAction(mEditorPart);
		// Revert has no document action, so it is always registered and installed with the others.
		mGlobalActions.put(ActionFactory.REVERT.getId(), mRevertAction);	
	}
	
	//
	// Sync global actions
	//
	private void syncGlobalActions() {
		// With no focused pane the owner is left unchanged, so the next sync tries again.
		EditorPane activePane = getActivePane();
		if (activePane == null) {
			return;
		}
			
		// Any focused pane that is not a SourcePane counts as the design owner.
		int owner = (activePane instanceof SourcePane) ? SOURCE_OWNER : DESIGN_OWNER;
		
		// Hey, our owner hasn't changed, no need to update anything
		if (owner == mGlobalActionsOwner) {
			return;
		}
		
		// Hey, our owner did change but the new owner is the Source pane,
		// which is actually an Eclipse editor: its own actions take the keys (the 4.x workbench
		// looks for the handlers in this editor's action bars alone).
		if (owner == SOURCE_OWNER && activePane instanceof EclipseSourcePane) {
			ITextEditor textEditor = ((EclipseSourcePane)activePane).getTextEditor();
			for (Iterator iter = mGlobalActions.keySet().iterator(); iter.hasNext();) {
				String eclipseActionId = (String)iter.next();
				getActionBars().setGlobalActionHandler(eclipseActionId, textEditor.getAction(eclipseActionId));
			}
			getActionBars().updateActionBars();
		} else {
		
			// Update Eclipse's global actions to use the Actions we supply
			IActionBars actionBars = getActionBars();
			// Only handlers that differ are replaced, and the action bars are refreshed only when
			// something changed.
			boolean changed = false;
			Iterator iter = mGlobalActions.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				String eclipseActionId = (String)entry.getKey();
				Action action = (Action)entry.getValue();
				if (actionBars.getGlobalActionHandler(eclipseActionId) != action) {
					actionBars.setGlobalActionHandler(eclipseActionId, action);
					changed = true;
				}
			}
			if (changed) {
				actionBars.updateActionBars();
			}
		}
		// Recorded for either owner, so going back to a design pane reinstalls ours.
		mGlobalActionsOwner = owner;
	}
	
	//
	// Sync actions
	//
	protected void syncActions() {
		// There is nothing to sync until a menu or toolbar contribution has run createActions.
		if (mActions == null) {
			return;
		}
		
		syncGlobalActions();
		
		Iterator iter = mActions.values().iterator();
		while (iter.hasNext()) {
			ActionWrapper aw = (ActionWrapper)iter.next();
			aw.sync();
		}
		
		// Refresh the presentation of the revert action.
		mRevertAction.setEnabled(mRevertAction.isEnabled());
	}
	
	//
	// Get active pane
	//
	private EditorPane getActivePane() {
		// Returns the focused sub-pane of the active page, or null when there is no editor or no
		// pane.
		DocEditor editor = mEditorPart.getEditor();
		if (editor == null) {
			return null;
		}
		EditorPane pane = editor.getPane(editor.getActivePaneIndex());
		if (pane == null) {
			return null;
		}
		return pane.getFocusedPane();
	}

	//
	// org.eclipse.ui.part.MultiPageEditorActionBarContributor
	//
	/**
	 * Called when the editor becomes active.
	 *
	 * @param editor the active editor.
	 */
	public void setActiveEditor(IEditorPart editor) {
		
		// Reacts only when a different DynamicMultiPageEditor becomes active; other editors and
		// repeat activations are ignored.
		if (mEditorPart != editor && editor instanceof DynamicMultiPageEditor) {
			mEditorPart = (DynamicMultiPageEditor)editor;
			mJspContributor.setActiveEditor((IEditorPart) mEditorPart.getAdapter(ITextEditor.class));
			if (mEditorPart.getWTPTextEditor() instanceof XMLMultiPageEditorPart) {
				// No need to make actions on this thing here
			} else if (mEditorPart.getWTPTextEditor() instanceof StructuredTextEditor) {
				// No need to make actions on this thing here,
				// the JSP contributor does the work
			} else {
				// A plain document editor: hand it to the source contributor
				// and add the pending menu and toolbar contributions.
				if (((DynamicMultiPageEditor) editor).getDocument() == null) {
					// mEditorPart is already set, so any deferred menu and toolbar contributions
					// stay pending.
					return;
				}
				mSourceContributor.setActiveEditor(editor);
				if (mActions != null) {
					createActions();
				}
				// Contributions requested before any editor was active are made now that a
				// document exists.
				if (mAddToMenu) {
					contributeToMenu(getActionBars().getMenuManager());
					mAddToMenu = false;
				}
				if (mAddToToolBar) {
					contributeToToolBar(getActionBars().getToolBarManager());
					mAddToToolBar = false;
				}
				// Forces the next syncGlobalActions to reinstall the handlers for this editor.
				mGlobalActionsOwner = INVALID_OWNER;
			}
		}
	}
	
	public void setActivePage(IEditorPart editor) {
		if (mEditorPart == null) {
			return;
		} else if (mEditorPart.getWTPTextEditor() instanceof StructuredTextEditor) {
			// Pass the active page on to the JSP contributor.
			mJspContributor.setActiveEditor(editor);
		}
	}
	
	//
	// MultiPageEditorActionBarContributor
	//
	/**
	 *	The contribution to the menu bar
	 */
	public void contributeToMenu(IMenuManager manager) {
		
		// The menu can be requested before any editor is active; the flag defers the work to
		// setActiveEditor.
		if (mEditorPart == null) {
			mAddToMenu = true;
			return;
		} else if (mEditorPart.getWTPTextEditor() instanceof StructuredTextEditor) {
			// Structured text editors get their contributions from the JSP contributor
			mJspContributor.contributeToMenu(manager);
		} else {
			createActions();
			
			ActionManager am = DocActions.getActionManager(mEditorPart.getDocument());
			int countMenus = am.countMenus();
			for (int i = 0; i < countMenus; i++) {
				WideMenu wideMenu = am.getMenu(i);
				IMenuManager menu = createMenu(wideMenu, manager);
				if (menu != null) {
					// Each menu is inserted at the start of the additions group, so later menus
					// end up before earlier ones. A null means the items went into an existing
					// workbench menu.
					manager.prependToGroup("additions", menu);
				}
			}
		}
	}
	
	//
	// Helper to create a menu from a WideMenu
	//
	private IMenuManager createMenu(WideMenu wideMenu, IMenuManager manager) {
		
	    final String M7_MENU_GROUP = "m7group";
	    
		// All items are appended after this marker; a workbench menu gets the marker only when it
		// lacks one.
		GroupMarker groupMarker = new GroupMarker(M7_MENU_GROUP);
		
		boolean createdMenu = false;
		
		IMenuManager menu = null;
		String menuId = wideMenu.getId();
		// The file and edit menus reuse the workbench's existing menus instead of creating new
		// ones.
		if (menuId.equals("m7.file")) {
			menu = manager.findMenuUsingPath("file");
			if (menu.find(M7_MENU_GROUP) == null) menu.add(groupMarker);
		} else if (menuId.equals("m7.edit")) {
			menu = manager.findMenuUsingPath("edit");
			if (menu.find(M7_MENU_GROUP) == null) menu.add(groupMarker);
		} else {
			String name = wideMenu.getName();
			assert(name != null);
			menu = new MenuManager(name);
			createdMenu = true;
			menu.add(groupMarker);
		}

		int countItems = wideMenu.countItems();
		for (int i = 0; i < countItems; i++) {
			WideMenuItem menuItem = wideMenu.getItem(i);
			WideAction action = menuItem.getAction();
			if (action != null) {
				String actionId = action.getId();
				// "{separator}" is a pseudo-id for a separator line and has no entry in mActions.
				if (actionId.equals("{separator}")) {
					menu.appendToGroup(M7_MENU_GROUP, new Separator());
				} else {
					
					ActionWrapper aw = (ActionWrapper)mActions.get(actionId);
					assert(aw != null);
					menu.appendToGroup(M7_MENU_GROUP, aw);
				}
			}
			else {
				WideMenu subMenu = menuItem.getSubMenu();
				assert(subMenu != null);
				// Submenus are built recursively with the same manager and nested in this menu.
				menu.appendToGroup(M7_MENU_GROUP, createMenu(subMenu, manager));
				
			}
		}
		// Returns null for workbench menus so the caller does not add them a second time.
		return createdMenu ? menu : null;
	}
	
	/**
	 *	The contribution to the tool bar
	 */
	public void contributeToToolBar(IToolBarManager manager) {
		
		// Deferred the same way as the menu contribution.
		if (mEditorPart == null) {
			mAddToToolBar = true;
			return;
		} else if (mEditorPart.getWTPTextEditor() instanceof StructuredTextEditor) {
			// Ditto what's in contributeToMenu
			mJspContributor.contributeToToolBar(manager);
		} else {
			createActions();
			
			ActionManager am = DocActions.getActionManager(mEditorPart.getDocument());
			Collection toolbars = am.getToolBars();
			Iterator toolbarIter = toolbars.iterator();
			while (toolbarIter.hasNext()) {
				// All toolbars go into the single manager in the order the action manager returns
				// them. Only "{separator}" entries separate them.
				String toolbarName = (String)toolbarIter.next();
				Collection toolbarActions = am.getToolBarActions(toolbarName);
				Iterator actionIter = toolbarActions.iterator();
				while (actionIter.hasNext()) {
					WideAction action = (WideAction)actionIter.next();	
					String actionId = action.getId();
					if (actionId.equals("{separator}")) {
						manager.add(new Separator());
					} else {
						ActionWrapper aw = (ActionWrapper)mActions.get(actionId);
						manager.add(aw);
					}
				}
			}
		}
	}
	
	/**
	 *	The contribution to the cool bar
	 */
	public void contributeToCoolBar(ICoolBarManager coolBarManager) {
		// Only the JSP contributor adds to the cool bar; other editors add nothing here.
		if (mEditorPart == null) {
			return;
		} else if (mEditorPart.getWTPTextEditor() instanceof StructuredTextEditor) {
			// Ditto what's in contributeToMenu
			mJspContributor.contributeToCoolBar(coolBarManager);
		}
	}
	
	/**
	 *	The contribution to the status line
	 */
	public void contributeToStatusLine(IStatusLineManager statusLineManager) {
		if (mEditorPart == null) {
			return;
		} else if (mEditorPart.getWTPTextEditor() instanceof StructuredTextEditor) {
			// Ditto what's in contributeToMenu
			mJspContributor.contributeToStatusLine(statusLineManager);
		}	
	}
	
	/**
	 * Disposes this contributor.
	 */
	public void dispose() {
		mJspContributor.dispose();
		super.dispose();
	}
	
	/**
	 * Returns the action bars for this contributor.
	 *
	 * @return the action bars
	 */
	public IActionBars getActionBars() {
		if (mEditorPart != null && mEditorPart.getWTPTextEditor() instanceof StructuredTextEditor) {
			mJspContributor.getActionBars();
		}
		return super.getActionBars();
	}
	
	/**
	 * Initializes this contributor with the given action bars.
	 *
	 * @param bars the action bars
	 */
	public void init(IActionBars bars) {
		// For structured text editors only the JSP contributor is initialized, and this
		// contributor's own init is skipped.
		if (mEditorPart != null && mEditorPart.getWTPTextEditor() instanceof StructuredTextEditor) {
			mJspContributor.init(bars);
			return;
		}
		// Reflection sets the private "bars" field on the source contributor without running its
		// init. Any failure is ignored, and the field is left as it was.
		try {
			// Hand the action bars to the source contributor through the
			// private "bars" field of EditorActionBarContributor.
			Field f = EditorActionBarContributor.class.getDeclaredField("bars");
			f.setAccessible(true);
	 		f.set(mSourceContributor, bars);
		} catch (Throwable t) {
			//	Ignored.
		}
		super.init(bars);
	}
	
	/**
	 * Initializes this contributor with the given action bars and page.
	 *
	 * @param bars the action bars
	 * @param page the page
	 */
	public void init(IActionBars bars, IWorkbenchPage page) {
		// Both contributors get the page, whatever the editor type.
		mJspContributor.init(bars, page);
		super.init(bars, page);
	}
	
	/**
	 * Field initializers run before the constructor body, so this is set before any method can use
	 * it.
	 */
	private EclipseTextEditorActionContributor mSourceContributor =
		new EclipseTextEditorActionContributor();
	
	public TextEditorActionContributor getSourceContributor() {
		return mSourceContributor;
	}
	
	//
	// ActionWrapper
	//
	class ActionWrapper extends Action {
		/**
		 * The wrapper does not track the EditorAction; its enabled and checked state is copied in
		 * only by sync().
		 */
		private EditorAction mEditorAction;
		
		public ActionWrapper(EditorAction action) {
			// Checkbox editor actions become AS_CHECK_BOX so that setChecked in sync has an
			// effect.
			super(action.getName(), action.isAsCheckBox() ? Action.AS_CHECK_BOX : Action.AS_UNSPECIFIED);
			mEditorAction = action;
			setId(action.getId());
			URL imageUrl = action.getImageUrl();
			if (imageUrl != null) {
				setImageDescriptor(ImageDescriptor.createFromURL(imageUrl));
			}
		}
		
		public void run() {
			// Runs against the focused pane; with no pane the action does nothing.
			EditorPane pane = getActivePane();
			if (pane == null) {
				return;
			}
			mEditorAction.run(pane);
			
			// Make sure the other actions we're attached to get updated
			mEditorPart.getEditor().updateActions();
		}
		
		public void sync() {
			setEnabled(mEditorAction.isEnabled());
			// Checked state is copied only for checkbox actions.
			if (mEditorAction.isAsCheckBox()) {
				setChecked(mEditorAction.isChecked());
			}
		}
	}
}
