/*
 * Builds a Swing panel whose two-column table lists folder-to-URI mappings for a web project, and
 * reports through the subclass's setError and setWarning hooks whether those mappings form a
 * usable web app. Mappings come either from a caller's array or from scanning a project folder for
 * directories that hold WEB-INF/web.xml; exactly one such directory becomes a mapping to "/",
 * while several produce an error. After init builds the table, the table model's rows are the only
 * live copy, so getMappings and checkValid read from it. Every insert, removal or row edit reruns
 * checkValid. Both constructors call the abstract hooks before any subclass constructor body has
 * run.
 */
package com.m7.wide.jstudio.project;

import com.m7.swing.RowPanel;
import com.m7.util.SwingUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.tags.table.RowObject;
import com.m7.wide.jstudio.tags.table.RowTableModel;
import com.m7.wide.jstudio.tags.table.RowTablePanel;
import com.m7.wide.webapp.WebAppFolderMapper;
import com.m7.wide.webapp.WebAppFolderMapper.MappingInfo;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public abstract class FolderMappingsPanel extends JPanel {
  /**
   * Any column index other than FOLDER_COL is treated as the URI column by the model and row
   * objects.
   */
  private static int COUNT_COLS = 2;
  private static int FOLDER_COL = 0;

  /**
   * Read only while building the table model; after that, edits change the table rows and leave
   * this array untouched.
   */
  private MappingInfo[] mMappings;
  private String mProjectName;
  /**
   * Only the array constructor sets this to true, so only panels built from given mappings show
   * the description label above the table.
   */
  private boolean mAddDesc;
  private RowTablePanel mMappingsTablePanel;

  protected abstract void setError(String msg);

  protected abstract void setWarning(String msg);

  public FolderMappingsPanel(MappingInfo[] mappings, String projectName) {
    mAddDesc = true;
    init(mappings, projectName);
    checkValid();
  }

  /**
   * Zero roots leave the table empty and let checkValid report on it; one root at, say,
   * project/web becomes a mapping of that folder to "/"; two or more skip the mapping and set an
   * error instead.
   */
  public FolderMappingsPanel(File projectFolder, String projectName) {
    File[] roots = getWebAppRoots(projectFolder);
    MappingInfo[] mappings = new MappingInfo[0];
    String error = null;

    if (roots.length != 0) {
      if (roots.length == 1) {
        mappings = new MappingInfo[] {
            new MappingInfo(
                projectName, projectFolder, roots[0], "/")
        };
      } else {
        error = NitroxResourceUtil.getInstance().getMessage(ResourceKeys
            .actionsBaseName(), "folderMappings.multipleWebApps");
      }
    }

    init(mappings, projectName);
    // checkValid is skipped here so the multiple-web-app error is not replaced by its result.
    if (error != null) {
      setError(error);
    } else {
      checkValid();
    }
  }

  /**
   * Must run before checkValid, because getMappings reads the table panel that createContents
   * creates.
   */
  private void init(MappingInfo[] mappings, String projectName) {
    mMappings = mappings;
    mProjectName = projectName;
    createContents();
  }

  /**
   * Returns a new array in the table's current row order, holding the MappingInfo objects the rows
   * refer to, so edits made through editRow are included.
   */
  public MappingInfo[] getMappings() {
    List rowObjects = ((RowTableModel) mMappingsTablePanel.getTable()
        .getModel()).getRowObjects();
    MappingInfo[] result = new MappingInfo[rowObjects.size()];
    int i = 0;

    for (Iterator iter = rowObjects.iterator(); iter.hasNext();) {
      MappingRowObject mro = (MappingRowObject) iter.next();
      result[i++] = mro.mMapping;
    }

    return result;
  }

  /**
   * The list is filled by the Runnable passed to runBusy, and the array is built from whatever it
   * holds once runBusy returns.
   */
  public static File[] getWebAppRoots(final File projectFolder) {
    final List roots = new ArrayList();
    WideEnv.getEnv().runBusy(new Runnable() {
      public void run() {
        addWebAppRoots(projectFolder, projectFolder, roots);
      }
    });
    return (File[]) roots.toArray(new File[roots.size()]);
  }

  private void createContents() {
    setLayout(new BorderLayout());
    MappingsTableModel model = new MappingsTableModel();
    mMappingsTablePanel = new RowTablePanel(model);
    mMappingsTablePanel.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    RowPanel panel = new RowPanel();
    if (mAddDesc) {
      String label = NitroxResourceUtil.getInstance().getMessage(ResourceKeys
          .actionsBaseName(), "folderMappings.tableLabel");
      panel.add(SwingUtil.createMultiLineLabel(label));
    }
    panel.addWithWeightY(mMappingsTablePanel, 1.0);
    add(panel, BorderLayout.CENTER);
  }

  /**
   * Three outcomes: no local root URL gives an error; a root whose "/WEB-INF/web.xml" resolves to
   * null or to a missing file gives a warning; otherwise setError(null) is called.
   */
  private void checkValid() {
    MappingInfo[] mappings = getMappings();
    WebAppFolderMapper mapper = new WebAppFolderMapper(mappings, mProjectName, null);

    if (mapper.getLocalRootUrl() == null) {
      setError(NitroxResourceUtil.getInstance().getMessage(ResourceKeys
          .actionsBaseName(), "folderMappings.noRootMapping"));
    } else {
      URL url = mapper.resolveUri("/WEB-INF/web.xml");

      if ((url == null) || !UrlUtil.getUrlFile(url).exists()) {
        setWarning(NitroxResourceUtil.getInstance().getMessage(ResourceKeys
            .actionsBaseName(), "folderMappings.noWebXmlMapping"));
      } else {
        setError(null);
      }
    }
  }

  /**
   * Depth-first scan that stops descending at the first directory containing WEB-INF/web.xml, so a
   * web app nested inside another is not reported; if projectFolder itself qualifies, it is the
   * only result. projectFolder is passed along unchanged.
   */
  private static void addWebAppRoots(File root, File projectFolder, List result) {
    boolean isWebAppRoot = (new File(root, "WEB-INF/web.xml")).exists();

    if (isWebAppRoot) {
      result.add(root);
      return;
    }

    File[] files = root.listFiles();
    // listFiles returns null when the path cannot be listed, which ends this branch quietly.
    if (files == null) {
      return;
    }

    for (int i = 0; i < files.length; i++) {
      File file = files[i];

      if (file.isDirectory()) {
        addWebAppRoots(file, projectFolder, result);
      }
    }
  }

  /**
   * Rows are sorted once here by web-app URI using String.compareTo, so "/" comes before "/docs";
   * with sorting turned off, rows added or edited later keep the position they were given.
   */
  private class MappingsTableModel extends RowTableModel {
    public MappingsTableModel() {
      setSortable(false);
      List rowObjects = new ArrayList(mMappings.length);

      for (int i = 0; i < mMappings.length; i++) {
        rowObjects.add(new MappingRowObject(mMappings[i]));
      }

      Collections.sort(rowObjects, new Comparator() {
        public int compare(Object arg0, Object arg1) {
          MappingRowObject mro = (MappingRowObject) arg0;
          MappingRowObject mr1 = (MappingRowObject) arg1;
          return mro.mMapping.getWebAppUri()
              .compareTo(mr1.mMapping.getWebAppUri());
        }
      });

      setRowObjects(rowObjects);
    }

    /**
     * New rows start from a blank MappingInfo.
     */
    public RowObject createRowObject() {
      return new MappingRowObject(new MappingInfo());
    }

    public int getColumnCount() {
      return COUNT_COLS;
    }

    public String getColumnName(int col) {
      if (col == FOLDER_COL) {
        return NitroxResourceUtil.getInstance().getMessage(ResourceKeys
            .actionsBaseName(), "folderMappings.folders");
      }

      return NitroxResourceUtil.getInstance().getMessage(ResourceKeys
          .actionsBaseName(), "folderMappings.uris");
    }

    /**
     * Each structural change relays out the panel and rechecks validity against the updated rows.
     */
    public int insertRow(RowObject obj) {
      int row = super.insertRow(obj);
      FolderMappingsPanel.this.invalidate();
      FolderMappingsPanel.this.validate();
      FolderMappingsPanel.this.checkValid();
      return row;
    }

    public void removeRow(int row) {
      super.removeRow(row);
      FolderMappingsPanel.this.invalidate();
      FolderMappingsPanel.this.validate();
      FolderMappingsPanel.this.checkValid();
    }
  }

  /**
   * Wraps one mapping for the table; mMapping is replaced, not modified, when the row is edited.
   */
  private class MappingRowObject implements RowObject {
    private MappingInfo mMapping;

    public MappingRowObject(MappingInfo mi) {
      mMapping = mi;
    }

    public Object getValueAt(int col) {
      if (col == FOLDER_COL) {
        return mMapping.getFolderDisplayStr();
      }

      return mMapping.getWebAppUri();
    }

    /**
     * Cells are never written directly; changes go through editRow, and with assertions enabled a
     * call here fails.
     */
    public void setValueAt(int col, Object value) {
      assert false;
    }

    /**
     * The editor receives every current mapping, including this row's own. A null result means no
     * change: the row keeps its mapping and false is returned.
     */
    public boolean editRow() {
      FolderMappingEditor editor = new FolderMappingEditor(Arrays
          .asList(getMappings()), mProjectName);

      MappingInfo newMapping = editor.edit(mMapping);
      if (newMapping == null) {
        return false;
      }

      mMapping = newMapping;
      checkValid();
      return true;
    }
  }
}
