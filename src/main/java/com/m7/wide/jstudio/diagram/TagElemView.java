/*
 * Diagram view over one markup document. It listens to the artifact controller from init to
 * dispose and rebuilds itself when artifact collection finishes for the document's project. Nodes
 * are created for artifacts, located references and tag elements. resolve swaps element artifacts
 * defined in this document's file for the matching document elements. Context menus merge the
 * editor's XML tag commands with the default menus, so an editor pane must be set before any menu
 * is shown.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.util.ObjectUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.doceditor.XmlTagCommander;
import com.m7.wide.jstudio.appexplorer.ArtifactController;
import com.m7.wide.jstudio.appexplorer.ArtifactListener;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.xml.TagPath;
import com.m7.wide.project.WebProject;
import com.m7.wide.project.artifact.ElementArtifact;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.LocatedReference;
import com.nwoods.jgo.JGoViewEvent;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JPopupMenu;

public class TagElemView extends DiagramView implements ArtifactListener {
  private Document mDocument;
  private File mDocumentFile;
  private EditorPane mEditorPane;

  public TagElemView(Document document) {
    mDocument = document;
    // File of the document's URL, compared in resolve with each element artifact's definition
    // file.
    mDocumentFile = UrlUtil.getUrlFile(document.getDocumentUrl());
  }

  public void init() {
    super.init();
    // Registering here is what lets collectionDone refresh the view; dispose removes the listener.
    ArtifactController.getArtifactController().addArtifactListener(this);
  }

  public void dispose() {
    ArtifactController.getArtifactController().removeArtifactListener(this);
  }

  protected void showNodeContextMenu(JGoViewEvent e, DiagramNode node) {
    JPopupMenu menu = node.getMenu();

    // A tag node's own menu is extended with the editor commands for the tag's path before it is
    // shown; other nodes use the base behaviour.
    if (node instanceof TagElemNode) {
      TagElem tag = ((TagElemNode) node).getElement();
      XmlTagCommander commander = new XmlTagCommander(getEditorPane().getEditor());
      commander.addMenuItems(new TagPath(tag), menu);
      showContextMenu(e, menu);
    } else {
      super.showNodeContextMenu(e, node);
    }
  }

  protected void showViewContextMenu(JGoViewEvent e) {
    JPopupMenu defaultViewMenu = getViewMenu();
    // Build the menu
    JPopupMenu tagViewMenu = new JPopupMenu();
    XmlTagCommander commander = new XmlTagCommander(getEditorPane().getEditor());
    commander.addRootMenuItems(tagViewMenu);
    // Add an separator between the tag specific menu and the view menu
    int itemCount = defaultViewMenu.getComponentCount();
    if (tagViewMenu.getComponentCount() > 0 && itemCount > 0) {
      tagViewMenu.addSeparator();
    }

    for (int i = 0; i < itemCount; i++) {
      // A Swing component has only one parent, so each add moves the first remaining item out of
      // the default menu; taking index 0 each time therefore moves every item in order.
      tagViewMenu.add(defaultViewMenu.getComponent(0));
    }
    showContextMenu(e, tagViewMenu);
  }

  public EditorPane getEditorPane() {
    return mEditorPane;
  }

  public void setEditorPane(EditorPane editorPane) {
    mEditorPane = editorPane;
  }

  public Document getSourceDocument() {
    return mDocument;
  }

  public Collection getTagClasses() {
    return Collections.EMPTY_LIST;
  }

  /**
   * Returns the range of the selected tag element, or null if no tag
   * element is selected.
   *
   * @return Range defined by the selected element or null.
   */
  public Range getSelectionRange() {
    DiagramNode selectedNode = super.getSelectedNode();
    if (selectedNode == null) {
      return null;
    }
    if (!(selectedNode.getObject() instanceof TagElem)) {
      return null;
    }
    TagElem tagElem = (TagElem) selectedNode.getObject();
    // The range starts at the tag's model offset and spans its total element length.
    Range range = new Range(tagElem.getModelOffset(), ElementUtil.getTotalElemLen(tagElem));
    return range;
  }

  public DiagramNode createNode(Object obj, DiagramNodeContext context) {
    if (obj instanceof IArtifact) {
      return new ArtifactNode(this, context, (IArtifact) obj);
    }
    if (obj instanceof LocatedReference) {
      return new ArtifactNode(this, context, (LocatedReference) obj);
    }
    if (obj instanceof TagElem) {
      return new TagElemNode(this, context, (TagElem) obj);
    }
    // Any other object type gets no node.
    return null;
  }

  public Object getKey(Object obj) {
    if (obj instanceof IArtifact) {
      IArtifact artifact = (IArtifact) obj;
      if (artifact.getPersistableRef() != null) {
        return artifact.getPersistableRef().getUniqueId();
      }
    }
    // Artifacts without a persistable reference, and all other objects, fall back to their hash
    // code boxed as an Integer.
    return new Integer(obj.hashCode());
  }

  public boolean isFiltered(Object obj) {
    // Only tag elements that are not adopted are hidden; every other object is shown.
    if ((obj instanceof TagElem) && !((TagElem) obj).isAdopted()) {
      return true;
    }

    return false;
  }

  /**
   * A LocatedReference is first unwrapped to its artifact. An ElementArtifact defined in this
   * view's file is replaced by its located element; if it cannot be located, it is flagged missing
   * and returned itself. Anything else is returned unchanged.
   */
  public Object resolve(Object object) {
    if (object instanceof LocatedReference) {
      object = ((LocatedReference) object).getArtifact();
    }
    if (object instanceof ElementArtifact) {
      ElementArtifact elemArtifact = (ElementArtifact) object;
      if (ObjectUtil.equalObjects(mDocumentFile, elemArtifact.getDefinitionFile())) {
        DocumentElement element = ((ElementArtifact) object).locate(mDocument, false);
        if (element != null) {
          return element;
        } else {
          elemArtifact.setIsMissing(true);
        }
      }
    }
    return object;
  }

  public void artifactAdded(IArtifact artifact) {
  }

  public void artifactRemoved(IArtifact artifact) {
    // A removal is handled like a change
    artifactChanged(artifact);
  }

  public void artifactChanged(IArtifact artifact) {
  }

  public void collectionDone(WebProject project) {
    Document document = getSourceDocument();
    if (document == null) {
      return;
    }

    // Rebuilds the view with the current selection, but only when the finished collection belongs
    // to the source document's project.
    if (document.getWebApp().getProject().equals(project)) {
      initializeView(super.getSelectedObjects(), true);
    }
  }

  public void projectAdded(WebProject project) {
  }

  public void projectRemoved(WebProject project) {
  }

  public void projectChanged(WebProject project) {
  }
}
