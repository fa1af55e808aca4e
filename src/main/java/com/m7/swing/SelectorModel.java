package com.m7.swing;

import javax.swing.ListModel;

/**
 * Data model used with Selector. Used by the Selector to look up objects in the Selector.
 */
public interface SelectorModel extends ListModel {
  /**
   * Set the object that should be the current selected object in the Selector.
   */
  public void setSelectedItem(Object anObject);
  
  /**
   * @return the object that is the current selected object, i.e. marked in the Selector.
   */
  public Object getSelectedItem();
}
