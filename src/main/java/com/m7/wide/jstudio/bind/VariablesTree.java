/*
 * Shows a variables tree model as a Swing tree with single selection, a hidden root and root
 * handles. The static icon methods and the nested renderer choose an icon for each node from the
 * kind of value reference it holds: method, field, scripting variable, or variable scope. All
 * icons are loaded into one shared static map on first use. getToolTipText builds HTML tooltips
 * from resource messages, with a separate, richer layout for external variables, while the
 * selection helpers map between tree nodes and value references or document elements.
 */
package com.m7.wide.jstudio.bind;

import com.m7.swing.SearchableTree;
import com.m7.swing.StyledToolTipText;
import com.m7.util.ColorUtil;
import com.m7.util.SwingUtil;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.parser.MlEntities;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ExternalVariable;
import com.m7.wide.webapp.MethodReference;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree in which a page's external variables are listed
 * 
 */
public class VariablesTree extends SearchableTree {

  private static final String PAGE_VAR_ICON = "page-var.gif";
  private static final String FIELD_ICON = "var-field.gif";
  private static final String ENUM_FIELD_ICON = "enum-var-field.gif";
  private static final String METHOD_ICON = "var-meth.gif";
  private static final String SCRIPT_VAR_ICON = "script-var.gif";
  private static final String X_REQUEST_VAR_ICON = "external-request-var.gif";
  private static final String X_SESSION_VAR_ICON = "external-session-var.gif";
  private static final String X_APP_VAR_ICON = "external-app-var.gif";
  /**
   * Filled once by getCachedIcon and shared by every tree instance and every renderer.
   */
  private static Map mVarIconMap; //<String (icon file name), ImageIcon>

  public VariablesTree(VariablesTreeModel model) {
    super(model);
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    setCellRenderer(new VarCellRenderer());
    setShowsRootHandles(true);
    setScrollsOnExpand(true);
    setExpandsSelectedPaths(true);
    setRootVisible(false);
    setToolTipText(""); //required to make the tree start calling getToolTipText()
    defaultExpand();
  }
  
  public void defaultExpand() {
    SwingUtil.expandTreeNodes(this, 1);
  }
  
  public DocumentElement getSelectedElem() {
    VariablesTreeNode selNode = getSelectedNode();
    // Group nodes carry no value reference, so they also yield null here.
    if (selNode != null
      && selNode.mValRef != null
      && selNode.mValRef.getFieldName() == null /*return null if a field; variable otherwise*/) {
      return selNode.mElem;
    }
    return null;
  }
    
  public ValueReference getSelectedValRef() {
    VariablesTreeNode selNode = getSelectedNode();
    if (selNode != null) {
      return selNode.mValRef;
    }
    return null;
  }
  
  public void setSelectedValRef(ValueReference valRef) {
    // showNode ignores a null node, so a reference the model has no node for leaves the selection
    // unchanged.
    DefaultMutableTreeNode node = ((VariablesTreeModel) getModel()).getNode(valRef);
    showNode(node);
  }

  public VariablesTreeNode getSelectedNode() {
    // The constructor sets single-selection mode, so the count is 0 or 1 in practice; with nothing
    // selected the result is null.
    if (getSelectionCount() == 1) {
      VariablesTreeNode varNode = (VariablesTreeNode) getSelectionPath().getLastPathComponent();
      return varNode;
    }
    return null;
  }

  private void showNode(DefaultMutableTreeNode node) {
    if (node != null) {
      // Because the constructor enables setExpandsSelectedPaths, selecting the path also expands
      // its collapsed ancestors, and scrolling then brings the row into view.
      TreePath path = new TreePath(node.getPath());
      setSelectionPath(path);
      scrollPathToVisible(path);
    }
  }

  /**
   * Checks run in a fixed order: method references first, then field references (the enum icon
   * when the field's type is enumerable), then scripting variables, then the other variables by
   * scope. A node without a value reference, such as a group node, gets a null icon.
   */
  public static Icon geNodeIcon(VariablesTreeNode varNode) {
    ValueReference valRef = varNode.mValRef;
    String iconUri = null;
    if (valRef == null) {
      iconUri = null;
    }
    else if (valRef instanceof MethodReference) {
      iconUri = METHOD_ICON;
    }
    else if (valRef.getField() != null) {
      DataType dt = valRef.getField().getType();
      if (dt != null && dt.isEnumerable()) {
        iconUri = ENUM_FIELD_ICON;
      }
      else {
        iconUri = FIELD_ICON;
      }
    }
    else {
      Variable var = valRef.getVariable();
      if (var instanceof ScriptingVariable) {
        iconUri = SCRIPT_VAR_ICON;
      }
      else {        
        // Any scope other than request, session or application, including page scope, maps to the
        // page-variable icon.
        int scope = var.getScope();
        switch (scope) {
          case Variable.REQUEST_SCOPE:
            iconUri = X_REQUEST_VAR_ICON;
            break;
          case Variable.SESSION_SCOPE:
            iconUri = X_SESSION_VAR_ICON;
            break;
          case Variable.APPLICATION_SCOPE:
            iconUri = X_APP_VAR_ICON;
            break;
          default:
            iconUri = PAGE_VAR_ICON;
            break;
        }
      }
    }
    return (iconUri != null)? getCachedIcon(iconUri) : null;
  }

