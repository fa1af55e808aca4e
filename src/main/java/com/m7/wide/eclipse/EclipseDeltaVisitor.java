/*
 * Walks an Eclipse resource delta and reports project, file and folder changes to the host project
 * manager. A move within one project becomes a single file-moved event; other additions, removals
 * and content edits become file events. For files, checkTypeEvent then looks for Java type
 * changes: a compiled .class file is mapped back to type names, first through its mirror source
 * file and otherwise from its path under an output folder, and each name fires a type added,
 * changed or removed event. Other files under an output folder fire a resource change event on the
 * matching web project. A progress wrapper set up in the constructor is checked for cancellation
 * on every visit.
 */
package com.m7.wide.eclipse;

import com.m7.util.ObjectUtil;
import com.m7.util.StringUtil;
import com.m7.wide.ITaskProgress;
import com.m7.wide.LocatedType;
import com.m7.wide.LogMgr;
import com.m7.wide.WideEnv;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.ProjectResourceChangeEvent;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

public class EclipseDeltaVisitor implements IResourceDeltaVisitor
{
	/**
	 * When monitor is null, mMonitor stays null and every event is fired with a null progress;
	 * countFiles only sizes the progress bar.
	 */
	public EclipseDeltaVisitor( IProgressMonitor monitor, int countFiles )
	{
		if( monitor != null )
		{
			mMonitor = new EclipseProgress( monitor );
			//we only have a best estimation
			mMonitor.start( "", countFiles );
		}
	}

	/**
	 * Returning true lets Eclipse descend into the resource's children; false prunes the subtree
	 * below a project that has no local location.
	 */
	public boolean visit( IResourceDelta delta ) throws CoreException
	{
		// The exception aborts the whole delta walk, not just this resource.
		if( mMonitor != null && mMonitor.isCanceled() )
			throw new OperationCanceledException();

		int flags = delta.getFlags();
		IResource res = delta.getResource();
		
		//check for file moved in the same project
		if( ( res instanceof IFile || res instanceof IFolder ) &&
			( delta.getFlags() & org.eclipse.core.resources.IResourceDelta.MOVED_TO ) != 0 )
		{
			// The source side of a move within one project is passed over here, because Eclipse
			// also reports the destination with MOVED_FROM, and that delta fires the one moved
			// event below; a move to another project falls through and is reported as a removal.
			IPath movedToPath = delta.getMovedToPath();
			if( movedToPath != null )
			{
				//project name
				String fromProjectName = res.getProject().getName();
				String toProjectName = movedToPath.segments()[0];

				if( ObjectUtil.equalObjects( fromProjectName, toProjectName ) )
				{
					return true;
				}
			}
		}
		
		if( res instanceof IProject || res instanceof IFile || res instanceof IFolder )
		{		
			IProject prj = res.getProject();
			// Without a local location the project cannot be mapped to a folder, so nothing under
			// it is reported.
			if( prj.getLocation() == null )
				return false;
			
			File prjFolder = prj.getLocation().toFile();
			String prjName = prj.getName();

			if( ( res instanceof IFile || res instanceof IFolder ) &&
				( delta.getFlags() & org.eclipse.core.resources.IResourceDelta.MOVED_FROM ) != 0 )

			{
				IPath movedFromPath = delta.getMovedFromPath();
				if( movedFromPath != null )
				{
					//project name
					String fromProjectName = movedFromPath.segments()[0];
					String toProjectName = res.getProject().getName();

					if( ObjectUtil.equalObjects( fromProjectName, toProjectName ) )
					{
						// Both ends are rebuilt as files under the project folder: a move from
						// /web/a/X.java to /web/b/X.java gives prjFolder/a/X.java and
						// prjFolder/b/X.java.
						IPath toFile = res.getProjectRelativePath();
						IPath fromFile = movedFromPath.removeFirstSegments( 1 );//remove project name

						File prjFile = res.getProject().getLocation().toFile();
						File fromFileFile = new File( prjFile, fromFile.toString() );
						File toFileFile = new File( prjFile, toFile.toString() );

						WideEnv.getEnv().getHostProjectMgr().fireFileMoved( prjFolder, prjName, fromFileFile, toFileFile, mMonitor );
						// Returning here skips the ADDED case, so a moved file fires no file-added
						// or type event.
						return true;
					}
				}
			}

			switch( delta.getKind() )
			{
				case IResourceDelta.ADDED:
					// Files and folders both fire file-added, but only files go on to the type
					// check, which catches compiled classes appearing in an output folder.
					if( res instanceof IFile || res instanceof IFolder )
					{
						WideEnv.getEnv().getHostProjectMgr().fireFileAdded( prjFolder, prjName, res.getLocation().toFile(), mMonitor );
						
						if( res instanceof IFile )
							checkTypeEvent( (IFile)res, TYPE_ADDED, mMonitor );
					}
					break;
	
				case IResourceDelta.REMOVED:
					// A removed resource may have no location; then no file event is fired and no
					// editor is closed, yet a removed file still gets its type check below.
					if( res.getLocation() != null && ( res instanceof IFile || res instanceof IFolder ) )
					{
						WideEnv.getEnv().getHostProjectMgr().fireFileRemoved( prjFolder, prjName, res.getLocation().toFile(), mMonitor );
	
						if( res instanceof IFile )
							( (EclipseHostProjectMgr)WideEnv.getEnv().getHostProjectMgr() ).closeEditor( (IFile)res, false );
					}
					
					if( res instanceof IFile )
						checkTypeEvent( (IFile)res, TYPE_REMOVED, mMonitor );
					break;
							
				case IResourceDelta.CHANGED:
					// Only content changes count: marker or property changes on a file, and any
					// change to a folder, fire nothing.
					if( res instanceof IFile && ( delta.getFlags() & IResourceDelta.CONTENT ) != 0 )
					{
						WideEnv.getEnv().getHostProjectMgr().fireFileModified( prjFolder, prjName, res.getLocation().toFile(), mMonitor );
						checkTypeEvent( (IFile)res, TYPE_CHANGE, mMonitor );
					}
					break;
				
				default:
					break;
			}
		}

		return true;
	}

