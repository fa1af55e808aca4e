/*
 * Word-wrapping text area styled like a text field. When treatEnterAsAction is set, a numpad Enter
 * press becomes an ActionEvent sent to the owning DefaultAttrEditor instead of a newline; every
 * other key goes to normal text handling.
 */
package com.m7.wide.jstudio.tags.attr;

import com.m7.wide.jstudio.tags.DefaultAttrEditor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class AttrTextArea extends JTextArea {
  private DefaultAttrEditor mAttrEditor;
  private boolean mTreatEnterAsAction;

  public AttrTextArea(DefaultAttrEditor attrEditor, boolean treatEnterAsAction) {
    mAttrEditor = attrEditor;
    mTreatEnterAsAction = treatEnterAsAction;

    setLineWrap(true);
    setWrapStyleWord(true);
    setFont(UIManager.getFont("TextField.font"));
    setMargin(UIManager.getInsets("TextField.margin"));
    setTabSize(2);
  }

  protected void processKeyEvent(KeyEvent keyEvent) {
    int id = keyEvent.getID();
    if (mTreatEnterAsAction && id == KeyEvent.KEY_PRESSED) {
      char c = keyEvent.getKeyChar();
      // Only the numpad Enter is intercepted, so the main Enter still inserts a line break.
      // Consuming the event keeps the text area from also handling it.
      if (c == '\n' && keyEvent.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
        // Numpad enter key generates an action
        keyEvent.consume();
        ActionEvent event = new ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, "",
            keyEvent.getWhen(), keyEvent.getModifiers());
        mAttrEditor.actionPerformed(event);
        return;
      }
    }
    super.processKeyEvent(keyEvent);
  }

}
