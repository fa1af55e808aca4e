/*
 * Keeps a diagram whose nodes the user can drag freely, and remembers where each node was placed
 * in a Properties file. initNodes builds links through the subclass's createLinks, lays the nodes
 * out, and then moves each node back to its saved place. After that it attaches every link to the
 * left or right ports that suit where the nodes now sit. Dragging a node rebuilds the in-memory
 * position map and marks it dirty, and dispose writes the map to the file. autoLayout discards
 * both the map and the file.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoView;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

public abstract class FreeDiagramView extends DiagramView {
  /**
   * File that holds the saved positions; while it is null nothing is loaded or written.
   */
  private File mNodesStateFile;
  /**
   * Position of each root node, keyed by getKey of the node's object, stored as "top,left" text; a
   * node at y=120, x=40 is saved as "120,40".
   */
  private Properties mNodePositions = new Properties();
  /**
   * Dirty flag. It is set when a drag rebuilds the map and cleared by autoLayout and
   * persistNodesState; the file is written only while it is set.
   */
  private boolean mPersistNodePositions;

  public FreeDiagramView() {
    // Spacing between layers (a column is a group of nodes at the same layer)
    setLayerSpacing(30);
    setColumnSpacing(30);
  }

  /**
   * Must be called before initNodes for saved positions to be restored, and before dispose for
   * them to be written.
   */
  public void setNodesStateFile(File file) {
    mNodesStateFile = file;
  }

  /**
   * Runs inside runBusy with document updates suspended, so the intermediate layout is not
   * redrawn. Saved positions are applied after the automatic layout so they override it, and ports
   * are fixed only once the nodes are in their final places.
   */
  public void initNodes() {
    WideEnv.getEnv().runBusy(new Runnable() {
      public void run() {
        JGoDocument doc = getJGoView().getDocument();
        doc.setSuspendUpdates(true);

        // Create the links (edges) between nodes
        createLinks();

        // Layout the nodes
        layoutNodes();
        // Restore the position of each existing node to avoid adjustments from changes made
        // to the model
        restoreNodePositions();
        // Fix the links to connect to the right ports in the nodes
        fixLinksPorts();
        // Adjust the strokes of the duplicate links
        recomputeLinksStrokes();

        doc.setSuspendUpdates(false);
      }
    });
  }

  /**
   * Drops every saved position, in memory and on disk, so the next dispose writes nothing unless a
   * node is dragged again; the nodes are then laid out afresh and the links reattached.
   */
  public void autoLayout() {
    WideEnv.getEnv().runBusy(new Runnable() {
      public void run() {
        // Remove node positions
        if (mNodesStateFile != null) {
          mNodesStateFile.delete();
        }
        mNodePositions.clear();
        mPersistNodePositions = false;

        JGoDocument doc = getJGoView().getDocument();
        doc.setSuspendUpdates(true);

        layoutNodes();
        fixLinksPorts();
        recomputeLinksStrokes();

        doc.setSuspendUpdates(false);
      }
    });
  }

  /**
   * Check the model for inconsistencies that might indicate invalid
   * node positions and automatically update the layout of the diagram
   * with a call to autoLayout() if they are found.
   */
  public void checkAutoLayout() {
    // Currently, the only detected inconsistency is having more than
    // one node located at location (0, 0).
    boolean hasCornerNode = false;
    Collection nodes = getRootNodes();
    Iterator iter = nodes.iterator();
    while (iter.hasNext()) {
      DiagramNode node = (DiagramNode) iter.next();
      // Example: nodes at (0,0), (50,30) and (0,0) trigger autoLayout when the third is reached,
      // while a single node at the corner is accepted.
      if ((node.getTop() == 0) && (node.getLeft() == 0)) {
        if (hasCornerNode) {
          autoLayout();
          return;
        } else {
          hasCornerNode = true;
        }
      }
    }
  }

  /**
   * Existing DiagramLinks are collected into a separate list first so that the document's object
   * list is not changed while it is walked. They are then removed, and the subclass recreates the
   * links before ports and strokes are recomputed.
   */
  protected void recomputeLinks() {
    WideEnv.getEnv().runBusy(new Runnable() {
      public void run() {
        JGoDocument doc = getJGoView().getDocument();
        doc.setSuspendUpdates(true);

        // Remove all existing links
        List links = new ArrayList();
        for (JGoListPosition pos = doc.getFirstObjectPos(); pos != null; pos = doc.getNextObjectPos(pos)) {
          JGoObject object = doc.getObjectAtPos(pos);
          if (object instanceof DiagramLink) {
            links.add(object);
          }
        }
        for (Iterator iter = links.iterator(); iter.hasNext();) {
          removeLink((DiagramLink) iter.next());
        }

        // Now add the new links (edges)
        createLinks();
        fixLinksPorts();
        recomputeLinksStrokes();

        doc.setSuspendUpdates(false);
      }
    });
  }

  protected void restoreNodePosition(DiagramNode node) {
    if (mNodePositions == null) {
      return;
    }
    // Nodes that have no saved entry keep their laid-out position.
    String topLeftStr = mNodePositions.getProperty((String) getKey(node.getObject()));
    if (topLeftStr == null) {
      return;
    }
    // Y,X
    int commaIndex = topLeftStr.indexOf(',');
    int top = Integer.parseInt(topLeftStr.substring(0, commaIndex));
    int left = Integer.parseInt(topLeftStr.substring(commaIndex + 1));
    // setTopLeft takes left first, so "120,40" places the node at left 40, top 120.
    node.setTopLeft(left, top);
  }

  protected abstract void createLinks();

  protected JGoView createJGoView() {
    return new DiagramJGoView(this) {
      protected boolean wantsDragDrop() {
        return true;
      }

      public boolean doMouseMove(int modifiers, Point dc, Point vc) {
        boolean b = super.doMouseMove(modifiers, dc, vc);
        // After the base class handles the move, while the view state is 2 the links are
        // reattached to suit the new node positions and the position map is rebuilt from all root
        // nodes.
        if (getState() == 2) {
          FreeDiagramView.this.fixLinksPorts();
          FreeDiagramView.this.nodePositionsChanged();
        }
        return b;
      }
    };
  }

  protected JPopupMenu getViewMenu() {
    JPopupMenu menu = super.getViewMenu();
    menu.addSeparator();
    // The auto-arrange entry follows a separator; choosing it runs autoLayout, which also throws
    // away the saved positions.
    menu.add(new AbstractAction(
            NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "auto.arrange"),
            null) {
      public void actionPerformed(ActionEvent e) {
        autoLayout();
      }
    });
    return menu;
  }

  public void dispose() {
    super.dispose();
    // The file is written only if a drag rebuilt the positions after the last autoLayout or write.
    persistNodesState();
  }

  /**
   * Rebuilds the map from the current bounding rectangles of all root nodes, so entries for nodes
   * no longer shown are dropped. Values use the "y,x" form that restoreNodePosition parses.
   */
  private void nodePositionsChanged() {
    mNodePositions.clear();
    Collection nodes = getRootNodes();
    for (Iterator iter = nodes.iterator(); iter.hasNext();) {
      DiagramNode node = (DiagramNode) iter.next();
      Rectangle bounds = node.getBoundingRect();
      // Y,X
      mNodePositions.put(getKey(node.getObject()), String.valueOf(bounds.y) + ',' +
              String.valueOf(bounds.x));
    }
    mPersistNodePositions = true;
  }

  private void restoreNodePositions() {
    // Properties.load adds to the entries already in the map rather than replacing them. If
    // reading fails, the error is logged and no node is moved.
    if (mNodesStateFile != null && mNodesStateFile.exists()) {
      try {
        FileInputStream fis = new FileInputStream(mNodesStateFile);
        mNodePositions.load(fis);
        fis.close();
      } catch (IOException ex) {
        LogMgr.getUnhandledExceptionLogger().error("FreeDiagramView.restoreNodePositions", ex);
        return;
      }

      Collection nodes = getRootNodes();
      for (Iterator iter = nodes.iterator(); iter.hasNext();) {
        DiagramNode node = (DiagramNode) iter.next();
        restoreNodePosition(node);
      }
    } else {
      // Changing the top left position of nodes ensure the recalculation of
      // the orthogonal links (if they exist).
      for (Iterator iter = getRootNodes().iterator(); iter.hasNext();) {
        DiagramNode node = (DiagramNode) iter.next();
        int left = node.getLeft();
        int top = node.getTop();
        // Just increment temporarily so the ortho links will be recalculated.
        node.setTopLeft(left + 1, top);
        node.setTopLeft(left, top);
        // The break limits the nudge to the first root node.
        break;
      }
    }
  }

  protected void persistNodesState() {
    if (mNodesStateFile != null && mPersistNodePositions) {
      try {
        FileOutputStream fos = new FileOutputStream(mNodesStateFile);
        mNodePositions.store(fos, "");
        fos.close();
      } catch (IOException ex) {
        LogMgr.getUnhandledExceptionLogger().error("FreeDiagramView.persistNodesState", ex);
      }
      // The flag is cleared even when writing failed, so the write is not tried again at the next
      // dispose unless positions change again.
      mPersistNodePositions = false;
    }
  }

  /**
   * Picks ports from how the two nodes' bounding rectangles relate horizontally. Equal x or
   * overlapping spans use both left ports; otherwise the link leaves the source from the side
   * facing the target. A link whose ports map to no node is left as it is.
   */
  protected void fixLinkPorts(DiagramLink link) {
    JGoPort fromPort = link.getFromPort();
    JGoPort toPort = link.getToPort();

    DiagramNode fromNode = getNodeByPort(fromPort);
    DiagramNode toNode = getNodeByPort(toPort);

    if (fromNode == null || toNode == null) {
      return;
    }

    Rectangle fromBounds = fromNode.getBoundingRect();
    Rectangle toBounds = toNode.getBoundingRect();

    JGoPort newFromPort;
    JGoPort newToPort;

    int delta = fromBounds.x - toBounds.x;
    if (delta == 0) {
      newFromPort = fromNode.getLeftPort();
      newToPort = toNode.getLeftPort();
    } else {
      // Example: from x=200, width 50 and to x=40, width 100 gives delta 160, and 200 > 140, so
      // the link runs from the source's left port to the target's right port. With the source at
      // x=60 neither test holds, so both left ports are used.
      boolean noOverlap = fromBounds.x > toBounds.x + toBounds.width || fromBounds.x + fromBounds.width < toBounds.x;
      if (noOverlap) {
        if (delta > 0) {
          newFromPort = fromNode.getLeftPort();
          newToPort = toNode.getRightPort();
        } else {
          newFromPort = fromNode.getRightPort();
          newToPort = toNode.getLeftPort();
        }
      } else {
        newFromPort = fromNode.getLeftPort();
        newToPort = toNode.getLeftPort();
      }
    }
    // If necessary, connect the ends to the right ports
    if (newFromPort != fromPort) {
      link.setFromPort(newFromPort);
    }
    if (newToPort != toPort) {
      link.setToPort(newToPort);
    }
  }

  private void fixLinksPorts() {
    JGoDocument doc = getJGoView().getDocument();
    for (JGoListPosition pos = doc.getFirstObjectPos(); pos != null; pos = doc.getNextObjectPos(pos)) {
      JGoObject object = doc.getObjectAtPos(pos);
      if (object instanceof DiagramLink) {
        fixLinkPorts((DiagramLink) object);
      }
    }
  }

  /**
   * Calls calculateStroke on every DiagramLink in the document; each caller runs this after
   * fixLinksPorts, once the ports are final.
   */
  private void recomputeLinksStrokes() {
    JGoDocument doc = getJGoView().getDocument();
    for (JGoListPosition pos = doc.getFirstObjectPos(); pos != null; pos = doc.getNextObjectPos(pos)) {
      JGoObject object = doc.getObjectAtPos(pos);
      if (object instanceof DiagramLink) {
        ((DiagramLink) object).calculateStroke();
      }
    }
  }
}
