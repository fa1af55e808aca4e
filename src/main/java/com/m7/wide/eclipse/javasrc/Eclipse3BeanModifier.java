/*
 * Fills in EclipseBeanModifier's hooks with JDT services: it commits working copies, formats whole
 * classes and member declarations with the project's formatter settings, and takes a private field
 * name from JDT's stub utility.
 */
package com.m7.wide.eclipse.javasrc;

import com.m7.wide.project.WebProject;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.internal.core.manipulation.StubUtility;
import org.eclipse.jdt.internal.corext.util.CodeFormatterUtil;

public class Eclipse3BeanModifier extends EclipseBeanModifier {
  public Eclipse3BeanModifier(WebProject webProject) {
    super(webProject);
  }

  protected void commitCompilationUnit(ICompilationUnit cu) throws JavaModelException {
    // The commit is not forced, and no progress monitor is passed.
    cu.commit(false, null);
  }

  protected String formatClass(String content, IJavaProject javaPrj) {
    return CodeFormatterUtil.format(CodeFormatter.K_COMPILATION_UNIT,
          content, 0, null, javaPrj);
  }

  protected String formatMethod(String methodBody, IJavaProject javaPrj) {
    // Indentation level 1 places the members one level in, as inside a class body, while
    // formatClass uses level 0.
    return CodeFormatterUtil.format(CodeFormatter.K_CLASS_BODY_DECLARATIONS,
            methodBody, 1, null, javaPrj);
  }

  protected String getSuggestedFieldName(IJavaProject javaProject,
      String propertyName, String propertyType, int propertyDimensions) {
    String[] fieldNameSuggestions = StubUtility.getFieldNameSuggestions(javaProject,
        propertyName, propertyDimensions, Flags.AccPrivate, null);
    // Falls back to the property name itself when JDT offers no suggestion.
    if (fieldNameSuggestions == null || fieldNameSuggestions.length == 0) {
      return propertyName;
    }

    return fieldNameSuggestions[0];
  }
}