	/**
	 * Turns a changed file into type events when it is a .class file, or into a project resource
	 * change event when it is any other file under an output folder.
	 */
	private void checkTypeEvent( IFile res, int type, ITaskProgress monitor )
	{
		if( "class".equals( res.getFullPath().getFileExtension() ) )
		{
			String[] typeNames = getTypesFromFile( res );
			// getTypesFromFile gives null when no mirror source file is found; the path-based
			// fallback then handles only top-level classes.
			if( typeNames == null )
				typeNames = retrieveTypeName( res );

			if( typeNames != null )
			{
				IPath fullPath = res.getFullPath();
				// The workspace path becomes an absolute file-system path, so listeners receive a
				// real file.
				fullPath = convertToFullPath( fullPath );
				File classFile = fullPath.toFile();

				for( int i = 0; i < typeNames.length; i++ )
				{
					fireTypeEvent( typeNames[i], classFile, type, monitor );
				}
			}
		}
		else
		{
			IJavaProject jprj = Util.getJavaProject( res.getProject() );
			if( jprj != null && isInOutputLocation( jprj, res ) )
			{
				WebProject prj = ProjectManager.getProjectManager().getProject( jprj.getProject().getLocation().toFile() );
				if( prj != null )
				{
					// The event is fired only when the project has a web app at index 0, and it
					// names no particular type.
					WebApp wa = prj.getWebApp( 0 );
					if( wa != null )
					{
						ProjectResourceChangeEvent evt = new ProjectResourceChangeEvent( new LocatedType( "", null ), 0, prj );
						prj.fireResouceChangeEvent( evt );
					}
				}
			}
		}
	}

	/**
	* @return array of fully qualified type names corresponding to this class file
	* there can be multiple types in the same class file
	*/
	private String[] getTypesFromFile( IFile file )
	{
		try
		{
			IJavaProject jprj = Util.getJavaProject( file.getProject() );
			if( jprj == null )
				return null;

			// For each source root, the class is looked up under the root's own output folder, or
			// the project's default one. Example: output /web/bin, root /web/src, class
			// /web/bin/com/x/A.class gives com/x/A, then /web/src/com/x/A.java, then
			// src/com/x/A.java, and finally the project location plus src/com/x/A.java. An inner
			// class file A$B.class maps to A$B.java.
			IPackageFragmentRoot fragRoots[] = jprj.getPackageFragmentRoots();

			for( int i = 0; i < fragRoots.length; i++ )
			{
				IPackageFragmentRoot root = fragRoots[i];
				if( root.getKind() == IPackageFragmentRoot.K_SOURCE )
				{
					IPath out = root.getRawClasspathEntry().getOutputLocation();
					IPath resPath = file.getFullPath();
					
					//there is not an output location for the package root
					if( out == null )
						out = jprj.getOutputLocation();
					
				
					if( out.isPrefixOf( resPath ) )
					{
						resPath = resPath.removeFirstSegments( out.segmentCount() );

						//get mirror java file
						resPath = resPath.removeFileExtension();
						resPath = root.getPath().append( resPath );
						resPath = resPath.addFileExtension( "java" );
						resPath = resPath.removeFirstSegments( 1 ); //remove project name
						resPath = resPath.makeRelative();
						resPath = jprj.getProject().getLocation().append( resPath );

						File javaFile = resPath.toFile();
						if( javaFile.exists() )
						{
							ICompilationUnit cu = JavaCore.createCompilationUnitFrom( (IFile)Util.UrlToResource( file.getProject(), javaFile.toURL() ) );
							if( cu != null )
							{
								// getAllTypes includes nested types, so one source file can give
								// several names.
								IType[] types = cu.getAllTypes();
								String[] result = new String[types.length];

								for( int h = 0; h < types.length; h++ )
									result[h] = types[h].getFullyQualifiedName();

								// The first root whose output folder holds the class decides the
								// result; later roots are not checked.
								return result;
							}
						}						
					}
				}
			}
		}
		catch( Throwable t )
		{
			// Any failure is logged and gives null, so the caller falls back to retrieveTypeName.
			LogMgr.getUnhandledExceptionLogger().error( "getTypeFromFile", t );
		}

		return null;
	}
	
	
	/**
	* @return array of fully qualified type names corresponding to this class file
	*/
	private String[] retrieveTypeName( IFile file )
	{
		IJavaProject jprj = Util.getJavaProject( file.getProject() );

		//is in output location
		if( jprj != null && 
			isInOutputLocation( jprj, file ) )
		{
			String className = getTypeName( jprj, file );

			// Names containing '$' are nested or anonymous classes; they give null and so fire no
			// type event.
			if( className != null && className.indexOf( "$" ) < 0 )
			{
				String classNoExtension = className.substring( 0, className.indexOf( ".class" ) );
				// Example: com/x/A.class becomes com/x/A and then com.x.A.
				String fullyQualifiedName = StringUtil.strReplace( classNoExtension, "/", "." );
				return new String[]{ fullyQualifiedName }; 
			}
		}

		return null;		
	}

