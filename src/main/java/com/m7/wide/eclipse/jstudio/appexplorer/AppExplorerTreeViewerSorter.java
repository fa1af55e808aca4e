package com.m7.wide.eclipse.jstudio.appexplorer;

import com.m7.wide.project.artifact.ArtifactItem;
import com.m7.wide.project.artifact.ProjectArtifactItem;

import java.text.Collator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders projects first, then web apps, source containers, folders, files and "object-type"
 * categories. Labels break ties within a rank.
 */
public class AppExplorerTreeViewerSorter extends ViewerSorter {

  /**
   * Creates a new ViewerSorter using the default Collator
   */
  public AppExplorerTreeViewerSorter() {
  }

  /**
   * Creates a new ViewerSorter using the given Collator for sorting
   * @param collator
   */
  public AppExplorerTreeViewerSorter(Collator collator) {
    super(collator);
  }

  /**
   * Returns a number reflecting the precedence of the given element.
   * Projects get 0, web apps 1, source containers 2, folders 3, files 4,
   * "object-type" categories 5 and everything else 0.
   * 
   * @param element the element to classify
   * @return a value in the range - 0..5
   */
  public int category(Object element) {
    // Every element must be an ArtifactItem, or this cast throws ClassCastException.
    ArtifactItem item = (ArtifactItem)element;
    if (item instanceof ProjectArtifactItem) {
      return 0;
    }
    if (item.isWebApp()) {
      return 1;
    }
    if (item.isSrcContainer()) {
      return 2;
    }
    if (item.isFile()) {
      return item.getFile().isDirectory() ? 3 : 4;
    }
    if (item.isCategory()) {
      // Categories other than "object-type" rank 0, together with projects.
      return item.getTypeID().equals("object-type") ? 5 : 0;
    }
    return 0;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
   */
  @Override
  public int compare(Viewer viewer, Object e1, Object e2) {
    return super.compare(viewer, e1, e2);
  }
  
  

}
