/*
 * Consults a document's binders in array order: the predicates succeed if any binder accepts, and
 * the factories return the first non-null element a binder builds, after stamping it with the
 * value reference or with the bundle base name and resource key.
 */
package com.m7.wide.mldoc;

import com.m7.wide.mldoc.elemkit.ResourceElem;
import com.m7.wide.webapp.ValueReference;

public class BindingUtil {
  public static boolean canBind(Document doc) {
    // Any non-empty binder array counts, whatever the binders accept.
    return (doc.getBinders().length != 0);
  }

  public static boolean canBindToValRef(DocumentElement elem,
      ValueReference valRef) {
    DocumentBinder[] binders = elem.getDocument().getBinders();
    // Stops at the first binder that accepts; with no binders the answer is false.
    for (int i = 0; i < binders.length; i++) {
      if (binders[i].canBindToValRef(elem, valRef)) {
        return true;
      }
    }
    return false;
  }

  public static boolean canBindToRsrc(DocumentElement elem) {
    DocumentBinder[] binders = elem.getDocument().getBinders();
    // The same first-match search as canBindToValRef, asking about resource binding.
    for (int i = 0; i < binders.length; i++) {
      if (binders[i].canBindToRsrc(elem)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Constructs and returns a new delegating element from the given value
   * reference for the given document and original element. Uses the first
   * document binder that could produce such an element.
   *
   * @param valRef the value reference from which the new element is
   * constructed
   * @param doc the document for which the new delegating element is constructed
   * @param origElem the original element that is being replaced by the new
   * delegating element
   * @return the new delegating element, or null if no binder could produce such
   * an element
   */
  public static DocumentElement createValRefElem(ValueReference valRef,
      Document doc, DocumentElement origElem) {
    DocumentBinder[] binders = doc.getBinders();
    // Array order decides which binder wins when several could build an element.
    for (int i = 0; i < binders.length; i++) {
      DocumentElement result = binders[i].createValRefElem(valRef, doc,
          origElem);
      if (result != null) {
        // The result always carries the given value reference before it is returned.
        result.setValueRef(valRef);
        return result;
      }
    }
    return null;
  }

  /**
   * Constructs and returns a new delegating element for the given document
   * from a resource bundle identified by the given parameters. Uses the first
   * document binder that has the given plugin type and could produce such an
   * element.
   *
   * @param baseName the base name of the bundle
   * @param key the resource key
   * @param pluginType the plugin type
   * @param doc the document for which the new delegating element is constructed
   * @param origElem the original element that is being replaced by the new
   * delegating element
   * @return the new delegating element, or null if no binder could produce such
   * an element
   */
  public static DocumentElement createResourceElem(String baseName, String key,
      String pluginType, Document doc, DocumentElement origElem) {
    DocumentBinder[] binders = doc.getBinders();
    for (int i = 0; i < binders.length; i++) {
      DocumentBinder binder = binders[i];
      // getPluginType must return non-null, since equals is called on it.
      if (binder.getPluginType().equals(pluginType)) {
        DocumentElement result = binder.createResourceElem(baseName, key, doc,
            origElem);
        if (result != null) {
          // Any binder that builds a resource element must return a ResourceElem, or this cast
          // fails.
          ResourceElem rsrcElem = (ResourceElem) result;
          rsrcElem.setBundleBaseName(baseName);
          rsrcElem.setResourceKey(key);
          return result;
        }
      }
    }
    return null;
  }

}
