/*
 * Answers the web app's type questions from the JDT model of the workspace project the web app
 * names. introspect only classifies a name and creates an unloaded DataType for a class it finds.
 * load later finds the same class again, walks its supertype hierarchy to mark dates and
 * enumerables, and adds fields from bean getters or public fields. Field types are turned into
 * qualified names and passed to the web app's getDataType. Every lookup rebuilds the Java project
 * handle from the workspace.
 */
package com.m7.wide.jsp;

import com.m7.util.TypeUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.DataTypeIntrospector;
import com.m7.wide.webapp.WebApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/**
 * The data types of a web app from its project's Java model: a class of the project's sources or
 * classpath is a known type whose fields are its bean properties (or its public fields), loaded on
 * first use; a primitive is known, an array is an array of its component type, and any other name
 * is left unknown.
 */
public class JdtTypeIntrospector implements DataTypeIntrospector
{
    public JdtTypeIntrospector(WebApp webApp)
    {
        mWebApp = webApp;
    }

    /**
     * The second argument is the list of type names the page imports (as WebApp hands it on):
     * simple names are looked up among them and in java.lang.
     */
    public DataType introspect(String type, List typeParams)
    {
        // Primitives need no lookup and come back as finished types.
        if (TypeUtil.isPrimitive(type))
            return new DataType(type, mWebApp);
        // The component type is asked of the web app with the same imports: for "int[][]" the
        // component asked for is "int[]".
        if (type.endsWith("[]"))
        {
            DataType array = new DataType(type, mWebApp);
            array.setArray(mWebApp.getDataType(type.substring(0, type.length() - 2), typeParams));
            return array;
        }
        IType jType = findType(type, typeParams);
        // A name with no class in the project gives null.
        if (jType == null)
            return null;
        // The fully qualified name is stored, so "String" found through java.lang becomes
        // "java.lang.String".
        DataType dataType = new DataType(jType.getFullyQualifiedName('.'), mWebApp);
        // Marked unloaded so its fields come from load, not from here.
        dataType.setLoaded(false);
        return dataType;
    }

    /**
     * Marks dates and enumerables (collections, iterators, enumerations, maps of entries) as their
     * Java classes would be, and adds the fields: the bean properties (getX, isX) when propAccess,
     * else the public fields, those of the supertypes too when inherit.
     */
    public void load(DataType dataType, boolean inherit, boolean propAccess)
    {
        // Called with the qualified name stored by introspect, so no imports are needed.
        IType jType = findType(dataType.getName(), null);
        if (jType == null)
            return;
        try
        {
            // The supertype hierarchy is built once and serves both the marker checks and, with
            // inherit, the field walk.
            IType[] supers = jType.newSupertypeHierarchy(null).getAllSupertypes(jType);
            Set superNames = new HashSet();
            for (int i = 0; i < supers.length; i++)
                superNames.add(supers[i].getFullyQualifiedName('.'));
            // The type's own name is added, so java.util.Map itself counts as a map and not just
            // its implementations.
            superNames.add(dataType.getName());
            if (superNames.contains("java.util.Date"))
                dataType.setDate();
            // A map enumerates java.util.Map.Entry and its fields are marked unknown; this branch
            // comes first, so a type that is both map and collection is treated only as a map.
            if (superNames.contains("java.util.Map"))
            {
                dataType.setEnumerable(mWebApp.getDataType("java.util.Map.Entry", null));
                dataType.setUnknownFields();
            }
            else if (superNames.contains("java.util.Collection") || superNames.contains("java.util.Iterator")
                    || superNames.contains("java.util.Enumeration"))
                dataType.setEnumerable(null);

            // The own type comes first, so its members win name clashes with supertypes through
            // the shared names set.
            List types = new ArrayList();
            types.add(jType);
            if (inherit)
                types.addAll(Arrays.asList(supers));
            Set names = new HashSet();
            for (int i = 0; i < types.size(); i++)
            {
                IType type = (IType) types.get(i);
                // Object is skipped, so getClass never appears as a "class" property.
                if (type.getFullyQualifiedName().equals("java.lang.Object"))
                    continue;
                if (propAccess)
                    addProperties(dataType, type, type != jType, names);
                else
                    addFields(dataType, type, type != jType, names);
            }
        }
        catch (JavaModelException ex)
        {
            LogMgr.getUnhandledExceptionLogger().error("JdtTypeIntrospector.load", ex);
        }
    }

