/*
 * Helpers over the Eclipse Java DOM and Java model. Visitor searches find a type, method or field
 * declaration by simple name under a node. Name builders turn dotted strings into Name nodes and
 * add an import to the compilation unit when asked. The type checks first look in a lazily filled
 * static set of primitive, wrapper, String and Object names, then ask the project's type
 * hierarchy. Other helpers open a working copy for new source in the project's first local source
 * root, and turn a node into a UrlMarker by walking up to its CompilationUnit.
 */
package com.m7.wide.eclipse.util;

import com.m7.util.FileUtil;
import com.m7.util.MutableObjectRef;
import com.m7.util.ObjectUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.Marker;
import com.m7.wide.UrlMarker;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class EclipseTypeUtil 
{
	/**
	 * Only the simple name is compared, so a type with that name in any package or at any nesting
	 * level matches. Returning false once a match is stored stops descent into that node's
	 * children only. Type declarations visited later still reach visit, and a later one with the
	 * same name replaces the stored one.
	 */
	public static TypeDeclaration findTypeDeclaration(ASTNode n, final String className)
	{
		final String simpleName = ObjectUtil.getClassName(className);
		final MutableObjectRef mor = new MutableObjectRef();
		n.accept(new ASTVisitor()
		{
			@Override
			public boolean visit(TypeDeclaration td)
			{
				if (td.getName().getIdentifier().equals(simpleName))
					mor.setObject(td);
				return mor.getObject() == null;
			}
		});
		return (TypeDeclaration)mor.getObject();
	}

	/**
	 * Matches by identifier alone, so overloads are not told apart. As in findTypeDeclaration, a
	 * matching method visited after the first replaces it, because returning false only skips
	 * children.
	 */
	public static MethodDeclaration findMethodDeclaration(ASTNode n, final String methodName)
	{
		if (n == null)
			return null;
		final MutableObjectRef mor = new MutableObjectRef();
		n.accept(new ASTVisitor()
		{
			@Override
			public boolean visit(MethodDeclaration md)
			{
				if (md.getName().getIdentifier().equals(methodName))
					mor.setObject(md);
				return mor.getObject() == null;
			}
		});
		return (MethodDeclaration)mor.getObject();
	}

	/**
	 * Each fragment is checked because one declaration such as int a, b; holds several names. The
	 * null guard keeps the first match: later field declarations are still visited but change
	 * nothing.
	 */
	public static VariableDeclarationFragment findFieldDeclaration(ASTNode n, final String fieldName)
	{
		if (n == null)
			return null;
		final MutableObjectRef mor = new MutableObjectRef();
		n.accept(new ASTVisitor()
		{
			@Override
			public boolean visit(FieldDeclaration fd)
			{
				if (mor.getObject() == null)
				{
					Iterator iter = fd.fragments().iterator();
					while (iter.hasNext())
					{
						VariableDeclarationFragment vdf = (VariableDeclarationFragment)iter.next();
						if (vdf.getName().getIdentifier().equals(fieldName))
						{
							mor.setObject(vdf);
							break;
						}
					}
				}
				return mor.getObject() == null;
			}
		});
		return (VariableDeclarationFragment)mor.getObject();
	}

	/**
	 * Splits with the dots returned as tokens and keeps names minus dots in balance, which must
	 * never drop below zero and must end at exactly one. Example: a.b.c gives a, ., b, ., c with
	 * balance 1,0,1,0,1 and builds QualifiedName(QualifiedName(a, b), c). a..b fails at the second
	 * dot (balance -1), while a. and an empty string both end at 0; each throws
	 * IllegalArgumentException.
	 */
	public static Name newName(String qualifiedName, AST ast)
	{
		StringTokenizer t = new StringTokenizer(qualifiedName, ".", true);
		Object o = null;
		int balance = 0;
		for (; t.hasMoreTokens(); )
		{
			String s = t.nextToken();
			if (s.indexOf('.') >= 0)
			{
				if (s.length() > 1 || --balance < 0)
					throw new IllegalArgumentException();
			}
			else
			{
				++balance;
				SimpleName n = ast.newSimpleName(s);
				if (o == null)
					o = n;
				else
					o = ast.newQualifiedName((Name)o, n);
			}
		}
		if (balance != 1)
			throw new IllegalArgumentException();
		return (Name)o;
	}

	/**
	 * @param isClass true if qualifiedName is a fully qualified class name;
	 * otherwise its qualifying part is imported and the last two segments are kept
	 */
	public static Name newName(String qualifiedName, boolean isClass, CompilationUnit cu)
	{
		String packageName = ObjectUtil.getPackageName(qualifiedName);
		String className = ObjectUtil.getClassName(qualifiedName);
		// When either part comes back null, the name is built as given and no import is added.
		if (packageName != null && className != null)
		{
			String importName;
			// With isClass, java.util.Map imports java.util.Map and yields the simple name Map.
			if (isClass)
			{
				importName = qualifiedName;
				qualifiedName = className;
			}
			else
			{
				// Otherwise, per the javadoc, a.b.Outer.INNER imports a.b.Outer and yields
				// Outer.INNER. If the package has no qualifying part, s falls back to the whole
				// package name.
				importName = packageName;
				String s = ObjectUtil.getClassName(packageName);
				if (s == null)
					s = packageName;
				qualifiedName = s + '.' + className;
			}
			addImport(importName, cu);
		}
		return newName(qualifiedName, cu.getAST());
	}

	/**
	 * An on-demand import matches when importName's package equals it, so importing java.util.List
	 * finds an existing import java.util.*; a single-type import must equal importName exactly.
	 * Returns the first match in the unit's import order, or null.
	 */
	public static ImportDeclaration findImportDeclaration(String importName, CompilationUnit cu)
	{
		List imports = cu.imports();
		for (int i = 0, n = imports.size(); i < n; i++)
		{
			ImportDeclaration id = (ImportDeclaration)imports.get(i);
			String existingImport = id.getName().getFullyQualifiedName();
			boolean match;
			if (id.isOnDemand())
				match = ObjectUtil.equalObjects(ObjectUtil.getPackageName(importName), existingImport);
			else
				match = importName.equals(existingImport);
			if (match)
				return id;
		}
		return null;
	}

	/**
	 * Returns true only when a new single-type import was appended; an exact or covering on-demand
	 * import leaves the unit unchanged. importName must pass newName's dotted-name checks, or
	 * IllegalArgumentException escapes.
	 */
	public static boolean addImport(String importName, CompilationUnit cu)
	{
		if (findImportDeclaration(importName, cu) == null)
		{
			AST ast = cu.getAST();
			ImportDeclaration id = ast.newImportDeclaration();
			id.setName(newName(importName, ast));
			cu.imports().add(id);
			return true;
		}
		return false;
	}

	/**
	 * With no supertype wanted, names in the cached set are accepted without a project lookup. Its
	 * keys are Class.getName forms such as int or java.lang.Integer. Every other case goes to
	 * isSuperType.
	 */
	public static boolean isValidType(IJavaProject javaProject, String name, String superName)
	{
		if (superName == null && isKnownType(name))
			return true;
		return isSuperType(javaProject, name, superName);
	}

	/**
	 * Places the unit in the first package fragment root, in the project's order, that is neither
	 * an archive nor external; with none it returns null. The returned working copy holds javaSrc
	 * in its buffer and is not discarded here. A JavaModelException is logged and gives null.
	 */
	public static ICompilationUnit newCompilationUnitWorkingCopy(IJavaProject javaProject, 
		String className, char[] javaSrc)
	{
		IPackageFragmentRoot packageFragmentRoot = null;
		try
		{
			IPackageFragmentRoot[] packageFragmentRoots = javaProject.getPackageFragmentRoots();
			for (int i = 0; i < packageFragmentRoots.length; i++)
			{
				if (!packageFragmentRoots[i].isArchive() && !packageFragmentRoots[i].isExternal())
				{
					packageFragmentRoot = packageFragmentRoots[i];
					break;
				}
			}
			if (packageFragmentRoot == null)
				return null;

			String pkg = ObjectUtil.getPackageName(className);
			// A class name with no package goes into the default package.
			if (pkg == null)
				pkg = "";
			IPackageFragment packageFragment = packageFragmentRoot.getPackageFragment(pkg);
			String fileName = ObjectUtil.getClassName(className) + ".java";
			ICompilationUnit cu = packageFragment.getCompilationUnit(fileName).getWorkingCopy(null);
			cu.getBuffer().setContents(javaSrc);
			return cu;
		} catch (JavaModelException e) {
			LogMgr.getUnhandledExceptionLogger().error(
				"EclipseTypeUtil.newCompilationUnitWorkingCopy", e);		
		}
		return null;
	}

	/**
	 * Walks up the parent chain; a node not attached under a CompilationUnit yields null.
	 */
	public static CompilationUnit getNodeCompilationUnit(ASTNode n)
	{
		while (n != null && !(n instanceof CompilationUnit))
			n = n.getParent();
		return (CompilationUnit)n;
	}

	/**
	 * The marker covers the node's character range (start offset and length) in the file behind
	 * the unit, so the unit must have been created from a Java element that has a resource.
	 */
	public static Marker getASTNodeMarker(ASTNode n, WebApp webApp)
	{
		CompilationUnit cu = getNodeCompilationUnit(n);
		if (cu == null)
			return null;
		File file = cu.getJavaElement().getResource().getLocation().toFile();
		return new UrlMarker(FileUtil.getFileUrl(file), n.getStartPosition(), n.getLength(), webApp);
	}

	/**
	 * @param superName null if superType will match any type.
	 */
	private static boolean isSuperType(IJavaProject javaProject, String name, String superName)
	{
		try
		{
			// With superName null, the answer is just whether the project finds name. Otherwise
			// both names are resolved, and superName must appear in name's supertype hierarchy.
			// Any JavaModelException is swallowed and counts as false.
			IType t = javaProject.findType(name);
			if (superName == null)
			{
				if (t != null)
					return true;
				return false;
			}
			else if (t == null)
				return false;
			IType superType = t.getJavaProject().findType(superName);
			if (superType != null && t.newSupertypeHierarchy(null). //IProgressMonitor none

				contains(superType))
				return true;
		} catch (JavaModelException e) {
		}
		return false;
	}

	private static boolean isKnownType(String name)
	{
		String s;
		// Filled on the first call with the 8 primitive names, the 8 wrapper class names,
		// java.lang.String and java.lang.Object. Only keys are read, so a simple name such as
		// String is not found.
		if (mCachedTypes == null)
		{
			mCachedTypes = new HashMap(19);
			(mCachedTypes).put(s = int.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = boolean.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = char.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = float.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = double.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = byte.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = short.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = long.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = Integer.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = Boolean.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = Character.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = Float.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = Double.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = Byte.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = Short.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = Long.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = String.class.getName(), Boolean.TRUE);
			(mCachedTypes).put(s = Object.class.getName(), Boolean.TRUE);
		}
		return (mCachedTypes).containsKey(name);
	}
	
	/**
	 * Built lazily by isKnownType and shared by all callers; null until the first call.
	 */
	private static Map mCachedTypes;
}
