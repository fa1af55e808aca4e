package com.m7.wide.jstudio.tags;

import com.m7.swing.treetable.JTreeTable;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * PropSheetView
 */
public class PropSheetView  {

  /**
   * Ctor.
   */
  public PropSheetView(Document document) {
    // The tree table hides its root, uses one header renderer in the tree font, and draws rows
    // without icons or connecting lines.
    mController = new PropSheetController(document);
    mTableModel = new PropTreeTableModel();
    mPropTreeTable = new JTreeTable(mTableModel);
    mPropTreeTable.setShowGrid(true);
    mPropTreeTable.setIntercellSpacing(new Dimension(1, 1));
              
    JTree tree = mPropTreeTable.getTree();
    // The model's root is a marker string, so hiding it makes categories (or attributes, in flat
    // mode) the top-level rows.
    tree.setRootVisible(false);           
    tree.setShowsRootHandles(true);
    tree.setScrollsOnExpand(true);
    tree.setExpandsSelectedPaths(true);
    // Set lineStyle to None since we don't want lines in our tree.
    tree.putClientProperty("JTree.lineStyle", "None");

    // One renderer instance is shared by every header column.
    TreeHeaderRenderer renderer = new TreeHeaderRenderer();
    TableColumnModel model = mPropTreeTable.getColumnModel();
    int n = mTableModel.getColumnCount();
    for(int i = 0; i < n;i++){
      model.getColumn(i).setHeaderRenderer(renderer);
    }               	    	

    // Don't care about an icon.
    DefaultTreeCellRenderer cellRenderer = (DefaultTreeCellRenderer)tree.getCellRenderer();
    cellRenderer.setLeafIcon(null);
    cellRenderer.setOpenIcon(null);
    cellRenderer.setClosedIcon(null);
  }

  /**
   * Returns the component representation of this view.
   */
  public JComponent getComponent() {
    // Each call wraps the same table in a new scroll pane. A Swing component has only one parent,
    // so an earlier pane loses the table.
    return new JScrollPane(mPropTreeTable);
  }

  /**
   * Display properties of specified element.
   * 
   * @param elem
   */
  public void showElem(DocumentElement elem) {
    showElem(elem, null);
  }

  /**
   * Display properties of specified element.
   * 
   * @param elem
   */
  protected void showElem(DocumentElement elem, EditorPane pane) {
    mCurrentElem = elem;
    // Always set even if null.
    mController.setPane(pane);

    // A null element on the event dispatch thread clears the table at once; from another thread
    // the clear is deferred below.
    if (mCurrentElem == null && SwingUtilities.isEventDispatchThread()) {
      mTableModel.setData();
      return;
    }

    // Editing stops before the model is replaced, so a pending value is committed to the element
    // it was typed for.
    deactivateCellEditor();
    // The model is only touched on the event dispatch thread. A deferred sync reads the current
    // element when it runs, so a later showElem call wins.
    if (SwingUtilities.isEventDispatchThread()) {
      syncModel();
    }
    else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          syncModel();
        }
      });
    }
  }

  /**
   * Sync the tree table model to the currently set document element that we are
   * to display properties for. Should always be called on the event dispatch
   * thread.
   */
  private void syncModel() {
    // Checked again because a deferred sync can run after the element was set to null.
    if (mCurrentElem == null) {
      mTableModel.setData();
      return;
    }
    mTableModel.setData(mController, mCurrentElem);

    // Our renderer and editor for the value in the value column is one and the
    // same object.
    AttrCellEditor editor = new AttrCellEditor(mCurrentElem, mController);
    // Column 1 is the value column. A new editor is built for each element because it is bound to
    // that element.
    TableColumn column = mPropTreeTable.getColumnModel().getColumn(1);
    column.setCellRenderer(editor);
    column.setCellEditor(editor);

    // Display the expanded categories.
    expandCategories();
        
    // Can't edit an external element.
    mPropTreeTable.setEnabled(!mCurrentElem.isExternal());
  }
    
  /**
   * Is show categories.
   */
  public boolean isShowCategory() {
    return mTableModel.isShowCategory();
  }
    
  /**
   * Set show category.
   */
  public void setShowCategory(boolean showCategory) {
    mTableModel.setShowCategory(showCategory);
    // In flat mode every row is a leaf, so there is nothing to expand.
    if (showCategory) {
      expandCategories();
    }        
  }
        

  /**
   * Stop any active cell editor.
   */
  public void deactivateCellEditor() {
    if (mPropTreeTable.getCellEditor() != null) {
      mPropTreeTable.getCellEditor().stopCellEditing();
    }
  }

  /**
   * Expand the category nodes.
   */
  private void expandCategories() {
    JTree tree = mPropTreeTable.getTree();
    // Works from the bottom up so that rows inserted by an expansion do not shift the rows still
    // to be visited. Only the rows present at the start are expanded. The first index equals the
    // row count, which JTree ignores.
    for (int i = tree.getRowCount(); i >= 0; i--)
      tree.expandRow(i);
  }

  /**
   * TreeHeaderRenderer.
   */
  class TreeHeaderRenderer extends DefaultTableCellRenderer {
    /**
     * TreeHeaderRenderer.
     * 
     */
    public TreeHeaderRenderer() {
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      setHorizontalAlignment(JLabel.LEFT);
      setFont(UIManager.getFont("Tree.font"));
    }
    
    /**
     * Get table cell renderer component.
     * 
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      if (table != null) {
        JTableHeader header = table.getTableHeader();
        if (header != null) {
          // Colours are copied from the table header on every paint, so they follow a header
          // change.
          setForeground(header.getForeground());
          setBackground(header.getBackground());
        }
      }
      // A null header value shows as empty text.
      setText(value == null ? "" : value.toString());
      return this;
    }
  }

  // Fields.
  private PropSheetController mController;
  private DocumentElement mCurrentElem;	
  private PropTreeTableModel mTableModel;
  private JTreeTable mPropTreeTable;
}
