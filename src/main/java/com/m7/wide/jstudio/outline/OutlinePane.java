/*
 * Contract for an outline view: initialize with the editor, then fetch its component.
 */
package com.m7.wide.jstudio.outline;

import com.m7.wide.doceditor.DocEditor;

import javax.swing.JComponent;

public interface OutlinePane
{
    public void initialize(DocEditor pane);
    public JComponent getComponent();
}
