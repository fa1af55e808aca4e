/*
 * Supplies categories, their items and expanded states, and receives user expand/collapse changes.
 */
package com.m7.swing.outlookbar;

public interface OutlookBarModel {

    Object[] getCategories();

    Object[] getItems(Object category);

    boolean isCategoryExpanded(Object category);

    void categoryExpandStateChanged(Object category, boolean expanded);
}
