/*
 * An event carrying its source DocEditor and one of five type codes.
 */
package com.m7.wide.doceditor;

import java.util.EventObject;

public class DocEditorEvent extends EventObject
{

  /**
   * Stored as a byte; the codes 1 to 5 fit, and getType widens the value back to int.
   */
  private byte mType;
  
  public static final int EDITOR_ACTIVATED = 1;
  public static final int PANE_CHANGED     = 2;
  public static final int VARS_CHANGED     = 3;
  public static final int TAG_LIBS_CHANGED  = 4;
  public static final int EDITOR_CLOSED  = 5;
  
  public DocEditorEvent(DocEditor editor, int type)
  {
    super(editor);
    mType = (byte) type;
  }

  public DocEditor getEditor()
  {
    return (DocEditor) getSource();
  }

  public int getType()
  {
    return mType;
  }
}
