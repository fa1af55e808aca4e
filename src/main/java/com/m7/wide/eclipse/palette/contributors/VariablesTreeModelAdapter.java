/*
 * Adapts a Swing variables tree model to the palette tree by wrapping each Swing child node in a
 * PaletteTreeItem whose drag data, tooltip and drop command come from that node. Expanding the
 * palette tree itself lists the root's direct children, and expanding an item lists the children
 * of the node it wraps. Drag data is built lazily from whichever editor is active when it is
 * requested. Tooltips are assembled from resource-bundle messages chosen by the kind of value
 * reference. getChildren casts the inherited tree model to VariablesTreeModel, so the constructor
 * must be given one.
 */
package com.m7.wide.eclipse.palette.contributors;

import com.bea.workshop.common.ui.palette.model.PaletteTree;
import com.bea.workshop.common.ui.palette.model.PaletteTreeItem;
import com.bea.workshop.common.ui.palette.model.SwingTreeModelAdapter;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.jstudio.DynamicMultiPageEditor;
import com.m7.wide.jstudio.bind.VarPaletteTransferable;
import com.m7.wide.jstudio.bind.VariablesTreeModel;
import com.m7.wide.jstudio.bind.VariablesTreeNode;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ExternalVariable;
import com.m7.wide.webapp.MethodReference;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class VariablesTreeModelAdapter extends SwingTreeModelAdapter {
  
  DocEditor docEditor = null;


  public VariablesTreeModelAdapter(DocEditor docEditor, TreeModel treeModel, LabelProvider labelProvider) {
    super(treeModel, labelProvider);
    this.docEditor = docEditor;
  }
  
  /**
   * Returns list of PaletteTreeItem.
   */
  protected List getChildren(Object model) {
    VariablesTreeModel varTreeModel = (VariablesTreeModel)treeModel;
    ArrayList nodeList = new ArrayList();

    // The palette tree stands for the Swing root, so its children are the root's direct children;
    // any other model is a PaletteTreeItem whose wrapped node is expanded.
    if (model instanceof PaletteTree) {
      Object root = treeModel.getRoot();
      assert root != null;
      int c = treeModel.getChildCount(root);
      for (int i = 0; i < c; i++) {
        final VariablesTreeNode treeNode = (VariablesTreeNode) treeModel.getChild(root, i);

        // Each item answers drag and tooltip requests on demand rather than up front, so transfer
        // data reflects the editor that is active when the drag happens.
        PaletteTreeItem item = new PaletteTreeItem(treeNode) {
          public Object getSwingTransferableData() { 
            return getSwingTransferable(treeNode.getValueReference()); 
          }

          public boolean hasSwingTransferableData() { 
            return true; 
          }
          
          public String getToolTipText() {
            return VariablesTreeModelAdapter.this.getToolTipText(treeNode);
          }
        };
        // Top-level items always carry the drop command, while nested items get it only when their
        // node allows insertion.
        item.setDragCommandID("com.m7.wide.eclipse.palette.JspVariableDropCommand");
        nodeList.add(item);
      }
    }
    else {
      // expand category node
      PaletteTreeItem item = (PaletteTreeItem) model;
      int c = treeModel.getChildCount(item.getModel());
      nodeList = new ArrayList();
      for (int i = 0; i < c; i++) {
        final VariablesTreeNode treeNode = (VariablesTreeNode) treeModel.getChild(item.getModel(), i);
        
        PaletteTreeItem childItem = new PaletteTreeItem(treeNode) {
          public Object getSwingTransferableData() { 
            return getSwingTransferable(treeNode.getValueReference()); 
          }

          public boolean hasSwingTransferableData() { 
            return true; 
          }
          
          public String getToolTipText() {
            return VariablesTreeModelAdapter.this.getToolTipText(treeNode);
          }
        };
        
        // Children that cannot be inserted still appear in the tree, but they are given no drop
        // command.
        boolean canInsert = treeNode.canInsert();
        if (canInsert) {
          childItem.setDragCommandID("com.m7.wide.eclipse.palette.JspVariableDropCommand");
        }
        nodeList.add(childItem);
      }
    }
    return nodeList;
  }
  
  private Object getSwingTransferable(ValueReference valRef) {
    // Yields null when the active editor is not a DynamicMultiPageEditor, so only that editor type
    // produces variable transfer data.
    IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
    if (activeEditor instanceof DynamicMultiPageEditor) {
      DynamicMultiPageEditor dme = (DynamicMultiPageEditor)activeEditor;
      // The document and pane come from the editor active at drag time, not from the editor passed
      // to the constructor.
      DocEditor docEditor = dme.getDocEditor(); 
      VarPaletteTransferable transferable = new VarPaletteTransferable(valRef, docEditor.getDocument(), docEditor.getActivePane());
      return transferable;
    }
    return null;
  }
  
  @Override
  protected boolean isReadonly(Object model) {
    if (model instanceof PaletteTreeItem) {
      PaletteTreeItem item = (PaletteTreeItem)model;
      VariablesTreeNode treeNode = (VariablesTreeNode) item.getModel();
      // Items wrapping a group node are reported writable; every other model follows the inherited
      // rule.
      if (treeNode.isGroupNode()) {
        return false;
      }
    }
    return super.isReadonly(model);
  }
  
  public String getToolTipText(VariablesTreeNode varNode) {
    // The varView.showToolTips preference can turn tooltips off; returning null then means no
    // tooltip is shown.
    if (!WideEnv.getEnv().getPreferenceManager().getBoolean("varView.showToolTips")) {
      return null;
    }
    
    // Declared outside the try so the finally block can release the web app's resources once the
    // variable's data type has been read.
    WebApp webApp = null;
    
    try {
      ValueReference valRef = varNode.getValueReference();
      if (valRef == null) {
        return null;
      }
  
      String rsrcKey;
      String[] args;
      if (valRef instanceof MethodReference) {
        rsrcKey = "methodToolTip";
        args = new String[] { ((MethodReference)valRef).getMethodName() };
      }
      else {
        DataType.Field field = valRef.getField();
        Variable var = valRef.getVariable();
        DataType varDataType = var.getType();
        if (varDataType != null)
            webApp = varDataType.getWebApp();
  
        // An external variable reached directly, not through a field, gets the fullest tooltip:
        // title, name, description, type, scope and definition locations.
        if (field == null && var instanceof ExternalVariable) {
          rsrcKey = "xvarToolTip";
          ExternalVariable xvar = (ExternalVariable)var;
          String title = xvar.getTitle();
          if (title == null) {
            // Falls back to a generic title from the resource bundle when the variable has none.
            title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "xVarTitle");
          }
          String name = var.getName();
          String type = var.getType().getDisplayName(true);
          String scopeStr = getVarScopeStr(xvar.getScope());
          String description = xvar.getDescription();
          if (description == null) {
            description = "";
          }
          String markersStr = "";
          if (!xvar.areDefinitionMarkersImplicit()) {
            // Only show locations if they were explicitly set
            StringBuffer markersBuffer = new StringBuffer();
            Marker[] markers = xvar.getDefinitionMarkers();
            int count = markers.length;
            boolean truncated = false;
            // At most five locations are listed, one per line, each prefixed with an asterisk. For
            // example, 8 markers list the first 5 followed by "....", while the message still
            // receives the full count 8.
            if (count > 5) {
              count = 5;
              truncated = true;
            }
            for (int i = 0; i < count; i++) {
              markersBuffer.append("*" + markers[i].getName() + "\n");
            }
            if (truncated) {
              markersBuffer.append("....");
            }
            markersStr = 
              NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "_xvarToolTip.locations", String.valueOf(markers.length), markersBuffer.toString());
          }
          // The argument order must match the placeholders of the underscore-prefixed message
          // looked up below.
          args = new String[] {title, name, description, type, scopeStr, markersStr};
        }
        else {
          String name;
          DataType dt;
          if (field != null) {
            // A field reference uses the whole reference text as its name and the field's own type
            // as its type.
            name = valRef.toString();
            dt = field.getType();
            rsrcKey = "fieldToolTip";
          }
          else {
            name = var.getName();
            dt = var.getType();
            rsrcKey = (var instanceof ScriptingVariable) ? "scriptVarToolTip" : "varToolTip";
          }
          String typeName = dt.getDisplayName(true);
          // Only plain, non-scripting variables pass a third argument, their scope label; fields
          // and scripting variables pass just name and type.
          if (rsrcKey.equals("varToolTip")) {
            args = new String[] { name, typeName, getVarScopeStr(var.getScope()) };
          }
          else {
            args = new String[] { name, typeName };
          }
        }
      }
  
      // Every key is looked up with a leading underscore, so methodToolTip becomes _methodToolTip,
      // and args fill that message's placeholders.
      String plainTextRsrcKey = "_" + rsrcKey;
      String toolTip = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), plainTextRsrcKey, args);
      return toolTip;
    } finally {
        // Runs on every exit, including the early null return and exceptions, but only when a data
        // type supplied a web app.
        if (webApp != null)
            webApp.releaseResources();
    }
  }

  private static String getVarScopeStr(int scope) {
    String rsrcKey;
    // All four of page, at-begin, at-end and nested scope read as page scope, and any value not
    // listed reads as application scope.
    switch (scope) {
      case Variable.PAGE_SCOPE:
      case Variable.AT_BEGIN_SCOPE:
      case Variable.AT_END_SCOPE:
      case Variable.NESTED_SCOPE:
        rsrcKey = "pageScope";
        break;
      case Variable.REQUEST_SCOPE:
        rsrcKey = "requestScope";
        break;
      case Variable.SESSION_SCOPE:
        rsrcKey = "sessionScope";
        break;
      default:
        assert scope == 4;
        rsrcKey = "appScope";
        break;
    }
    return NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), rsrcKey);
  }

}