	/**
	 * Returns the path below the project's default output folder, or else below the first source
	 * root's custom output folder that contains the file; null if neither holds it. Example:
	 * /web/bin/com/x/A.class with output /web/bin gives com/x/A.class.
	 */
	private String getTypeName( IJavaProject jprj, IFile file )
	{
		try
		{
			IPath out = jprj.getOutputLocation();

			if( out.isPrefixOf( file.getFullPath() ) )
				return file.getFullPath().removeFirstSegments( file.getFullPath().matchingFirstSegments( out ) ).toString();
			else
			{
				IPackageFragmentRoot fragRoots[] = jprj.getPackageFragmentRoots();
				for( int j = 0; j < fragRoots.length; j++ )
				{
					IPackageFragmentRoot root = fragRoots[j];
					if( root.getKind() == IPackageFragmentRoot.K_SOURCE )
					{
						//has custom output location
						IPath customOut = root.getRawClasspathEntry().getOutputLocation();
						if( customOut != null && customOut.isPrefixOf( file.getFullPath() ) )
							return file.getFullPath().removeFirstSegments( file.getFullPath().matchingFirstSegments( customOut ) ).toString();
					}
				}
			}
		}
		catch( JavaModelException jme )
		{
			return null;
		}

		return null;
	}


	/**
	 * Runs the same output-folder search as getTypeName but only reports whether a match exists; a
	 * JavaModelException counts as no match.
	 */
	private boolean isInOutputLocation( IJavaProject jprj, IFile file )
	{
		try
		{
			IPath out = jprj.getOutputLocation();

			if( out.isPrefixOf( file.getFullPath() ) )
				return true;
			else
			{
				IPackageFragmentRoot fragRoots[] = jprj.getPackageFragmentRoots();
				for( int j = 0; j < fragRoots.length; j++ )
				{
					IPackageFragmentRoot root = fragRoots[j];
					if( root.getKind() == IPackageFragmentRoot.K_SOURCE )
					{
						//has custom output location
						IPath customOut = root.getRawClasspathEntry().getOutputLocation();
						if( customOut != null && customOut.isPrefixOf( file.getFullPath() ) )
							return true;
					}
				}
			}
		}
		catch( JavaModelException jme )
		{
			return false;
		}

		return false;
	}

		
	/**
	 * Maps a workspace path /prj/rest to the project's file-system location plus rest, finding the
	 * project by the path's first segment.
	 */
	private IPath convertToFullPath( IPath classPath )
	{
		IJavaModel model = JavaCore.create( ResourcesPlugin.getWorkspace().getRoot() );
		String prjName = classPath.segment( 0 );
		IJavaProject prj = model.getJavaProject( prjName );
		
		classPath = classPath.removeFirstSegments( 1 );
		classPath = classPath.makeRelative();
		classPath = prj.getProject().getLocation().append( classPath );
	
		return classPath;
	}
	
	/**
	 * Sends one type name to the host project manager as a modified, added or removed event
	 * according to the TYPE_ code; any other code trips the assertion when assertions are enabled
	 * and otherwise does nothing.
	 */
	protected void fireTypeEvent( String className, File classFile, int type, ITaskProgress monitor )
	{
		if( className.startsWith( "workshop_page_cu_" ) )
			return;
			
		if( type == TYPE_CHANGE )
		{
			WideEnv.getEnv().getHostProjectMgr().fireTypeModifiedEvent( className, classFile, monitor );
		}
		else if( type == TYPE_ADDED )
		{
			WideEnv.getEnv().getHostProjectMgr().fireTypeAddedEvent( className, classFile, monitor );
		}
		else if( type == TYPE_REMOVED )
		{
			WideEnv.getEnv().getHostProjectMgr().fireTypeRemovedEvent( className, classFile, monitor );
		}
		else
			assert	false;
	}
	
	/**
	 * Null when the constructor got no monitor; passed as the progress argument to every fired
	 * event.
	 */
	EclipseProgress mMonitor;

	/**
	 * Codes passed only from visit through checkTypeEvent to fireTypeEvent.
	 */
	private static final int TYPE_CHANGE = 0;
	private static final int TYPE_ADDED = 1;
	private static final int TYPE_REMOVED = 2;
}
