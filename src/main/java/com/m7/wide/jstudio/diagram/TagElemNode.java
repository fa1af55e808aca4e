/*
 * Diagram node for a markup tag element. It takes its image and tooltip from the tag editor
 * utilities, and its name and description from the tag's label or definition. References come from
 * the project's artifact retriever, with resolved entries listed before unresolved ones. The popup
 * menu is built from getActions and, when getArtifact is not null, a show-dependencies item; both
 * return nothing here, so subclasses supply them.
 */
package com.m7.wide.jstudio.diagram;

import com.m7.wide.LogMgr;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.project.IArtifactRetriever;
import com.m7.wide.project.artifact.ArtifactException;
import com.m7.wide.project.artifact.IArtifact;
import com.m7.wide.project.artifact.action.ShowDependenciesSwingAction;
import com.m7.wide.tagedit.ElemToolTipText;
import com.m7.wide.tagedit.TagEditUtil;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class TagElemNode extends DiagramNode {
  public TagElemNode(DiagramView view, DiagramNodeContext context, TagElem elem) {
    super(view, context, elem);
  }

  public TagElem getElement() {
    return (TagElem) getObject();
  }

  protected Image getImage() {
    return TagEditUtil.getElemImage(getElement());
  }

  protected String getDisplayName() {
    TagElem elem = getElement();

    // First try to use the tag label text
    String displayName = TagEditUtil.getTagLabelText(getElement());
    // The definition's display name is used only when no label text is returned (null).
    if (displayName != null) {
      return displayName;
    }
    // Otherwise use the display name from the tag definition
    return elem.getTagDefinition().getDisplayName();
  }

  protected String getDescription() {
    TagElem elem = getElement();
    return elem.getTagDefinition().getDescription();
  }

  /**
   * Returns the tool tip text of the tag element.
   *
   * @return a String containing the tool tip text for the tag element.
   */
  public String getToolTipText() {
    TagElem elem = getElement();
    // Returns an empty string rather than null when the node holds no element.
    if (elem != null) {
      return new ElemToolTipText(elem).toString();
    } else {
      return "";
    }
  }

  protected String getArtifactType() {
    return null;
  }

  /**
   * Asks the project's artifact retriever to fill two lists, passing getArtifactType, which is
   * null unless overridden. If ArtifactException is thrown, the error is logged and an empty
   * collection is returned, because nothing is added to the results until the call completes.
   */
  protected Collection getReferences() {
    DocumentElement element = getElement();
    Document document = element.getDocument();
    IArtifactRetriever retriever = document.getWebApp().getProject().getArtifactRetriever();
    Collection resolvedArtifacts = new ArrayList();
    Collection unresolvedArtifacts = new ArrayList();
    Collection results = new ArrayList();
    try {
      retriever.getArtifactReferences(element, getArtifactType(), resolvedArtifacts,
              unresolvedArtifacts);
      results.addAll(resolvedArtifacts);
      results.addAll(unresolvedArtifacts);
    } catch (ArtifactException e) {
      LogMgr.getUnhandledExceptionLogger().error("TagElemNode.getReferences", e);
    }
    return results;
  }

  public JPopupMenu getMenu() {
    JPopupMenu menu = new JPopupMenu();
    Collection elementActions = getActions();
    for (Iterator i = elementActions.iterator(); i.hasNext();) {
      Action action = (Action) i.next();
      menu.add(action);
    }
    IArtifact artifact = getArtifact();
    if (artifact != null) {
      // The separator is added only when actions come before it, so a menu without actions starts
      // with the dependencies item.
      if (menu.getComponentCount() > 0) {
        menu.addSeparator();
      }
      menu.add(new ShowDependenciesSwingAction(getArtifact()));
    }
    return menu;
  }

  /**
   * Override this method to add actions into the node menu.
   */
  public Collection getActions() {
    return Collections.EMPTY_LIST;
  }

  public IArtifact getArtifact() {
    // Returning null, as here, leaves the dependencies item off the menu.
    return null;
  }
}
