package com.m7.wide.jstudio.bind;

import com.m7.swing.RowTransferHandler;
import com.m7.util.OSUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.Marker;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.doceditor.datatransfer.FragmentTransferable;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ExternalVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Handler for mouse actions on <code>VariablesTree</code>.
 */
class VariablesTreeMouseHandler {

  /**
   * The view.
   */
  private VariablesView mView;

  /**
   * If true, mouse action is being handled.
   */
  private boolean mIsInAction;

  /**
   * These icon names are resolved through ImageCache against the resource base class.
   */
  private static final String OPEN_TYPE_ICON = "opentype.gif";
  private static final String GOTO_SRC = "goto-src.gif";

  /**
   * Constructs a mouse handler for the view's variables tree.
   * @param view the view
   */
  public VariablesTreeMouseHandler(VariablesView view) {
    mView = view;
    VariablesTree tree = view.getTree();
    tree.setDragEnabled(true);
    tree.setTransferHandler(new ValRefTransferHandler());
    tree.addMouseListener(new VarTreeMouseAdapter());
  }

  /**
   * Returns true if a mouse action is in progress.
   */
  boolean isInAction() {
    return mIsInAction;
  }

  /**
   * Shows the menu at the location of the mouse event.
   * @param e the mouse event
   */
  private void showPopup(MouseEvent e) {
    // Only the listener installed in the constructor calls this, so the component is the variables
    // tree.
    assert e.getComponent() instanceof VariablesTree;

    // make sure something is selected ...
    VariablesTree tree = (VariablesTree) e.getComponent();
    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
    if (path == null) {
      return;
    }

    // if path isn't selected, select it...
    if (! tree.isPathSelected(path)) {
      // The flag is raised while the selection changes, so isInAction() reports a mouse-driven
      // change to selection listeners.
      mIsInAction = true;
      tree.setSelectionPath(path);
      mIsInAction = false;
    }

    JPopupMenu popupMenu = new JPopupMenu();
    // The node is read from the view's tree, which is the same tree as the event component. After
    // the step above, the node under the mouse is selected.
    VariablesTreeNode varNode = mView.getTree().getSelectedNode();
    if (varNode == null) {
      return;
    }
    ValueReference valRef = varNode.mValRef;
    // Group nodes have no value reference and get no menu.
    if (valRef == null) {
      return;
    }

    addOpenTypeMenuItem(valRef, popupMenu);
    // if appropriate, add "Open xVar Def" menu item ...
    addExternalVarMenuItems(valRef, popupMenu);

    // Insert is offered only for editable documents and for nodes that are not page-included.
    if (! mView.getEditor().getDocument().isReadOnly() &&
        varNode.canInsert()) {
      // Insert menu item ...
      addInsertMenuItem(valRef, popupMenu);
    }

    // An empty menu is never shown. The extra 10 pixels place it just right of the pointer.
    if (popupMenu.getComponentCount() != 0) {
      SwingUtil.showPopupMenu(popupMenu, tree, e.getX() + 10, e.getY());
    }
  }

  /**
   * If appropriate (i.e. the variable type has a value and has an
   * associated marker), adds an "Open Type" menu item.
   */
  private void addOpenTypeMenuItem(ValueReference valRef, JPopupMenu popupMenu) {
    DataType dt = valRef.getType();
    if (dt == null) {
      return;
    }
    final Marker typeMarker = dt.getMarker();
    if (typeMarker == null) {
      return;
    }

    String itemStr = NitroxResourceUtil.getInstance().getMessage(
        ResourceKeys.baseName(),
        "openType",
        typeMarker.getName());

    AbstractAction action = new AbstractAction(itemStr) {
      public void actionPerformed(ActionEvent e) {
        typeMarker.open();
      }
    };

    JMenuItem item = new JMenuItem(action);
    item.setIcon(new ImageIcon(ImageCache.getImage(null,
      OPEN_TYPE_ICON, ResourceKeys.baseClass())));
    popupMenu.add(item);
  }

