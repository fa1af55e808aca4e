/*
 * Multi-pane editor whose design pane is a flow design pane. When the document's file does not
 * exist yet, it builds a single pane entry and adds no source pane; otherwise it builds two
 * entries.
 */
package com.m7.wide.doceditor;

import com.m7.util.UrlUtil;
import com.m7.wide.HostEditor;
import com.m7.wide.doceditor.flow.FlowDesignPane;
import com.m7.wide.mldoc.Document;

import java.io.File;

public class DesignSourceEditor extends MultiPaneEditor
{

  private boolean mIsDesignOnly;

  public DesignSourceEditor(Document doc, HostEditor hostEditor)
  {
    super(doc, hostEditor);
  }

  protected EditorPane getDesignPane()
  {
    // In design-only mode the design pane is at index 0; otherwise it is at index 1.
    int paneIndex = mIsDesignOnly ? 0 : 1;

    return getPane(paneIndex);

  }

  protected EditorPane createDesignPane()
  {
    return new FlowDesignPane(getDocument());
  }

  protected EditorPaneCreationInfo[] getPaneCreationInfo()
  {
    // a document whose file does not exist yet is shown in design only
    File file = UrlUtil.getUrlFile(getDocument().getDocumentUrl());

    // This sets mIsDesignOnly, which getDesignPane and shouldAddSourcePane read, so it must run
    // before them. A URL with no file keeps both entries.
    if ( (file != null) && !file.exists()) {
      mIsDesignOnly = true;
    }

    EditorPane designPane = createDesignPane();
    if (mIsDesignOnly) {
      return new EditorPaneCreationInfo[]
          {
          new EditorPaneCreationInfo(designPane, false),
      };
    }
    else {
      return new EditorPaneCreationInfo[]
          {
          new EditorPaneCreationInfo(designPane, true),
          new EditorPaneCreationInfo(designPane, false),
      };
    }
  }

  protected boolean shouldAddSourcePane()
  {
    return !mIsDesignOnly;
  }
}
