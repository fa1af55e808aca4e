/*
 * Presents one Swing wizard page as an Eclipse WizardPage. The Swing page is embedded as the
 * page's SWT control, and its title, description, message and completeness are forwarded.
 * Navigation follows the Swing page's own getNextPage. Each Swing page records its wrapper as its
 * user object, so a page keeps a single wrapper. When shown inside a SwingWizardWrapper, the
 * wrapper tells that wizard which Swing page is now current.
 */
package com.m7.wide.eclipse.dialog;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

public class SwingWizardPageWrapper extends WizardPage {
	private com.m7.swing.wizard.WizardPage mSwingWizardPage;

	public SwingWizardPageWrapper(com.m7.swing.wizard.WizardPage swingWizardPage) {
		super(swingWizardPage.getName());
		mSwingWizardPage = swingWizardPage;
		// Registers this wrapper on the Swing page, so getNextPage can find and reuse it instead
		// of making a new one.
		mSwingWizardPage.setUserObject(this);
	}
	
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		setControl(new SwingPanelComposite(mSwingWizardPage, parent));
	}

	public IWizardPage getNextPage() {
		com.m7.swing.wizard.WizardPage nextSwingPage = mSwingWizardPage.getNextPage();
		if (nextSwingPage == null)
			return super.getNextPage();
		SwingWizardPageWrapper wrapper = 
			(SwingWizardPageWrapper)nextSwingPage.getUserObject();
		// A successor that has no wrapper yet gets one here, and the constructor registers it for
		// reuse. It is linked to this wizard because addPage was never called for it.
		if (wrapper == null) {
			wrapper = new SwingWizardPageWrapper(nextSwingPage);
			wrapper.setWizard(getWizard());
		}
		return wrapper;
	}
	
	public void setVisible(boolean visible) {
		// Only showing, not hiding, updates the Swing wizard's current page.
		if (visible && getWizard() instanceof SwingWizardWrapper) {
			SwingWizardWrapper eclipseWizard = (SwingWizardWrapper)getWizard();
			eclipseWizard.currentPageChanged(mSwingWizardPage);
		}
		super.setVisible(visible);
	}
	
	@Override
	public String getDescription() {
		return mSwingWizardPage.getDescription();
	}
	
	@Override
	public String getMessage() {
		return mSwingWizardPage.getMessage();
	}
	
	// Maps the Swing page's message type (2 warning, 3 error, 1 information, 0 normal)
	@Override
	public int getMessageType() {
		int swingPageType = mSwingWizardPage.getMessageType();
		if (swingPageType == 2)
			return IMessageProvider.WARNING;
		else if (swingPageType == 3)
			return IMessageProvider.ERROR;
		else if (swingPageType == 1)
			return IMessageProvider.INFORMATION;
		else {
			// An unknown code falls through to NONE when assertions are off.
			assert swingPageType == 0;
			return IMessageProvider.NONE;
		}
	}
	
	@Override
	public String getTitle() {
		return mSwingWizardPage.getTitle();
	}

	@Override
	public boolean isPageComplete() {
		return mSwingWizardPage.isPageComplete();
	}
}
