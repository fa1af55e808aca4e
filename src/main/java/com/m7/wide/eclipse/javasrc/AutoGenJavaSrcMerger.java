/*
 * Merges generated Java source into an existing compilation unit without changing what is already
 * there. merge opens the target unit, parses the generated source as a working copy with bindings
 * resolved, and then walks it, copying into the target type any import, method or field the target
 * lacks. The visitor and the helpers share the target AST and the mIsModified flag, and the unit
 * is saved only when that flag is set. setRemoveSameNameMethods must be called before merge for it
 * to take effect.
 */
package com.m7.wide.eclipse.javasrc;

import com.m7.util.MutableObjectRef;
import com.m7.util.ObjectUtil;
import com.m7.wide.eclipse.util.EclipseTypeUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class AutoGenJavaSrcMerger {
  public AutoGenJavaSrcMerger(IJavaProject project, String compilationUnitFullClassName,
      char[] autoGenJavaSrc) {
    mProject = project;
    mClassName = compilationUnitFullClassName;
    mAutoGenSrc = autoGenJavaSrc;
  }

  public void setRemoveSameNameMethods(boolean value) {
    mRemoveSameNameMethods = value;
  }

  public void merge() throws Exception {
    CompilationUnitModifier cum = new CompilationUnitModifier(mProject, mClassName);
    mCompilationUnitNode = cum.getCompilationUnitNode();
    // The class name selects which type in the unit receives the copied members.
    mTypeDeclaration = EclipseTypeUtil.findTypeDeclaration(mCompilationUnitNode, mClassName);

    ICompilationUnit cu = EclipseTypeUtil.newCompilationUnitWorkingCopy(mProject,
        mClassName, mAutoGenSrc);

    // Bindings are resolved so that parameter and field types in the generated code can be
    // compared by qualified name instead of source text.
    ASTParser parser = ASTParser.newParser(AST.JLS3);
    parser.setSource(cu);
    parser.setResolveBindings(true);
    mAutoGenCompilationUnitNode = (CompilationUnit)parser.createAST(null);
    addNew();

    // When every import, method and field is already present, the file is not saved.
    if (mIsModified) {
      cum.save();
    }
  }

  private void addNew() {
    final Set removedNames = new HashSet();
    mAutoGenCompilationUnitNode.accept(new ASTVisitor() {
      public boolean visit(ImportDeclaration node) {
        // On-demand and static imports are copied as subtrees after an exact-match check in
        // hasImport. Single-type imports go through EclipseTypeUtil.addImport, and its boolean
        // result marks a change.
        if (node.isOnDemand() || node.isStatic()) {
          if (!hasImport(node)) {
            mCompilationUnitNode.imports().add(
                ASTNode.copySubtree(mCompilationUnitNode.getAST(), node));
            mIsModified = true;
          }
        } else if (EclipseTypeUtil.addImport(
            node.getName().getFullyQualifiedName(),
            mCompilationUnitNode)) {
          mIsModified = true;
        }

        return false;
      }

      // With same-name removal on, every existing method of that name is deleted when the name is
      // first met. The lookup then returns null and the generated copy is always added.
      public boolean visit(final MethodDeclaration methodDecl) {
        // removedNames.add is true only for the first method of a given name, so later overloads
        // in the generated source do not delete the copies just added for earlier overloads.
        boolean removeSameName = mRemoveSameNameMethods &&
          removedNames.add(methodDecl.getName().getIdentifier());
        MethodDeclaration md =
          findMethodDeclaration(methodDecl, mCompilationUnitNode,
                removeSameName);
        if (md == null) {
          // copySubtree builds the node in the target AST, because a node owned by the generated
          // AST cannot be added there directly.
          md = (MethodDeclaration)ASTNode.copySubtree(
              mTypeDeclaration.getAST(), methodDecl);
          mTypeDeclaration.bodyDeclarations().add(md);
          mIsModified = true;
        }

        // Returning false keeps the walk out of the method body, so declarations inside it, such
        // as methods of anonymous classes, are not merged.
        return false;
      }

      public boolean visit(final FieldDeclaration fieldDecl) {
        VariableDeclarationFragment vdf =
          findVariableDeclarationFragment(fieldDecl, mCompilationUnitNode);
        if (vdf == null) {
          FieldDeclaration fd = (FieldDeclaration)ASTNode.copySubtree(
              mTypeDeclaration.getAST(), fieldDecl);
          mTypeDeclaration.bodyDeclarations().add(fd);
          mIsModified = true;
        }

        return false;
      }
    });
  }

  /**
   * Walks the whole target unit, nested types included, for methods with the same simple name.
   * With removeSameName set, each such method is deleted and null is returned; otherwise the last
   * one whose parameters match is returned, or null if none match.
   */
  private static MethodDeclaration findMethodDeclaration(final MethodDeclaration methodDecl,
      ASTNode node, final boolean removeSameName) {
    final MutableObjectRef result = new MutableObjectRef();
    node.accept(new ASTVisitor() {
      public boolean visit(MethodDeclaration md) {
        if (md.getName().getIdentifier().equals(
            methodDecl.getName().getIdentifier())) {
          if (removeSameName) {
            md.delete();
          } else if (matchMethodParams(md.parameters(), methodDecl.parameters())) {
            result.setObject(md);
          }
        }
        return false;
      }
    });

    return (MethodDeclaration)result.getObject();
  }

  private static boolean matchMethodParams(List params1, List params2) {
    // Lists match when their lengths are equal and every position matches. A type is named by its
    // binding's qualified name, or by its source text when it is unresolved. Two types match if
    // those names are equal or if ObjectUtil.getClassName gives equal results for them.
    if (params1.size() != params2.size()) {
      return false;
    }

    for (int i = 0; i < params1.size(); i++) {
      SingleVariableDeclaration svd1 = (SingleVariableDeclaration)params1.get(i);
      SingleVariableDeclaration svd2 = (SingleVariableDeclaration)params2.get(i);

      ITypeBinding tb1 = svd1.getType().resolveBinding();
      ITypeBinding tb2 = svd2.getType().resolveBinding();
      String type1 = tb1 != null ? tb1.getQualifiedName() : svd1.getType().toString();
      String type2 = tb2 != null ? tb2.getQualifiedName() : svd2.getType().toString();

      if (!type1.equals(type2) &&
          !ObjectUtil.getClassName(type1).equals(ObjectUtil.getClassName(type2))) {
        return false;
      }
    }

    return true;
  }



  private static VariableDeclarationFragment findVariableDeclarationFragment(
      final FieldDeclaration fieldDecl, ASTNode node) {
    // Each generated field is expected to declare a single variable, and only its first fragment
    // is looked at.
    assert (fieldDecl.fragments().size() == 1);

    VariableDeclarationFragment vdf0 =
      (VariableDeclarationFragment)fieldDecl.fragments().get(0);
    final String fieldName = vdf0.getName().getIdentifier();
    // The generated type is taken as source text, while the target type uses its binding when it
    // resolves; this is why the ObjectUtil.getClassName comparison below is needed.
    final String fieldType = fieldDecl.getType().toString();
    final MutableObjectRef result = new MutableObjectRef();
    node.accept(new ASTVisitor() {
      public boolean visit(FieldDeclaration fd) {
        // Once a match is found, later field declarations are skipped.
        if (result.getObject() != null) {
          return false;
        }

        for (Iterator iter = fd.fragments().iterator(); iter.hasNext(); ) {
          VariableDeclarationFragment vdf =
            (VariableDeclarationFragment)iter.next();
          if (vdf.getName().getIdentifier().equals(fieldName)) {
            ITypeBinding tb = fd.getType().resolveBinding();
            String fieldType2 = tb != null ? tb.getQualifiedName() : fd.getType().toString();

            // A field with the same name but a non-matching type is not returned, so the generated
            // field is then added beside it.
            if (fieldType.equals(fieldType2) ||
                ObjectUtil.getClassName(fieldType).equals(ObjectUtil.getClassName(fieldType2))) {
              result.setObject(vdf);
              break;
            }
          }
        }

        return false;
      }
    });

    return (VariableDeclarationFragment)result.getObject();
  }

  private boolean hasImport(ImportDeclaration node) {
    for (Iterator iter = mCompilationUnitNode.imports().iterator(); iter.hasNext(); ) {
      ImportDeclaration id = (ImportDeclaration)iter.next();
      // An import counts as present only when the static flag, the on-demand flag and the full
      // name all agree.
      if (id.isOnDemand() == node.isOnDemand() && id.isStatic() == node.isStatic() &&
          id.getName().getFullyQualifiedName().equals(node.getName().getFullyQualifiedName())) {
        return true;
      }
    }
    return false;
  }

  private IJavaProject mProject;
  private String mClassName;
  private char[] mAutoGenSrc;
  private boolean mRemoveSameNameMethods;
  private CompilationUnit mCompilationUnitNode;
  private TypeDeclaration mTypeDeclaration;
  private CompilationUnit mAutoGenCompilationUnitNode;
  /**
   * Set by any added import, method or field; merge saves only when it is true.
   */
  private boolean mIsModified;
}
