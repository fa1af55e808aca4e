// Plain stand-in for the Ant build-file editor (org.eclipse.ant.ui, not packaged by Debian): a text editor on the build file.
package org.eclipse.ant.internal.ui.editor;

import org.eclipse.ui.editors.text.TextEditor;

public class AntEditor extends TextEditor {
}
