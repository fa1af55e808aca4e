/*
 * Abstract hooks that let a source pane create its text editor, refresh projection annotations and
 * switch key bindings.
 */
package com.m7.wide.eclipse.doceditor;

import com.m7.wide.eclipse.source.EclipseTextEditor;

public abstract class Helper {
  public abstract EclipseTextEditor createTextEditor(EclipseSourcePane pane);
  public abstract void updateProjectionAnnotations(EclipseTextEditor textEditor);
  public abstract void adjustKeyBinding(EclipseSourcePane pane, boolean enable);
}