  /**
   * Applies the same enumerable test as the field branch of geNodeIcon, but returns the resource
   * URL relative to ResourceKeys.baseClass instead of a cached icon; a null type gives the plain
   * field icon.
   */
  public static URL getFieldIconUrl(DataType fieldType) {
    String uri;
    if (fieldType != null && fieldType.isEnumerable()) {
      uri = ENUM_FIELD_ICON;
    }
    else {
      uri = FIELD_ICON;
    }    
    return ResourceKeys.baseClass().getResource(uri);
  }

  public static URL getMethodIconUrl() {
    String uri = METHOD_ICON;
    return ResourceKeys.baseClass().getResource(uri);
  }

  private static String getVarScopeStr(int varScope) {
    String rsrcKey;
    // Page scope and the at-begin, at-end and nested scopes all share the page label. Every other
    // value gets the application label, and the assert expects such a value to be 4.
    switch (varScope) {
      case Variable.REQUEST_SCOPE:
        rsrcKey = "requestScope";
        break;
      case Variable.SESSION_SCOPE:
        rsrcKey = "sessionScope";
        break;
      case Variable.PAGE_SCOPE:
      case Variable.AT_BEGIN_SCOPE:
      case Variable.AT_END_SCOPE:
      case Variable.NESTED_SCOPE:
        rsrcKey = "pageScope";
        break;
      default:
        assert (varScope == 4);
        rsrcKey = "appScope";
    }
    String retn = NitroxResourceUtil.getInstance().getMessage(
        ResourceKeys.baseName(), rsrcKey);
    return retn;
  }
  
  private static Icon getCachedIcon(String iconUri) {
    // The first call loads all eight icons through ImageCache; later calls are plain map lookups.
    // A name that is not one of the eight returns null.
    if (mVarIconMap == null) {
      mVarIconMap = new HashMap(6);
      Image image = ImageCache.getImage(null, PAGE_VAR_ICON, ResourceKeys.baseClass());
      mVarIconMap.put(PAGE_VAR_ICON, new ImageIcon(image));
      image = ImageCache.getImage(null, FIELD_ICON, ResourceKeys.baseClass());
      mVarIconMap.put(FIELD_ICON, new ImageIcon(image));
      image = ImageCache.getImage(null, ENUM_FIELD_ICON, ResourceKeys.baseClass());
      mVarIconMap.put(ENUM_FIELD_ICON, new ImageIcon(image));
      image = ImageCache.getImage(null, METHOD_ICON, ResourceKeys.baseClass());
      mVarIconMap.put(METHOD_ICON, new ImageIcon(image));
      image = ImageCache.getImage(null, SCRIPT_VAR_ICON, ResourceKeys.baseClass());
      mVarIconMap.put(SCRIPT_VAR_ICON, new ImageIcon(image));
      image = ImageCache.getImage(null, X_REQUEST_VAR_ICON, ResourceKeys.baseClass());
      mVarIconMap.put(X_REQUEST_VAR_ICON, new ImageIcon(image));
      image = ImageCache.getImage(null, X_SESSION_VAR_ICON, ResourceKeys.baseClass());
      mVarIconMap.put(X_SESSION_VAR_ICON, new ImageIcon(image));
      image = ImageCache.getImage(null, X_APP_VAR_ICON, ResourceKeys.baseClass());
      mVarIconMap.put(X_APP_VAR_ICON, new ImageIcon(image));
    }
    return (Icon) mVarIconMap.get(iconUri);
  }

