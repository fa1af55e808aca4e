/*
 * Declares a merged file: which library module supplies it, whether a workspace copy overrides
 * library copies, and how to read its contents and charset.
 */
package com.bea.wlp.eclipse.common.project.libmodules;

import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.eclipse.core.runtime.CoreException;

public interface IMergedFile extends IMergedResource {
	public LibraryModuleRef getLibraryModule();
	
	public boolean isLibraryModuleOverride();
	
	public InputStream getContents() throws CoreException;
	public Charset getCharset() throws CoreException;
}
