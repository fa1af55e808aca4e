/*
 * Generates Java source inside an existing Eclipse type from a BeanInfo description: string
 * constants, private fields with getter and setter pairs, and extra method stubs, each built as
 * text and handed to the JDT createField and createMethod calls. modifyBean finds the type through
 * the project folder and collects the needed imports in one ImportRewrite while building the
 * members. It then applies the import edit, passes the type's source text through formatClass, and
 * saves the buffer if that text changed. internalCreateMethod is shared by modifyBean and the
 * inner EclipseMethodCreator, whose method body is set before createMethod runs. The
 * commitCompilationUnit, formatClass and formatMethod hooks do nothing here, so subclasses can
 * override them.
 */
package com.m7.wide.eclipse.javasrc;

import com.m7.util.BeanInfo;
import com.m7.util.MethodInfo;
import com.m7.util.TypeUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.Util;
import com.m7.wide.javasrc.BeanModifier;
import com.m7.wide.javasrc.JavaSrcModifier;
import com.m7.wide.javasrc.MethodCreator;
import com.m7.wide.project.WebProject;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.NamingConventions;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;
import org.eclipse.jdt.ui.CodeGeneration;
import org.eclipse.jdt.ui.PreferenceConstants;
import org.eclipse.text.edits.TextEdit;