  @Override
  public String getToolTipText(MouseEvent evt) {
    // When the preference is off, returning null suppresses the tooltip entirely.
    if (!WideEnv.getEnv().getPreferenceManager().getBoolean("varView.showToolTips")) {
      return null;
    }
    assert evt.getComponent() instanceof VariablesTree;
    VariablesTree tree = (VariablesTree) evt.getComponent();
    TreePath path = tree.getPathForLocation(evt.getX(), evt.getY());
    // A null path means the pointer is not over any row.
    if (path == null) {
      return null;
    }
    
    VariablesTreeNode varNode = (VariablesTreeNode) path.getLastPathComponent();
    ValueReference valRef = varNode.mValRef;
    // Group nodes have no value reference and so show no tooltip.
    if (valRef == null) {
      return null;
    }

    String rsrcKey;
    String[] msgParams;
    if (valRef instanceof MethodReference) { //{if a method}
      rsrcKey = "methodToolTip";
      MethodReference methRef = (MethodReference) valRef;
      msgParams = new String[] { methRef.getMethodName() };
    }
    else {
      DataType.Field field = valRef.getField();
      Variable var = valRef.getVariable();
      // Fields and non-external variables share one layout. The external-variable layout is used
      // only when there is no field and the variable is an ExternalVariable.
      if (field != null || !(var instanceof ExternalVariable)) { //{if a value reference or local variable}
        String valRefStr;
        DataType dt;
        if (field != null) {
          rsrcKey = "fieldToolTip";
          valRefStr = valRef.toString();
          dt = field.getType();
        }
        else {
          valRefStr = var.getName(); //{if a variable}
          dt = var.getType();
          rsrcKey = (var instanceof ScriptingVariable)? "scriptVarToolTip" : "varToolTip";
        }
        // The type's display name is passed through MlEntities.encode before it goes into the HTML
        // tooltip text.
        String varTypeStr = MlEntities.encode(dt.getDisplayName(true));
        // Only plain variables get a third parameter, their scope label; the field and
        // scripting-variable messages take just the name and the type.
        if (rsrcKey.equals("varToolTip")) {
          msgParams = new String[] { valRefStr, varTypeStr, getVarScopeStr(var.getScope()) };
        }
        else {
          msgParams = new String[] { valRefStr, varTypeStr };
        }
      }
      else { //{if an external variable}
        rsrcKey = "xvarToolTip";
        ExternalVariable xvar = (ExternalVariable) var;
        String xvarTitle = xvar.getTitle();
        // An external variable without its own title falls back to a generic title from the
        // resource bundle.
        if (xvarTitle == null) {
          xvarTitle = NitroxResourceUtil.getInstance().getMessage(
              ResourceKeys.baseName(), "xVarTitle");
        }
        String varName = var.getName();
        String varTypeStr = MlEntities.encode(var.getType().getDisplayName(true));
        String varScopeStr = getVarScopeStr(((ExternalVariable)var).getScope());

        String xvarDesc = xvar.getDescription();
        // A description is wrapped in a one-cell table. Without one, an empty string keeps the
        // message parameter from being null.
        if (xvarDesc != null) {
          StyledToolTipText stt = new StyledToolTipText(false);
          stt.appendMultiLine(xvarDesc, true);
          xvarDesc = "<table cellspacing=5><tr><td>" + stt + "</td></tr></table>";
        }
        else {
          xvarDesc = "";
        }

        String xvarLocns = "";
        // Definition locations are listed only when the markers are explicit; otherwise xvarLocns
        // stays empty.
        if (!xvar.areDefinitionMarkersImplicit()) {
          StringBuffer buff = new StringBuffer();
          Marker[] markers = xvar.getDefinitionMarkers();
          int maxLocns = markers.length;
          boolean moreLocns = false;
          //at most 5 locations are listed
          if (maxLocns > 5) {
            maxLocns = 5;
            moreLocns = true;
          }
          int locnNum = 0;
          for (; locnNum < maxLocns; locnNum++) {
            Marker locn = markers[locnNum];
            buff.append("<li>" + locn.getName() + "</li>");
          }
          if (moreLocns) {
            buff.append("<li>....</li>");
          }
          xvarLocns = NitroxResourceUtil.getInstance().getMessage(
              ResourceKeys.baseName(), "xvarToolTip.locations",
              String.valueOf(markers.length), buff.toString());
        }
        
        // The order of these six parameters must match the placeholders of the xvarToolTip
        // message.
        msgParams = new String[] { xvarTitle, varName, xvarDesc, varTypeStr,
          varScopeStr, xvarLocns};
      }
    }
    // rsrcKey selects the message template chosen above, and msgParams fills its placeholders.
    String retn = NitroxResourceUtil.getInstance().getMessage(
        ResourceKeys.baseName(), rsrcKey, msgParams);
    return retn;
  }

  /**
   * Adds the node icon and foreground colour on top of the default renderer's label.
   */
  private static class VarCellRenderer extends DefaultTreeCellRenderer {
    public VarCellRenderer() {
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      Component retn = super.getTreeCellRendererComponent(tree, value, sel, expanded,
                                                             leaf, row, hasFocus);
      VariablesTreeNode varNode = (VariablesTreeNode) value;
      setIcon(VariablesTree.geNodeIcon(varNode));
      // Colours are set only for unselected rows, so selected rows keep the default renderer's
      // selection colours. Group nodes are dark blue, and nodes that cannot be inserted are gray.
      if (!sel) {
        if (varNode.isGroupNode()) {
          setForeground(ColorUtil.getColorByName("darkblue"));
        }
        else if (!varNode.canInsert()) {
          setForeground(Color.GRAY);
        }
      }
      return retn;
    }
  }

}
