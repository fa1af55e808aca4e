package com.m7.wide.eclipse.jstudio;

import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.mldoc.Document;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JarEntryFile;
import org.eclipse.jdt.internal.ui.javaeditor.JarEntryEditorInput;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Builds editor inputs that carry a Document and converts inputs to and from URLs. Only workspace
 * file inputs and jar entry inputs are handled.
 */
public class EditorInputUtil
{
  /**
   * New {@link IEditorInput}s
   */
  public static IEditorInput newEditorInput(IFile file, Document document)
  {
    return new WideDocFileEditorInput(file, document);
  }
  
  /**
   * Keeps the file or jar storage of the given input and attaches the document. Any other input
   * type fails the assertion when assertions are on, and otherwise yields null.
   */
  public static IEditorInput newEditorInput(IEditorInput delegate, Document document)
  {
    if (delegate instanceof IFileEditorInput)
    {
      return new WideDocFileEditorInput(((IFileEditorInput) delegate).getFile(), document);
    }
    else if (delegate instanceof JarEntryEditorInput)
    {
      return new WideDocJarEntryEditorInput(((JarEntryEditorInput) delegate).getStorage(), document);
    }
    
    assert(false);
    return null;
  }

  /**
   * Get {@link IEditorInput} from {@link URL}. {@link FileEditorInput} or {@link JarEntryEditorInput}
   * are supported.
   * @param url {@link URL}
   * @return {@link IEditorInput} or null
   */
  public static IEditorInput newEditorInput(URL url)
  {
    // A file URL gives an input only when it maps to an existing IFile in the workspace. A jar URL
    // gives one only when the jar file exists on disk. Anything else returns null, and jar inputs
    // start without a Document.
    IEditorInput ei= null;
    
    File file= UrlUtil.getUrlFile(url);
    if (file != null)
    {
      IResource obj= Util.UrlToResource(Util.UrlToProject(url), url);

      if (obj != null && obj instanceof IFile)
      {
        IFile f= (IFile) obj;
        if (f.exists())
        {
          ei= new FileEditorInput((f));
        }
      }
    }
    else if (UrlUtil.isJarUrl(url))
    {
      String jarEntry= UrlUtil.getJarEntryFromJarUrl(url);
      URL jarFileUrl = UrlUtil.getJarFileUrl(url);
      // getUrlFile gave null for the jar URL itself, so the file on disk is resolved from the URL
      // of the jar.
      file= UrlUtil.getUrlFile(jarFileUrl);

      if (file != null && file.exists())
      {
        // 4.26: the entry reads its jar through its parent, the jar's root (a root reads the jar at
        // its path; its project, named after the jar, is a handle only)
        JarEntryFile jef= new JarEntryFile(jarEntry);
        jef.setParent(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject(file.getName()))
          .getPackageFragmentRoot(file.getPath()));
        ei= new WideDocJarEntryEditorInput(jef, null);
      }
    }
    
