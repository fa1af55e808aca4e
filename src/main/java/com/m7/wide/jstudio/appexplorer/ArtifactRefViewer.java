/*
 * Shows the region of a file given by offset and length.
 */
package com.m7.wide.jstudio.appexplorer;

import java.io.File;

public interface ArtifactRefViewer {
	
	public void showInfo(File file, int offset, int length);

}
