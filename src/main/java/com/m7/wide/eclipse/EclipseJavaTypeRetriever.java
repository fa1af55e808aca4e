/*
 * Resolves a fully qualified type name within the Java project for a project folder and keeps the
 * JDT objects found along the way: the project, the type, its compilation unit, a parsed AST and
 * the type declaration node. All the work happens in the constructor. A step that finds nothing
 * leaves its field and every later one null, so callers must null-check each getter. Binary types
 * are parsed only when attached source exists and never get a compilation unit. A
 * JavaModelException is logged and keeps whatever was found before it.
 */
package com.m7.wide.eclipse;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.util.EclipseTypeUtil;

import java.io.File;

import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * helper class to get various jdt object from the fully qualified name
 */
public class EclipseJavaTypeRetriever
{
	
	public EclipseJavaTypeRetriever( String typeName, File projectName )
	{
		//inner class names use '.' instead of '$'
		typeName = typeName.replace( '$', '.' );
		
		mJavaProject = Util.getJavaProjectFromProjectFolder( projectName );
		
		if( mJavaProject == null )
			return;
		
		try
		{

			mJavaType = mJavaProject.findType( typeName );

			if( mJavaType == null )
			{
				return;
			}

			if( mJavaType.isBinary() && mJavaType.getClassFile() != null )
			{
				IClassFile classFile = mJavaType.getClassFile();

				// Without attached source a binary type gets no AST, so no type declaration
				// either.
				if( classFile.getSource() != null )
					mCompilationUnitNode = AST.parseCompilationUnit( classFile, true );
			}
			else
			{
				if( mJavaType.getCompilationUnit() != null )
				{
					mCompilationUnit = mJavaType.getCompilationUnit();
					mCompilationUnitNode = AST.parseCompilationUnit( mCompilationUnit, true );
				}
			}
	
			if( mCompilationUnitNode != null )
			{
				mTypeDeclaration = EclipseTypeUtil.findTypeDeclaration( mCompilationUnitNode, typeName );
			}
		}
		catch( JavaModelException jme )
		{
			LogMgr.getUnhandledExceptionLogger().error( "EclipseJavaTypeRetriever:", jme );
		}
	}

	public IJavaProject getJavaProject(){ return mJavaProject; }
	public IType getJavaType(){ return mJavaType; }
	public ICompilationUnit getCompilationUnit(){ return mCompilationUnit; }
	public CompilationUnit getCompilationUnitNode(){ return mCompilationUnitNode; }
	public TypeDeclaration getTypeDeclaration(){ return mTypeDeclaration; }

	private IJavaProject mJavaProject;
	private IType mJavaType;
	private ICompilationUnit mCompilationUnit;
	private CompilationUnit mCompilationUnitNode;
	private TypeDeclaration mTypeDeclaration;
}
