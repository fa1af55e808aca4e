/*
 * After track registers this notifier with a project and its tag library handler, resourceChanged
 * records file and type changes only between startBatchModifications and endBacthModifications;
 * such changes arriving outside a batch are dropped. Ending a batch runs checkOpenedDocs, which
 * gives each opened editor the changes of its own project, scores them with checkDoc, and calls
 * dependencyChanged with the combined action. External-variable and tag library events bypass
 * batching and notify editors at once.
 */
package com.m7.wide.doceditor;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.Range;
import com.m7.wide.project.ProjectExternalVarEvent;
import com.m7.wide.project.ProjectResourceChangeEvent;
import com.m7.wide.project.ProjectResourceChangeListener;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.ExternalVariable;
import com.m7.wide.webapp.TagLibChangeListener;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notifies the opened editors when files, types, external variables or tag
 * libraries of their project change. File and type changes are collected
 * during a batch of modifications and checked against the opened documents
 * when the batch ends.
 */
class DependencyNotifier
    implements ProjectResourceChangeListener, TagLibChangeListener
{

  public DependencyNotifier()
  {
  }

  public void track(WebApp webApp)
  {
    webApp.getProject().addProjectResourceChangeListener(this);
    webApp.getTagLibHandler().addTagLibChangeListener(this);
  }

  private void checkOpenedDocs(Map typeMap,
                               Map fileMap)
  {
    List openedEditors = WideEnv.getEnv().getOpenedEditors();
    int count = openedEditors.size();
    AbstractEditor editor;
    for (int i = 0; i < count; i++) {
      editor = (AbstractEditor) openedEditors.get(i);
      // Editors whose dependency action already has the reparse bit set are skipped.
      if ((editor.getDependencyAction() & DocumentElement.REPARSE_DEPENDENCY_ACTION) != 0) {
        continue;
      }
      Document doc = editor.getDocument();
      WebProject project = doc.getWebApp().getProject();
      List changedTypes = (List) typeMap.get(project);
      List changedUrls = (List) fileMap.get(project);
      // A document whose project appears in neither map is not scanned.
      if (changedTypes != null || changedUrls != null) {
        int action = checkDoc(doc, changedTypes, changedUrls);
        if (action != 0) {
          editor.dependencyChanged(action);
        }
      }
    }
  }

  /**
   * Returns the OR of all actions found, with VAR_CHANGE_DEPENDENCY_ACTION set when an external variable is affected. The
   * scan stops as soon as REPARSE_DEPENDENCY_ACTION is set.
   */
  private int checkDoc(Document doc,
                       List changedTypes,
                       List changedUrls)
  {
    int action = 0;
    if (checkExternalVars(doc, changedTypes, changedUrls)) {
      action = DocumentElement.VAR_CHANGE_DEPENDENCY_ACTION;
    }
    //self change
    if (changedTypes == null && changedUrls != null
        && changedUrls.size() == 1) {
      if (doc.getDocumentUrl().equals(changedUrls.get(0))) {
        return action;
      }
    }

    DocumentElement elem;
    // Scans tag elements over the whole document, from 0 to its length. Each element's flags are
    // ORed together, and any flag containing the reparse bit ends the scan at once.
    for (ElementIterator iter =
         doc.getElementIterator(new Range(0, doc.getLength()),
                                ElementIterator.SHOW_TAGS,
                                null); iter.hasNext(); ) {
      elem = (DocumentElement) iter.next();
      if (changedTypes != null) {
        int countTypes = changedTypes.size();
        for (int i = 0; i < countTypes; i++) {
          action |= elem.typeChanged( (String) changedTypes.get(i));
          if ( (action & DocumentElement.REPARSE_DEPENDENCY_ACTION) != 0) {
            return action;
          }
        }
      }
      if (changedUrls != null) {
        int countUrls = changedUrls.size();
        for (int i = 0; i < countUrls; i++) {
          action |= elem.fileChanged( (URL) changedUrls.get(i));
          if ( (action & DocumentElement.REPARSE_DEPENDENCY_ACTION) != 0) {
            return action;
          }
        }
      }
    }
    return action;
  }

  /**
   * Checks every variable against every changed type and URL with no early exit, so the result is
   * true if any pair matches; URLs go through the URL overload of checkTypeChange.
   */
  private boolean checkExternalVars(Document doc,
                                 List changedTypes,
                                 List changedUrls)
  {
    List xvars = doc.getExternalVars();
    if (xvars == null) {
      return false;
    }
    boolean changed = false;
    int countXVars = xvars.size();
    ExternalVariable xvar;
    for (int i = 0; i < countXVars; i++) {
      xvar = (ExternalVariable) xvars.get(i);
      if (changedTypes != null) {
        int countTypes = changedTypes.size();
        for (int j = 0; j < countTypes; j++) {
          if (xvar.checkTypeChange((String) changedTypes.get(j))) {
            changed = true;
          }
        }
      }
      if (changedUrls != null) {
        int countUrls = changedUrls.size();
        for (int j = 0; j < countUrls; j++) {
          if (xvar.checkTypeChange((URL) changedUrls.get(j))) {
            changed = true;
          }
        }
      }
    }
    return changed;
  }

  /**
   * A null collection means every opened document is affected; otherwise only documents whose URL
   * is in it are affected.
   */
  private void externalVarsChanged(Collection changedDocUrls)
  {
    List openedEditors = WideEnv.getEnv().getOpenedEditors();
    int count = openedEditors.size();
    AbstractEditor editor;
    Document doc;
    for (int i = 0; i < count; i++) {
      editor = (AbstractEditor) openedEditors.get(i);
      doc = editor.getDocument();
      if (changedDocUrls == null || changedDocUrls.contains(doc.getDocumentUrl())) {
        doc.externalVarsChanged();
        editor.dependencyChanged(2);
      }
    }
  }

  /**
   * Groups changes by WebProject, mapping each project to a list of URLs or type names in arrival
   * order, with duplicates kept; the counters total entries across all projects.
   */
  private class ChangeTracker
  {
    private Map mChangedTypes = new HashMap();
    private Map mChangedUrls = new HashMap();

    private int mCountTypes;
    private int mCountFiles;

    public ChangeTracker()
    {
    }

    /**
     * The file is stored as a URL because checkDoc compares it with document URLs. If the
     * conversion fails, the error is logged and the change is dropped.
     */
    public void fileChanged(WebProject project, File file)
    {
      URL url;
      try {
        url = file.toURL();
      }
      catch (MalformedURLException ex) {
        LogMgr.getUnhandledExceptionLogger().error(
            "ChangeTracker.fileChanged", ex);
        return;
      }
      List urlList = (List) mChangedUrls.get(project);
      if (urlList == null) {
        urlList = new ArrayList();
        mChangedUrls.put(project, urlList);
      }
      ++mCountFiles;
      urlList.add(url);
    }

    public void typeChanged(WebProject project, String typeName)
    {
      List typeList = (List) mChangedTypes.get(project);
      if (typeList == null) {
        typeList = new ArrayList();
        mChangedTypes.put(project, typeList);
      }
      ++mCountTypes;
      typeList.add(typeName);
    }
  }

  public void resourceChanged(
      ProjectResourceChangeEvent event)
  {
    if (event.isFileChange()) {
      if (mChangeTracker != null) {
        mChangeTracker.fileChanged(event.getWebProject(), event.getFile());
        // a moved file also changes its new location
        if (event.getChangeKind() == 2) {
          mChangeTracker.fileChanged(event.getWebProject(), event.getMovedTo());
        }
      }
    }
    else if (event.isTypeChange()) {
      if (mChangeTracker != null) {
        mChangeTracker.typeChanged(
            event.getWebProject(), event.getType().getTypeName());
      }
    }
    else if(event instanceof ProjectExternalVarEvent) {
    	Collection changedDocUrls = ((ProjectExternalVarEvent)event).getDocUrls();
    	externalVarsChanged(changedDocUrls);
    }
  }

  private ChangeTracker mChangeTracker;

  /**
   * A start call during an open batch keeps the existing tracker, so changes keep accumulating
   * until the next end call.
   */
  public void startBatchModifications()
  {
    if (mChangeTracker == null) {
      mChangeTracker = new ChangeTracker();
    }
  }

  /**
   * The finally block clears the tracker even if checking throws, so later events are not added to
   * a finished batch.
   */
  public void endBacthModifications()
  {
    if (mChangeTracker == null) {
      return;
    }
    try {
      checkOpenedDocs(mChangeTracker.mChangedTypes, mChangeTracker.mChangedUrls);
    }
    finally {
      mChangeTracker = null;
    }
  }

  public void preFullBuild()
  {
  }

  /**
   * Matches documents to the WebApp by identity, not by equals.
   */
  public void tagLibChanged(URL url, WebApp webApp) {
    List openedEditors = WideEnv.getEnv().getOpenedEditors();
    int n = openedEditors.size();

    for (int i = 0; i < n; i++) {
      AbstractEditor editor = (AbstractEditor)openedEditors.get(i);
      Document document = editor.getDocument();
      if (document.getWebApp() == webApp) {
        editor.dependencyChanged(4);
      }
    }
  }
}
