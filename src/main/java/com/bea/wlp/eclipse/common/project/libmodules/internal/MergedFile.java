/*
 * Represents one file taken either from the workspace or from a single library module root.
 * Contents are read from whichever source backs it, and the charset is detected by passing those
 * contents to the Eclipse content type manager.
 */
package com.bea.wlp.eclipse.common.project.libmodules.internal;

import com.bea.wlp.eclipse.common.project.libmodules.IMergedContainer;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedFile;
import com.bea.wlp.eclipse.common.project.libmodules.IMergedResource;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.wls.core.j2eelib.LibraryModuleRef;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentDescription;

public class MergedFile extends MergedResource implements IMergedFile {
	private static final ResourceLoader _resourceLoader = new ResourceLoader(MergedFile.class); 
	
	/**
	 * Null for workspace files; for a library file, the module whose root held it.
	 */
	private LibraryModuleRef libMod;
	
	public MergedFile(IMergedContainer parent, IResource file) {
		super(parent, Type.FILE, file);
		libMod = null;
	}
	
	public MergedFile(IMergedContainer parent, LibraryModuleRef libMod, File file) {
		super(parent, Type.FILE, null, file);
		this.libMod = libMod;
	}

	@Override
	public Object getAdapter(Class adapter) {
		// Library-only files have no workspace resource, so this falls through to the base
		// adapters.
		if (adapter == IFile.class) {
			IResource r = getUnderlyingResource();
			if (r instanceof IFile) return r;
		}
		return super.getAdapter(adapter);
	}
	
	public LibraryModuleRef getLibraryModule() {
		return libMod;
	}
	
	public boolean isLibraryModuleOverride() {
		// Only workspace files qualify; the parent's unmerged findAllFiles count of 2, this file
		// plus one library copy, returns true.
		if (!isValid() || !isResource()) return false;
		IMergedContainer parent = getParent();
		if (parent == null) return false;
		IMergedFile[] siblings = parent.findAllFiles(getName());
		return siblings != null && siblings.length >= 2;
	}
	
	public InputStream getContents() throws CoreException {
		if (isResource()) {
			IResource f = getUnderlyingResource();
			if (f instanceof IFile) {
				// Passing true reads the file even when the workspace is out of sync with disk.
				return ((IFile)f).getContents(true);
			}
		} else {
			File f = getUnderlyingFile();
			if (f.isFile()) {
				try {
					return new FileInputStream(f);
				} catch (Exception ex) {
					throw new CoreException(new Status(IStatus.ERROR, "com.m7.nitrox", 0, 
							_resourceLoader.resource("unableToReadFile", new Object[] { f.getPath() }), ex));
				}
			}
		}
		// Anything else, such as a library path that is now missing or a directory, gives an empty
		// stream rather than an error; the caller closes the returned stream.
		return new ByteArrayInputStream(new byte[0]);
	}
	
	public Charset getCharset() throws CoreException {
		Charset charset = null;
		InputStream is = null;
		try {
			is = getContents();
			IContentDescription contentDescription =
					Platform.getContentTypeManager()
						.getDescriptionFor(is, getName(), IContentDescription.ALL);
			if (contentDescription != null) {
				String encoding = (String)contentDescription.getProperty(IContentDescription.CHARSET);
				if (encoding != null) {
					charset = Charset.forName(encoding);
				}
			}
		} catch (Exception ex) {
			// Every failure, including an unknown charset name from Charset.forName, becomes a
			// CoreException naming the project-relative path.
			throw new CoreException(new Status(IStatus.ERROR, "com.m7.nitrox", 0, 
					_resourceLoader.resource("unableToDetermineEncoding", new Object[] { getProjectRelativePath() }), ex));
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException ex) {
			} catch (RuntimeException ex) {
			}
		}
		return charset;
	}
}
