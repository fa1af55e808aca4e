/*
 * Wraps a JDT NewClassWizardPage in a wizard that checks the chosen superclass against an expected
 * one before finishing, then creates the type and reveals its file. The caller builds it with the
 * page, then calls init with the workbench and selection and sets the superclass names, all before
 * addPages. addPages reads the selection and the initial superclass from that state. performFinish
 * only validates, and after a successful check getSuperClass returns the user's choice. finishPage
 * does the actual creation and needs the workbench from init to reveal the result.
 */
package com.m7.wide.eclipse.dialog;

import com.m7.wide.eclipse.EclipseMessages;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.eclipse.resources.ResourceKeys;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.JavaPluginImages;
import org.eclipse.jdt.internal.ui.wizards.NewWizardMessages;
import org.eclipse.jdt.ui.wizards.NewClassWizardPage;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewClassWizard extends Wizard {
    private IWorkbench fWorkbench;
    private IStructuredSelection fSelection;
    private NewClassWizardPage fPage;
    
    private String mSuperClassName;
    private String mInitSuperClassName;
    
    private boolean mNewClassMustBeAssignable;

    public NewClassWizard(NewClassWizardPage page) {
        setDefaultPageImageDescriptor(JavaPluginImages.DESC_WIZBAN_NEWCLASS);
        setDialogSettings(Plugin.getDefault().getDialogSettings());
        setWindowTitle(EclipseMessages.getMessage(NewWizardMessages.class,
                "NewClassCreationWizard.title")); //$NON-NLS-1$
        fPage = page;
    }

    /*
     * Creates the type and reveals its resource in the workbench.
     */
    public void finishPage() throws InterruptedException, CoreException {
        // Creates the type without progress reporting. Exceptions from the page propagate to the
        // caller, and nothing is revealed then.
        fPage.createType(new NullProgressMonitor());

        ICompilationUnit cu = fPage.getCreatedType().getCompilationUnit();
        if (cu != null) {
            // A working copy's own resource is not the file to reveal, so the original unit is
            // used instead.
            if (cu.isWorkingCopy()) {
                cu = (ICompilationUnit) cu.getOriginal(cu);
            }
            IResource resource = cu.getResource();
            // Needs fWorkbench, so init must have been called before this.
            selectAndReveal(resource);
        }
    }

    /*
     * @see IWizard#addPages
     */
    public void addPages() {
        super.addPages();
        addPage(fPage);
        // The page is initialised from the selection first, so the superclass set next replaces
        // whatever init filled in; the true flag keeps the field editable.
        fPage.init(getSelection());
        fPage.setSuperClass(getInitSuperClass(), true);
    }

    public boolean performFinish() {
        String superClass = fPage.getSuperClass();
        IJavaProject proj = fPage.getPackageFragmentRoot().getJavaProject();
        try
        {
            // findType gives null when the name doesn't resolve in the page's project; that null
            // is handled below.
            IType selectedSuperclass = proj.findType(superClass);
            IType expectedSuperclass = null;
            // If setSuperClass was never called, or the expected name isn't found in the project,
            // finishing is refused with an error on the page.
            if (mSuperClassName != null)
                expectedSuperclass = proj.findType(mSuperClassName);
            if (expectedSuperclass == null)
            {
                String msg = NitroxResourceUtil.getInstance().getMessage(
                        ResourceKeys.baseName(), "newclass.nosuperclass.error",
                        mSuperClassName);
                fPage.setMessage(msg, IMessageProvider.ERROR);
                return false;
            }
            if (mNewClassMustBeAssignable)
            {
                // When assignability is required, the selected class's supertype hierarchy must
                // contain the expected class. An unresolved selection also fails here.
                if (selectedSuperclass == null
                        || !selectedSuperclass.newSupertypeHierarchy(
                                new NullProgressMonitor()).contains(expectedSuperclass))
                {
                    String msg = NitroxResourceUtil.getInstance().getMessage(
                            ResourceKeys.baseName(),
                            "newclass.superclass.error", mSuperClassName);
                    fPage.setMessage(msg, IMessageProvider.ERROR);
                    return false;
                }
            }
            // Records the user's choice, so later getSuperClass and getInitSuperClass calls return
            // it instead of the expected name.
            mSuperClassName = superClass;
        }
        catch (JavaModelException e)
        {    	
        }    
        return true;
    }

    public void setInitSuperClass(String name)
    {
        mInitSuperClassName = name;
    }
    
    public String getInitSuperClass()
    {
        // An explicit initial name wins; otherwise the page starts with the expected superclass.
        if (mInitSuperClassName != null)
            return mInitSuperClassName;
        return mSuperClassName;
    }
    
    public void setSuperClass(String name, boolean newClassMustBeAssignable)
    {
        mSuperClassName = name;
        mNewClassMustBeAssignable = newClassMustBeAssignable;
    }
    
    public String getSuperClass()
    {
        return mSuperClassName;
    }
    
    public String getFullyQualfiedName()
    {
        String pkg = fPage.getPackageText();
        // For example, package "a.b" and type "C" give "a.b.C". An empty or null package gives
        // just "C".
        if (pkg != null && pkg.length() > 0)
        {
            StringBuffer buf = new StringBuffer();
            buf.append(pkg);
            buf.append(".");
            buf.append(fPage.getTypeName());
            return buf.toString();
        }
        else
            return fPage.getTypeName();
    }
    
    public String[] getInterfaces()
    {
        List superInterfaces = fPage.getSuperInterfaces();
        // A null list becomes an empty array, so callers never get null.
        if (superInterfaces == null)
            return new String[0];
        return (String[])superInterfaces.toArray(
                new String[0]);
    }
    
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        fWorkbench = workbench;
        fSelection = selection;
    }

    public IStructuredSelection getSelection() {
        return fSelection;
    }

    public IWorkbench getWorkbench() {
        return fWorkbench;
    }

    protected void selectAndReveal(IResource newResource) {
        BasicNewResourceWizard.selectAndReveal(newResource, fWorkbench
                .getActiveWorkbenchWindow());
    }
}
