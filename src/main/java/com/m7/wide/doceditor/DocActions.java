/*
 * Builds one ActionManager per document type from the action URLs in the document metadata, and
 * caches it.
 */
package com.m7.wide.doceditor;

import com.m7.wide.action.ActionManager;
import com.m7.wide.action.ActionStateComputer;
import com.m7.wide.action.WideAction;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentMetaData;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocActions
{

  /**
   * A single URL is loaded directly. Zero or several URLs start from an empty manager, and each
   * URL's manager is merged in, in list order. The result is cached by type, so later documents of
   * the same type reuse it even if their metadata lists other URLs.
   */
  public static ActionManager getActionManager(Document document)
  {
    DocumentMetaData dmd = document.getMetaData();
    String docType = dmd.getDocumentType();
    ActionManager am = (ActionManager) mDocTypeMap.get(docType);
    if (am == null) {
      List actionUrls = dmd.getActionUrls();
      int count = actionUrls.size();
      if (count == 1) {
        am = new ActionManager( (URL) actionUrls.get(0));
      }
      else {
        am = new ActionManager();
        for (int i = 0; i < count; i++) {
          URL actionUrl = (URL) actionUrls.get(i);
          ActionManager am2 = new ActionManager(actionUrl);
          merge(am2, am);
        }
      }
      mDocTypeMap.put(docType, am);
    }
    return am;
  }

  /**
   * Copies actions, menus and state computers, then each toolbar along with the ids of its
   * actions, into dest.
   */
  private static void merge(ActionManager src, ActionManager dest)
  {
    Collection actions = src.getActions();
    WideAction action;
    for (Iterator iter = actions.iterator(); iter.hasNext(); ) {
      action = (WideAction) iter.next();
      dest.addAction(action);
    }
    int countMenus = src.countMenus();
    for (int i = 0; i < countMenus; i++) {
      dest.addMenu(src.getMenu(i));

    }
    List ascList = src.getActionStateComputers();
    int count = ascList.size();
    for (int i = 0; i < count; i++) {
      dest.addActionStateComputer((ActionStateComputer) ascList.get(i));
    }
    Collection toolbars = src.getToolBars();
    for (Iterator iter = toolbars.iterator(); iter.hasNext(); ) {
      String toolbarName = (String) iter.next();
      dest.addToolBar(toolbarName);
      Collection toolbarActions = src.getToolBarActions(toolbarName);
      for (Iterator iter2 = toolbarActions.iterator(); iter2.hasNext(); ) {
        action = (WideAction) iter2.next();
        dest.addActionToToolBar(toolbarName, action.getId());
      }
    }
  }

  /**
   * Static, so the cache is shared by all documents and kept for the life of the class.
   */
  private static Map mDocTypeMap = new HashMap(4);

}