  /**
   * If appropriate (i.e. this is a field-less external variable
   * reference), adds "Open xVar Def..." menu items.
   */
  private void addExternalVarMenuItems(ValueReference valRef, JPopupMenu popupMenu) {
    Variable var = valRef.getVariable();
    DataType.Field field = valRef.getField();
    // The definition menu items apply only to the variable itself, never to one of its fields.
    if (field != null || !(var instanceof ExternalVariable)) {
      return;
    }
    Marker[] markers = ((ExternalVariable) var).getDefinitionMarkers();
    if (markers.length == 0) {
      return;
    }

    // A separator is added only when a preceding group of items exists. The same applies in
    // addInsertMenuItem.
    if (popupMenu.getComponentCount() != 0) {
      popupMenu.addSeparator();
    }

    for (int i = 0; i < markers.length; ++i) {
      final Marker marker = markers[i];
      String itemStr = NitroxResourceUtil.getInstance().getMessage(
          ResourceKeys.baseName(),
          "openXVarDef",
          marker.getName());

      AbstractAction action = new AbstractAction(itemStr) {
        public void actionPerformed(ActionEvent e) {
          marker.open();
        }
      };

      JMenuItem item = new JMenuItem(action);
      item.setIcon(new ImageIcon(ImageCache.getImage(null,
        GOTO_SRC, ResourceKeys.baseClass())));
      popupMenu.add(item);
    }
  }

  /**
   * Add the "Insert" menu item for inserting ${...} variables into
   * the editor.
   */
  private void addInsertMenuItem(final ValueReference valRef, JPopupMenu popupMenu) {
    DataType dt = valRef.getType();
    // Types that are enumerable or have display fields use a different label resource key.
    String rsrcKey = (dt != null && (dt.isEnumerable() || !dt.getDisplayFields().isEmpty())) ?
      "insertValRefDots" :
      "insertValRef";

    String itemStr = NitroxResourceUtil.getInstance().getMessage(
        ResourceKeys.baseName(), rsrcKey);
    AbstractAction action = new AbstractAction(itemStr) {
      public void actionPerformed(ActionEvent e) {
        Document doc = mView.getEditor().getDocument();
        EditorPane pane = mView.getActivePane();
        // With no active pane, the action does nothing.
        if (pane != null) {
          ValRefInserter inserter = new ValRefInserter(doc, valRef);
          inserter.insert(pane.getSelectionRange().mOffset, pane);
        }
      }
    };

    if (popupMenu.getComponentCount() != 0) {
      popupMenu.addSeparator();
    }

    JMenuItem item = new JMenuItem(action);
    popupMenu.add(item);
  }

  //
  // inner classes
  //

  /**
   * Our custom mouse listener.
   */
  private class VarTreeMouseAdapter extends MouseAdapter {
    VarTreeMouseAdapter() {}

    @Override
    public void mousePressed(MouseEvent e) {
      // This stays true from press to release, so selection changes made during a click or drag
      // report as mouse-driven.
      mIsInAction = true;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      mIsInAction = false;
      // The right button opens the menu. Any other button resyncs the page selection.
      if (SwingUtilities.isRightMouseButton(e)) {
        showPopup(e);
      } else {
        // refresh page selection for mouse buttons other than the right one
        mView.setPageSel();
      }
    }
  }

  /**
   * Custom <code>RowTransferHandler</code> that is used to allows
   * a user to drag-and-drop a Value Reference from the Variables View
   * to the Text Editor.
   */
  private class ValRefTransferHandler extends RowTransferHandler {

    public ValRefTransferHandler() {
      super(mView.getTree(), 1);
    }

    /**
     * Override this since we're not using Row data.
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
      // On Linux no transferable is created, so dragging from the tree starts nothing there.
      if (OSUtil.isLinux()) {
        return null;
      }
      VariablesTreeNode varNode = mView.getTree().getSelectedNode();
      // Only insertable nodes can be dragged. Group nodes and page-included variables cannot.
      if (varNode != null && varNode.canInsert()) {
        return new ValRefTransferable();
      } else {
        return null;
      }
    }
  }

  /**
   * Custom <code>Transferable</code> implementation that schedules the
   * insertion of the selected Value Reference (in Variables View) into
   * the editor and returns no <code>DocFragmentElem</code>.
   */
  private class ValRefTransferable extends FragmentTransferable {

    public ValRefTransferable() {
      super(null);
    }

    @Override
    protected DocFragmentElem getFragment() {
      // The selection is read when the drop asks for the fragment, not when the drag starts.
      final ValueReference valRef = mView.getTree().getSelectedValRef();
      if (valRef == null) {
        return null;
      }

      // insert the variable later on the event thread
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          Document doc = mView.getEditor().getDocument();
          ValRefInserter inserter = new ValRefInserter(doc, valRef);
          inserter.insert(FragmentTransferable.getTargetRange().mOffset,
            mView.getActivePane());
        }
      });
      return null;
    }
  }
}