    private void addProperties(DataType dataType, IType type, boolean inherited, Set names) throws JavaModelException
    {
        IMethod[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            IMethod method = methods[i];
            int flags = method.getFlags();
            // Only no-argument instance methods that are public count, except that interface
            // methods are taken whatever their public flag.
            if (method.getNumberOfParameters() != 0 || method.isConstructor() || Flags.isStatic(flags)
                    || !(Flags.isPublic(flags) || type.isInterface()))
                continue;
            String name = method.getElementName();
            String returnType = method.getReturnType();
            String property;
            // getX needs a non-void return and isX a primitive boolean return, both compared as
            // JDT signatures; bare "get" and "is" are skipped.
            if (name.startsWith("get") && name.length() > 3 && !returnType.equals(Signature.SIG_VOID))
                property = name.substring(3);
            else if (name.startsWith("is") && name.length() > 2 && returnType.equals(Signature.SIG_BOOLEAN))
                property = name.substring(2);
            else
                continue;
            // decapitalize turns "Name" into "name" but keeps "URL" as it is.
            addField(dataType, java.beans.Introspector.decapitalize(property), type, returnType, inherited, names);
        }
    }

    private void addFields(DataType dataType, IType type, boolean inherited, Set names) throws JavaModelException
    {
        IField[] fields = type.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            int flags = fields[i].getFlags();
            // Only public instance fields are exposed.
            if (Flags.isPublic(flags) && !Flags.isStatic(flags))
                addField(dataType, fields[i].getElementName(), type, fields[i].getTypeSignature(), inherited, names);
        }
    }

    /**
     * Adds the field unless a subtype already gave one of that name.
     */
    private void addField(DataType dataType, String name, IType declaringType, String signature, boolean inherited,
            Set names) throws JavaModelException
    {
        // The set is shared over the type and its supertypes, so the first declaration of a name
        // wins and a supertype's duplicate is dropped.
        if (!names.add(name))
            return;
        // The field's type is named against its declaring type, since the signature may be
        // unresolved in that type's source.
        DataType.Field field = new DataType.Field(name, mWebApp.getDataType(typeName(declaringType, signature), null));
        field.setInherited(inherited);
        dataType.addField(field);
    }

    /**
     * The qualified name ("a.b.C", "int", "a.b.C[]") of a type signature used in the type.
     */
    private static String typeName(IType declaringType, String signature) throws JavaModelException
    {
        // Type arguments are stripped first (List<String> becomes List), then the array
        // dimensions, leaving the element signature.
        String erasure = Signature.getTypeErasure(signature);
        String element = Signature.getElementType(erasure);
        String name = Signature.toString(element);
        // Source types give unresolved signatures; the declaring type resolves them to package and
        // simple name pairs. The first pair is used, and an empty package gives the bare name.
        if (element.charAt(0) == Signature.C_UNRESOLVED)
        {
            String[][] resolved = declaringType.resolveType(name);
            if (resolved != null)
                name = resolved[0][0].length() == 0 ? resolved[0][1] : resolved[0][0] + '.' + resolved[0][1];
        }
        // The array dimensions are put back, one "[]" per dimension of the erasure.
        for (int i = Signature.getArrayCount(erasure); i > 0; i--)
            name += "[]";
        return name;
    }

    /**
     * The class of the project's Java model with that name; a simple name is tried as each
     * imported name (a.b.C or a.b.*) and in java.lang.
     */
    private IType findType(String name, List imports)
    {
        // The handle is rebuilt from the web app's project name on every call; exists() is false
        // when the workspace has no such Java project.
        IJavaProject project = JavaCore.create(
            ResourcesPlugin.getWorkspace().getRoot().getProject(mWebApp.getProject().getProjectName()));
        if (!project.exists())
            return null;
        List candidates = new ArrayList();
        // The name as given is always tried first.
        candidates.add(name);
        if (name.indexOf('.') < 0)
        {
            for (int i = 0; imports != null && i < imports.size(); i++)
            {
                String imported = (String) imports.get(i);
                // For "java.util.*" and "List" the candidate is "java.util.List"; an exact import
                // is added only when it ends in "." plus the name.
                if (imported.endsWith(".*"))
                    candidates.add(imported.substring(0, imported.length() - 1) + name);
                else if (imported.endsWith("." + name))
                    candidates.add(imported);
            }
            // java.lang is tried last, so an import shadows it.
            candidates.add("java.lang." + name);
        }
        try
        {
            for (int i = 0; i < candidates.size(); i++)
            {
                // The first candidate the project finds wins; a model error is logged and the
                // result is null.
                IType type = project.findType((String) candidates.get(i));
                if (type != null)
                    return type;
            }
        }
        catch (JavaModelException ex)
        {
            LogMgr.getUnhandledExceptionLogger().error("JdtTypeIntrospector.findType", ex);
        }
        return null;
    }

    private final WebApp mWebApp;
}
