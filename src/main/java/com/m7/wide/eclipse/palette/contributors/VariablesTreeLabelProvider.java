/*
 * Chooses a tree icon for each variables-tree node from what its value reference points at: a
 * method, a field, a scripting variable, or a variable whose scope selects the request, session,
 * application or page icon. The chosen file name is resolved as a class resource relative to
 * ResourceKeys.baseClass(), wrapped in an image descriptor and handed to the shared ImageCache.
 * Anything that matches none of these falls back to the plain LabelProvider image.
 */
package com.m7.wide.eclipse.palette.contributors;

import com.bea.workshop.common.ui.palette.design.ImageCache;
import com.m7.wide.jstudio.bind.VariablesTreeNode;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.webapp.MethodReference;
import com.m7.wide.webapp.ScriptingVariable;
import com.m7.wide.webapp.ValueReference;
import com.m7.wide.webapp.Variable;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class VariablesTreeLabelProvider extends LabelProvider {
  /**
   * Icon file names are resolved relative to the package of ResourceKeys.baseClass(), not relative
   * to this class.
   */
  private static final String PAGE_VAR_ICON = "page-var.gif";
  private static final String FIELD_ICON = "var-field.gif";
  private static final String METHOD_ICON = "var-meth.gif";
  private static final String SCRIPT_VAR_ICON = "script-var.gif";
  private static final String X_REQUEST_VAR_ICON = "external-request-var.gif";
  private static final String X_SESSION_VAR_ICON = "external-session-var.gif";
  private static final String X_APP_VAR_ICON = "external-app-var.gif";


  @Override
  public Image getImage(Object element) {
    if (element instanceof VariablesTreeNode) {
      VariablesTreeNode varNode = (VariablesTreeNode) element;
      ValueReference valRef = varNode.getValueReference();
      String iconUri;
      // A node without a value reference gets no specific icon and falls through to the inherited
      // default at the end.
      if (valRef == null) {
        iconUri = null;
      }
      else if (valRef instanceof MethodReference) {
        iconUri = METHOD_ICON;
      }
      else if (valRef.getField() != null) {
        iconUri = FIELD_ICON;
      }
      else {
        Variable var = valRef.getVariable();
        if (var instanceof ScriptingVariable) {
          iconUri = SCRIPT_VAR_ICON;
        }
        else {
          int scope = var.getScope();
          switch(scope) {
            case Variable.REQUEST_SCOPE:
              iconUri = X_REQUEST_VAR_ICON;
              break;
            case Variable.SESSION_SCOPE:
              iconUri = X_SESSION_VAR_ICON;
              break;
            case Variable.APPLICATION_SCOPE:
              iconUri = X_APP_VAR_ICON;
              break;
            // Page scope and any scope value not listed above share the page icon.
            default:
              iconUri = PAGE_VAR_ICON;
          }
        }
      }
      
      if (iconUri != null) {
        Class clazz = ResourceKeys.baseClass();
        URL imageUrl = clazz.getResource(iconUri);
        ImageDescriptor descriptor = ImageDescriptor.createFromURL(imageUrl);
        Image image = ImageCache.getImageCache().getImage(descriptor); 
        return image;
      }
    }
     
    // Elements that are not variable nodes, and nodes given no icon, get the inherited
    // LabelProvider result, which for the base JFace class is no image.
    return super.getImage(element);
  }
}
