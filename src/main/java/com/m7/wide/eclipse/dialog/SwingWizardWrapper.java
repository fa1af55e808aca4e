/*
 * Runs a Swing wizard inside Eclipse's wizard framework as a new-resource wizard. Each Swing page
 * is added as a SwingWizardPageWrapper. The inner WizardDialogProxy acts as the Swing wizard's
 * dialog: it turns the Swing side's button and title refresh requests and progress runs into calls
 * on the Eclipse container. The page wrappers report which page Eclipse shows through
 * currentPageChanged. Finishing, cancelling, canFinish, the need for progress and disposal are
 * delegated to the Swing wizard.
 */
package com.m7.wide.eclipse.dialog;

import com.m7.swing.wizard.WizardDialog;
import com.m7.swing.wizard.WizardPage;
import com.m7.wide.LogMgr;
import com.m7.wide.RunnableWithProgress;
import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.EclipseProgress;
import com.m7.wide.mldoc.internal.MutableBoolean;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class SwingWizardWrapper extends Wizard implements INewWizard {
	private com.m7.swing.wizard.Wizard mSwingWizard;
	private WizardDialogProxy mWizardDialogProxy;
	
	private class WizardDialogProxy extends WizardDialog {
		public WizardDialogProxy() {
			// Reads mSwingWizard from the outer instance, so it must already be assigned when the
			// proxy is built.
			super(SwingWizardWrapper.this.mSwingWizard, /* Eclipse always uses the Next and Back buttons */ true);
		}
		
		@Override
		public void updateButtons() {
			IWizardContainer container = SwingWizardWrapper.this.getContainer();
			// The container is null until the wizard is placed in a dialog, so early refresh
			// requests are dropped.
			if (container != null)
				container.updateButtons();
		}

		@Override
		public void updateTitleArea() {
			IWizardContainer container = SwingWizardWrapper.this.getContainer();
			if (container != null) {
				container.updateTitleBar();
				container.updateMessage();
			}
		}
		
		@Override
		public void progress(final RunnableWithProgress runnable, boolean indeterminate) {

			IRunnableWithProgress rwp = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					try {
						runnable.run(new EclipseProgress(monitor));
					}
					finally {
						// The monitor is marked done even if the Swing runnable throws.
						monitor.done();
					}
				}
			};
			IWizardContainer container = SwingWizardWrapper.this.getContainer();
			try {
	            // Runs without cancel support. Any failure, including one thrown from the
	            // runnable, is logged rather than passed back to the Swing wizard.
	            container.run(indeterminate, /* cancelable */ false, rwp);
			}
			catch (Exception ex) {
	            LogMgr.getUnhandledExceptionLogger().error("WizardDialogProxy.progress", ex);
			}
		}
	}
	
	public SwingWizardWrapper(com.m7.swing.wizard.Wizard swingWizard) {
		mSwingWizard = swingWizard;
		// Built after mSwingWizard is set, because the proxy constructor uses it.
		mWizardDialogProxy = new WizardDialogProxy();
		
		URL imageUrl = mSwingWizard.getDefaultPageImageUrl();
		if (imageUrl != null)
			setDefaultPageImageDescriptor(ImageDescriptor.createFromURL(imageUrl));
		setWindowTitle(swingWizard.getWindowTitle());
	}

	public com.m7.swing.wizard.Wizard getSwingWizard() {
		return mSwingWizard;
	}

	protected void currentPageChanged(WizardPage swingPage) {
		// Keeps the Swing side's current page in step with the page Eclipse just made visible.
		mWizardDialogProxy.showPage(swingPage);
	}
	
	@Override
	public boolean needsPreviousAndNextButtons() {
		return true;
	}

	@Override
	public boolean needsProgressMonitor() {
		return mSwingWizard.needsProgress();
	}

	@Override
	public void addPages() {
		WizardPage swingPages[] = mSwingWizard.getPages();
		for (int i = 0; i < swingPages.length; i++)
			addPage(new SwingWizardPageWrapper(swingPages[i]));
	}
	
	@Override
	public boolean canFinish() {
		return mSwingWizard.canFinish();
	}

	@Override
	public boolean performFinish() {
		// The page last reported through currentPageChanged is told it is being left before the
		// Swing wizard finishes.
		mWizardDialogProxy.getCurrentPage().exited();
	
		// A mutable holder carries the result out of the anonymous Runnable, which cannot assign a
		// local variable.
		final MutableBoolean success = new MutableBoolean();
		WideEnv.getEnv().runBusy(new Runnable() {
			public void run() {
				success.value = mSwingWizard.performFinish();
			}
		});
		return success.value;
	}
	
	@Override
	public boolean performCancel() {
		return mSwingWizard.performCancel();
	}

	/**
	 * The workbench and selection are not used.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}
	
	@Override
	public void dispose() {
		// The Swing wizard is disposed before Eclipse's own wizard cleanup.
		mSwingWizard.dispose();
		super.dispose();
	}
}