public class EclipseBeanModifier extends JavaSrcModifier implements
        BeanModifier {
    /**
     * Empty array passed where the JDT naming and comment calls take a list of names, meaning none
     * are given.
     */
    private static String[] EMPTY = new String[0];

    public EclipseBeanModifier(WebProject webProject) {
        super(webProject);
    }

    /**
     * Called only at the end of modifyBean or createMethod, and only when the compilation unit was
     * already a working copy before the changes.
     */
    protected void commitCompilationUnit(ICompilationUnit cu)
            throws JavaModelException {
    }

    /**
     * Returns the same instance, and modifyBean compares by reference, so with this version the
     * buffer is neither replaced nor saved after class generation.
     */
    protected String formatClass(final String classBody, IJavaProject javaPrj) {
        return classBody;
    }

    /**
     * Applied only when internalCreateMethod is called with formatMethod true, which happens from
     * EclipseMethodCreator.
     */
    protected String formatMethod(final String methodBody, IJavaProject javaPrj) {
        return methodBody;
    }


    /**
     * Builds the field name for a property, applying the field prefix and
     * suffix configured in the Java code assist options.
     *
     * @param javaProject the java project
     * @param propertyName the property name
     * @param propertyType the property type
     * @param propertyDimensions the property's dimensions
     * @return the suggested name for the field
     */
    protected String getSuggestedFieldName(IJavaProject javaProject,
            String propertyName,
            String propertyType,
            int propertyDimensions) {
        // Prefix and suffix come from the workspace-wide JavaCore options, and each option string
        // is appended exactly as it stands.
        Hashtable options = JavaCore.getOptions();
        String prefix = (String) options.get(
                JavaCore.CODEASSIST_FIELD_PREFIXES);
        String suffix = (String) options.get(
                JavaCore.CODEASSIST_FIELD_SUFFIXES);
        // Example: prefix "f" and property "name" give "fName"; prefix "m" and suffix "_" give
        // "mName_"; suffix "Field" alone gives "nameField" with the first letter kept lower case.
        if ((prefix != null && prefix.length() > 0) ||
                (suffix != null && suffix.length() > 0)) {
            StringBuffer buf = new StringBuffer();
            char[] c = propertyName.toCharArray();
            if (prefix != null && prefix.length() > 0) {
                buf.append(prefix);
                // The first letter is capitalised only when a prefix is added, so this step needs
                // a non-empty propertyName.
                c[0] = Character.toUpperCase(c[0]);
            }
            buf.append(c);
            if (suffix != null) {
                buf.append(suffix);
            }
            return buf.toString();
        }
        // With neither a prefix nor a suffix configured, the property name is used as the field
        // name.
        return propertyName;
    }

/**
 * Modify a bean
 */
    public void modifyBean(BeanInfo beanInfo,
                           boolean merge) throws Exception {

        // The Eclipse project is resolved from the WebProject's folder, and the class is then
        // looked up by its fully qualified name.
        IJavaProject javaPrj = Util.getJavaProjectFromProjectFolder(
            getProject().getProjectFolder());

        String className = beanInfo.getFullyQualifiedTypeName();

        IType eclipseType = javaPrj.findType(className);

        if (eclipseType == null) {
            throw new Exception("There is no matching type for the class " +
                className);
        }

        ICompilationUnit cu = eclipseType.getCompilationUnit();
        if (cu == null) {
            throw new Exception("There is no source code for the class " +
                className);
        }

        boolean addComments = false;

        // Recorded before any change: applyEdit saves the unit only when it was not a working
        // copy, and commitCompilationUnit runs only when it was.
        boolean isWorkingCopy = cu.isWorkingCopy();
        // A single rewrite collects the imports for every generated member; each addImport call
        // returns the type name to write in the source, and the import edit is applied once after
        // all members exist.
        ImportRewrite imports = getImportsStructure(cu);
        Collection constantNames = beanInfo.getConstantNames();
        if (constantNames != null) {
            Iterator iter = constantNames.iterator();
            while (iter.hasNext()) {
                String constantName = (String)iter.next();
                Object constantValue = beanInfo.getConstantValue(constantName);
                StringBuffer constantBuffer = new StringBuffer();
                // Every constant is declared as a String holding its value in quotes, with the
                // name upper-cased, e.g. "maxSize" with value 10 becomes MAXSIZE set to "10".
                constantBuffer.append("private final static ");
                String type = "java.lang.String";
                constantBuffer.append(imports.addImport(type));
                constantBuffer.append(" ");
                constantBuffer.append(constantName.toUpperCase());
                constantBuffer.append(" = ");
                constantBuffer.append("\"");
                constantBuffer.append(constantValue);
                constantBuffer.append("\"");
                constantBuffer.append(";\n");
                // A null sibling appends the field at the end of the type, and force false makes
                // JDT reject a field whose name already exists.
                eclipseType.createField(constantBuffer.toString(),
                                        null, false,
                                        null);
            }
        }
        Collection propertyNames = beanInfo.getPropertyNames();
        if (propertyNames != null) {
            Iterator iter = propertyNames.iterator();

            while (iter.hasNext()) {
                String propertyName = (String)iter.next();

                String propertyType =
                    TypeUtil.qualify(beanInfo.getPropertyType(propertyName));

                // Each dimension adds a "[]" after the field name, e.g. type String with dimension
                // 2 and no prefix gives "private String name[][];".
                int propertyDimension =
                    beanInfo.getPropertyDimension(propertyName);

                String suggestedFieldName = getSuggestedFieldName(javaPrj,
                    propertyName,
                    propertyType,
                    propertyDimension);

                StringBuffer buf = new StringBuffer();
                buf.append("private ");
                buf.append(imports.addImport(propertyType));
                buf.append(" ");
                buf.append(suggestedFieldName);
                for (int i=0; i<propertyDimension; i++) {
                    buf.append("[]");
                }
                buf.append(";");

                // The created IField is read back so the accessor names and types come from the
                // element JDT parsed, not from the built string.
                IField field = eclipseType.createField(buf.toString(), null, false, null);

                String fieldName = field.getElementName();
                // The type signature reflects the brackets after the name, so typeName is the
                // source form such as String[][], while elementType drops the array part.
                String returnSig = field.getTypeSignature();
                String elementType =
                    Signature.toString(Signature.getElementType(returnSig));
                String typeName = Signature.toString(returnSig);
                IType parentType = field.getDeclaringType();

                // getter
                String getterName =
                    NamingConventions.suggestGetterName(field.getJavaProject(),
                    field.getElementName(),
                    field.getFlags(),
                    field.getTypeSignature().equals("Z"), // boolean fields get an "is" getter
                    null);

                // Setter name uses the same naming options and the same boolean test as the
                // getter.
                String setterName = NamingConventions.suggestSetterName(field.getJavaProject(),
                    field.getElementName(),
                    field.getFlags(),
                    field.getTypeSignature().equals("Z"),
                    null);


                // Argument names are suggested from the element type's qualifier and simple name
                // plus the array count; the first suggestion becomes the setter's parameter name.
                String[] argNames = NamingConventions.suggestArgumentNames(
                    javaPrj,
                    Signature.getQualifier(elementType),
                    Signature.getSimpleName(elementType),
                    Signature.getArrayCount(typeName), EMPTY);

                String argName = argNames[0];


                // The getter text has the form "public String getName() {\nreturn name;\n}" and is
                // appended to the end of the type.
                StringBuffer getter = new StringBuffer();
                if (addComments) {
                    String comment = CodeGeneration.getMethodComment(field.getCompilationUnit(),
                                                                     parentType.getTypeQualifiedName('.'),
                                                                     getterName,
                                                                     EMPTY,
                                                                     EMPTY,
                                                                     field.getTypeSignature(),
                                                                     null,
                                                                     String.valueOf('\n'));
                    if (comment != null) {
                        getter.append(comment);
                        getter.append('\n');
                    }
                }


                getter.append("public ");
                getter.append(typeName);
                getter.append(" ");
                getter.append(getterName);
                getter.append("() {\n");
                getter.append("return ");
                getter.append(fieldName);
                getter.append(";\n}");
                eclipseType.createMethod(getter.toString(), null, false, null);
                // End getter

                // begin setter
                StringBuffer setter = new StringBuffer();
                if (addComments) {
                    String comment =
                        CodeGeneration.getMethodComment(
                            field.getCompilationUnit(),
                            parentType.getTypeQualifiedName('.'),
                            setterName,
                            argNames,
                            EMPTY,
                            Signature.SIG_VOID,
                            null,
                            String.valueOf('\n'));

                    if (comment != null) {
                        setter.append(comment);
                        setter.append('\n');
                    }
                }

                setter.append("public void ");
                setter.append(setterName);
                setter.append("(");
                setter.append(typeName);
                setter.append(" ");
                setter.append(argName);
                setter.append(") {\n");
                // When the parameter name equals the field name, "this." keeps the assignment from
                // targeting the parameter itself: field "name" gives "this.name= name;", while
                // field "fName" gives "fName= name;".
                if (argName.equals(fieldName)) {
                    setter.append("this.");
                }
                setter.append(fieldName);
                setter.append("= ");

                setter.append(argName);
                setter.append(";\n}\n");
                eclipseType.createMethod(setter.toString(),
                                         null, false,
                                         null);
                // End Setter
            }
        }

        // Extra methods go through internalCreateMethod with formatting off; a null body from
        // beanInfo yields a default return statement.
        Collection methodDescriptions = beanInfo.getMethodDescriptions();
        if (methodDescriptions != null) {
            Iterator iter = methodDescriptions.iterator();

            while (iter.hasNext()) {
                MethodInfo methodDescription = (MethodInfo)iter.next();

                String methodBody = beanInfo.getMethodBody(methodDescription);

                internalCreateMethod(eclipseType,
                                     imports,
                                     methodDescription,
                                     methodBody,
                                     false);
            }
        }

        // The import edit is built only after every member has been created, so imports requested
        // by any of them end up in this one edit.
        TextEdit edit = imports.rewriteImports(null);
        JavaModelUtil.applyEdit(cu, edit, !isWorkingCopy, null);

        // The source range is read after the import edit so its offsets match the current buffer
        // contents.
        ISourceRange range = eclipseType.getSourceRange();
        IBuffer buf = cu.getBuffer();
        String originalContent = buf.getText(range.getOffset(),
            range.getLength());

        String formattedContent =
            formatClass(originalContent, javaPrj);

        // Reference comparison: a formatter returning the same String instance skips the replace
        // and save, while an equal but distinct string still rewrites and saves the buffer.
        if (formattedContent != originalContent) {
            buf.replace(
                range.getOffset(),
                range.getLength(),
                formattedContent);

            buf.save(null, false);
        }



        if (isWorkingCopy) {
            commitCompilationUnit(cu);
        }
    }
    protected void internalCreateMethod(IType eclipseType,
                                        ImportRewrite imports,
                                        MethodInfo methodInfo,
                                        String methodBody,
                                        boolean formatMethod)
            throws Exception {
        IJavaProject javaPrj =
            Util.getJavaProjectFromProjectFolder(
                getProject().getProjectFolder());


        StringBuffer contents = new StringBuffer();
        contents.append("public ");
        String returnType = methodInfo.getReturnedType();
        // void.class.getName() is "void", so only that exact string selects the void form.
        boolean isVoid = returnType.equals(void.class.getName());
        if (isVoid) {
            contents.append("void");
        } else {
            contents.append(imports.addImport(returnType));
        }
        contents.append(" " + methodInfo.getMethodName() + '(');
        // parameters
        String[] paramTypes = methodInfo.getParmTypes();
        String[] paramNames = methodInfo.getParamNames();

        // Parameters are separated by a bare comma, e.g. types java.util.List and String with
        // names a and b give "(List a,String b)" once List is imported.
        for (int i=0; i< paramTypes.length; i++) {
            if (i != 0) {
                contents.append(',');
            }
            contents.append(imports.addImport(paramTypes[i]));
            contents.append(' ');
            contents.append(paramNames[i]);
        }
        contents.append(") {");
        // With no body, a non-void method returns a default such as "return 0;" for int, and a
        // void method gets an empty body; a given body is inserted verbatim on a new line.
        if (methodBody == null) {
            if (!isVoid) {
                contents.append("return " + defaultReturnValue(returnType) + ";");
            }
        } else {
            contents.append('\n');
            contents.append(methodBody);
        }

        contents.append("\n//TODO Auto-generated method stub\n");
        contents.append("}\n\n");

        String methodContents = formatMethod
                ? formatMethod(contents.toString(), javaPrj) :
                  contents.toString();
        eclipseType.createMethod(methodContents, null, false, null);
    }
    /**
     * Maps boolean to "false", the numeric primitives and char to "0", and every other type name,
     * including wrappers and arrays, to "null".
     */
    private static String defaultReturnValue(String type) {
        if (type.equals("boolean")) {
            return "false";
        }
        if (type.equals("int") || type.equals("long") || type.equals("short")
                || type.equals("byte") || type.equals("char")
                || type.equals("float") || type.equals("double")) {
            return "0";
        }
        return "null";
    }
    /**
     * Each call returns a new creator bound to this modifier's project, with its method body
     * initially null.
     */
    public MethodCreator getMethodCreator() {
        return new EclipseMethodCreator();
    }

    /**
     * Inner class, so createMethod uses the enclosing modifier's project, internalCreateMethod and
     * commit hook; setMethodBody must run before createMethod, or a stub is generated.
     */
    public class EclipseMethodCreator implements MethodCreator {
        private String mMethodBody;
        public String getMethodBody() {
            return mMethodBody;
        }
        public void setMethodBody(String methodBody) {
            mMethodBody = methodBody;
        }

        /**
         * Uses the same type lookup as modifyBean but creates one method with formatting on, and
         * skips the class-wide format and save step.
         */
        public void createMethod(String className,
                                 MethodInfo methodInfo) throws Exception {
            IJavaProject javaPrj =
                Util.getJavaProjectFromProjectFolder(
                    getProject().getProjectFolder());
            IType eclipseType = javaPrj.findType(className);
            if (eclipseType == null) {
                throw new Exception("There is no matching type for the class " +
                    className);
            }
            ICompilationUnit cu = eclipseType.getCompilationUnit();
            if (cu == null) {
                throw new Exception("There is no source code for the class " +
                    className);
            }
            boolean isWorkingCopy = cu.isWorkingCopy();
            ImportRewrite imports = getImportsStructure(cu);
            internalCreateMethod(eclipseType,
                                 imports,
                                 methodInfo,
                                 mMethodBody,
                                 true);
            // Saves through applyEdit unless the unit was already a working copy, in which case
            // the commit hook runs instead.
            TextEdit edit = imports.rewriteImports(null);
            JavaModelUtil.applyEdit(cu, edit, !isWorkingCopy, null);
            if (isWorkingCopy) {
                commitCompilationUnit(cu);
            }
        }
    }

    /**
     * Creates an import rewrite that restores the unit's existing imports, so addImport can reuse
     * them; if creation throws CoreException, the error is logged and null is returned.
     */
    private static ImportRewrite getImportsStructure(ICompilationUnit cu) {
        PreferenceConstants.getPreferenceStore();
        try {
            return ImportRewrite.create(cu, true);
        } catch (CoreException e) {
            LogMgr.getUnhandledExceptionLogger().error("EclipseTypeUtil.getImportsStructure" + e);
            return null;
        }
    }

}
