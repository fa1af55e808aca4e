/*
 * Lets an implementing design pane receive its enclosing split panel.
 */
package com.m7.wide.doceditor;

public interface CompoundToolBar {

  public void setCompoundSplitPanel(CompoundSplitPanel splitPane);
}
