package com.m7.wide.doceditor;

/**
 * Holds the top and bottom containers of a CompoundPane. CompoundPane creates implementations
 * reflectively through a (CompoundPane, Object) constructor.
 */
public interface CompoundSplitPanel
{
  public void setPanes(EditorPane designPane, EditorPane sourcePane);

  public void installPanes();

  public void switchPanes();

  public Object getTopContainer();

  public Object getBottomContainer();

  /*
  * Possible values are
  * SHOW_TOP_AND_BOTTOM = 0 : show top bottom both editor
                            This is the default mode.

  * SHOW_TOP_ONLY = 1       : show top editor only, bottom is hidden

  * SHOW_BOTTOM_ONLY = 2    : show bottom editor only, top is hidden
   */
  public static final int SHOW_TOP_AND_BOTTOM = 0;
  public static final int SHOW_TOP_ONLY       = 1;
  public static final int SHOW_BOTTOM_ONLY    = 2;

  /**
   * showMode is one of the three SHOW_ constants above.
   */
  public void setShowContainer(int showMode);

}