    return ei;
  }
  
  /** 
   * Get URL from {@link IEditorInput}
   * @param ei {@link FileEditorInput} or {@link JarEntryEditorInput}
   * @return {@link URL} or null
   */
  public static URL getEditorInputUrl(IEditorInput ei)
  {
    if (ei instanceof IFileEditorInput)
    {
      IFileEditorInput fei= (IFileEditorInput) ei;
      
      // getLocation is null when the file has no local file system location, and null is then
      // returned.
      IPath ip= fei.getFile().getLocation();
      if (ip != null)
      {
        return FileUtil.getFileUrl(ip.toFile());
      }
    }
    else if (ei instanceof JarEntryEditorInput)
    {
      JarEntryEditorInput jeei= (JarEntryEditorInput) ei;
      
      // The jar path is that of the entry's root (4.26), below the name wrapper of our inputs. Any
      // failure, including a storage that is not a JarEntryFile, is logged and null is returned.
      try
      {
        IStorage storage= jeei.getStorage();
        if (storage instanceof StorageWorkaround)
          storage= ((StorageWorkaround) storage).storage;
        String entryName=  storage.getFullPath().toString();
        
        // Both the jar path and the entry path must be non-null to build a jar entry URL. A jar in
        // the workspace has a workspace path; its file is at its resource's location.
        IPackageFragmentRoot root= ((JarEntryFile) storage).getPackageFragmentRoot();
        String jarFile= (root.isExternal() ? root.getPath() : root.getResource().getLocation()).toOSString();

        if (jarFile != null && entryName != null)
        {
          URL url= UrlUtil.getJarEntryUrl(new File(jarFile), entryName);
          return url;
        }
      }
      catch (Exception e)
      {
        LogMgr.getUnhandledExceptionLogger().error("getEditorInputUrl", e);
      }
    }
    
    return null;
  }
  
  /**
   * Try to get {@link IFile} from {@link IEditorInput}
   * @param ei {@link IEditorInput}
   * @return {@link IFile} or null
   */
  public static IFile getEditorInputFile(IEditorInput ei)
  {
    if (ei instanceof IFileEditorInput)
    {
      IFileEditorInput fei= (IFileEditorInput) ei;
      
      return fei.getFile();
    }
    
    return null;
  }
  


  /**
   * {@link FileEditorInput} but with a reference to {@link Document}
   */
  private static class WideDocFileEditorInput extends FileEditorInput implements WideDocEditorInput
  {
    private Document mDocument= null;
    
    public WideDocFileEditorInput(IFile file, Document doc)
    {
      super(file);
      this.mDocument= doc;
    }
    
    public Document getDocument()
    {
      return mDocument;
    }
    
    public void setDocument(Document document)
    {
      mDocument= document;
    }
    
    /**
     * Returns null if the input does not exist.
     */
    public IPersistableElement getPersistable()
    {
      // Returning null keeps the workbench from saving this input for restoring the editor once
      // the file is gone.
      if (!exists())
      {
        return null;
      }
      
      return super.getPersistable();
    }
  }
  
  /**
   * Delegating {@link IStorage} whose name is the full path of the wrapped storage
   */
  private static class StorageWorkaround implements IStorage
  {
    /**
     * Every call except getName is passed straight to the wrapped storage.
     */
    private IStorage storage;
    
    public StorageWorkaround(IStorage storage)
    {
      this.storage = storage;
    }
    
    public InputStream getContents() throws CoreException
    {
      return storage.getContents();
    }
    public IPath getFullPath()
    {
      return storage.getFullPath();
    }
    public String getName()
    {
      // the full path is returned as the name
      return storage.getFullPath().toString();
    }
    public boolean isReadOnly()
    {
      return storage.isReadOnly();
    }
    public Object getAdapter(Class adapter)
    {
      return storage.getAdapter(adapter);
    }
    public String toString()
    {
      return storage.toString();
    }
  }

  /**
   * {@link JarEntryEditorInput} but with a reference to {@link Document}
   */
  private static class WideDocJarEntryEditorInput extends JarEntryEditorInput implements WideDocEditorInput
  {
    private Document mDocument= null;
    
    public WideDocJarEntryEditorInput(IStorage jarEntryFile, Document doc)
    {
      // wrap the storage so that its name is the jar entry full path
      super(jarEntryFile instanceof StorageWorkaround ? jarEntryFile : new StorageWorkaround(jarEntryFile));
      this.mDocument= doc;
    }
    
    public Document getDocument()
    {
      return mDocument;
    }
    
    public void setDocument(Document document)
    {
      mDocument= document;
    }
    
    /**
     * Hash based on the string form of the storage
     */
    @Override
    public int hashCode()
    {
      // Must stay in step with equals, since both rely on the same string, so that equal inputs
      // hash alike.
      return getStorage().toString().hashCode();
    }
    
    /**
     * Equal to any {@link JarEntryEditorInput} whose storage has the same string form
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      // Any JarEntryEditorInput can match, not only this subclass, as long as its storage has the
      // same string form.
      if (!(obj instanceof JarEntryEditorInput))
        return false;
      
      JarEntryEditorInput other = (JarEntryEditorInput) obj;

      String s1 = getStorage().toString();
      String s2 = other.getStorage().toString();
      
      return s1.equals(s2);
    }
  }
}
