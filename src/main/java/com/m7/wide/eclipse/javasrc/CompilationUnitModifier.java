/*
 * Parses a class's source into a JDT DOM tree with bindings resolved and writes changes to that
 * tree back into the source. Callers edit the tree from getCompilationUnitNode and then call save,
 * which turns the recorded changes into a text edit against the current source, applies it and
 * saves the unit.
 */
package com.m7.wide.eclipse.javasrc;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

/**
 * The syntax tree of a class's compilation unit, recording its changes, and the save of those
 * changes into the unit's source.
 */
public class CompilationUnitModifier {
  public CompilationUnitModifier(IJavaProject project, String className) throws JavaModelException {
    IType type = project.findType(className);
    // Binary types have no compilation unit, so only classes with source are accepted.
    if (type == null || type.getCompilationUnit() == null) {
      throw new IllegalArgumentException("No source for " + className);
    }
    mUnit = type.getCompilationUnit();
    ASTParser parser = ASTParser.newParser(AST.JLS3);
    parser.setSource(mUnit);
    parser.setResolveBindings(true);
    mNode = (CompilationUnit)parser.createAST(null);
    // Must come before any change to the tree, because only changes made after this call are
    // recorded.
    mNode.recordModifications();
  }

  public CompilationUnit getCompilationUnitNode() {
    return mNode;
  }

  /**
   * Writes the recorded changes into the unit and saves it.
   */
  public void save() throws Exception {
    Document doc = new Document(mUnit.getSource());
    // The text edit is formatted with the project's options.
    TextEdit edit = mNode.rewrite(doc, mUnit.getJavaProject().getOptions(true));
    edit.apply(doc);
    mUnit.getBuffer().setContents(doc.get());
    mUnit.save(null, false);
  }

  private ICompilationUnit mUnit;
  private CompilationUnit mNode;
}
