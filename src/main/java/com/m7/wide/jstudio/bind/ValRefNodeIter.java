/*
 * Iterates over the children of every group node under a root, one group after another. The
 * constructor takes a list of the qualifying groups: those with children, and only the page-vars
 * group when that is requested. hasNext and next then walk that list with a group index and a
 * child index. Skipping empty groups up front is what lets next assume the current group always
 * has a child at the child index.
 */
package com.m7.wide.jstudio.bind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Non-modifiable iterator for traversing a variables tree and retrieving all
 * value reference nodes
 * 
 * @see #hasNext
 * @see #next
 */
public class ValRefNodeIter implements Iterator {
  
  private List mGroupNodes;
  private int mGroupIndex;
  private int mChildIndex;
  
  public ValRefNodeIter(VariablesTreeNode rootNode, boolean pageVarsOnly) {
    // A null root gives an empty group list, so hasNext is false from the start.
    int numGroupNodes = (rootNode != null)? rootNode.getChildCount() : 0;
    mGroupNodes = new ArrayList(numGroupNodes);
    for (int i = 0; i < numGroupNodes; i++) {
      VariablesTreeNode groupNode = (VariablesTreeNode) rootNode.getChildAt(i);
      assert groupNode.isGroupNode();
      // Childless groups must be dropped here, because next reads child mChildIndex of the current
      // group without checking and would fail on an empty one.
      if ((pageVarsOnly && !groupNode.isPageVarsGroupNode())
          || (groupNode.getChildCount() == 0)) {
        continue;
      }
      mGroupNodes.add(groupNode);
    }
    mGroupIndex = 0;
    mChildIndex = 0;
  }
  
  //specialized next() so an explicit cast statement isn't needed
  public VariablesTreeNode nextNode() {
    return (VariablesTreeNode) next();
  }
  
  public boolean hasNext() {
    if (mGroupIndex == mGroupNodes.size()) {
      return false;
    }
    return true;
  }
  
  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    VariablesTreeNode groupNode = (VariablesTreeNode) mGroupNodes.get(mGroupIndex);
    VariablesTreeNode next = (VariablesTreeNode) groupNode.getChildAt(mChildIndex);
    mChildIndex++;
    // For example, in a group with 2 children, the second call raises mChildIndex to 2, which
    // equals the count, so the iterator moves to the next group at child 0. After the last group,
    // mGroupIndex equals the list size and hasNext turns false.
    if (mChildIndex == groupNode.getChildCount()) {
      mGroupIndex++;
      mChildIndex = 0;
    }
    return next;
  }
  
  public void remove() {
    assert false; //this iterator not modifiable
  }
  
}
