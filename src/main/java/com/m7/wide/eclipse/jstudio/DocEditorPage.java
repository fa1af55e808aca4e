package com.m7.wide.eclipse.jstudio;

import com.m7.util.OSUtil;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.eclipse.SwtAwtContainer;
import com.m7.wide.eclipse.SwtUtils;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.IContributedContentsView;
import org.eclipse.ui.part.Page;

/**
 * A page that hosts Swing content inside an SWT composite. With a null part it is the default page
 * and shows getNotAvailMessage() instead of editor content.
 */
public abstract class DocEditorPage extends Page {
	
	//
	// Fields
	//
	private DynamicMultiPageEditor mPart;
	private java.awt.Panel mSwingContainer;
	private Composite mSWTContainer;
	
	//
	//
	//
	public DocEditorPage(DynamicMultiPageEditor part) {
		mPart = part;
	}
	
	//
	//
	//
	public DynamicMultiPageEditor getPart() {
		return mPart;
	}
	
	//
	//
	//
	protected abstract JComponent createContent();

	//
	//
	//
	protected abstract String getNotAvailMessage();
	
	//
	//
	//
	protected boolean wantsFocus() {
		return true;
	}
	
	//
	// Page
	//
	/**
	 * {@inheritDoc}
	 */
	public void createControl(Composite parent) {
		boolean isDefaultPage = mPart == null;
		int style = isDefaultPage ? 0 : SWT.NO_BACKGROUND;
		if (!wantsFocus()) {
			// The style flags are distinct bits, so adding them is the same as OR-ing them.
			style += SWT.NO_FOCUS;
		}
		mSWTContainer = new Composite(parent, style);
		mSWTContainer.setLayout(new FillLayout());
		Plugin.addComposite(mSWTContainer);
		
		if (isDefaultPage) {
			
			// We have no Pane; just create the default view
			delayedCreate();
		} else {
			
			// There is a pane; wait for it to show up
			DocEditor docEditor = mPart.getEditor();
			// The Swing content is built only once the DocEditor can attach views. Until then,
			// delayedCreate runs from the delayed-attach callback.
			if (docEditor.readyToAttachViews()) {
				delayedCreate();
			} else {
				SwtUtils.delayedAttach(docEditor, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						delayedCreate();
					}
				});
			}
		}
	}
	
	//
	// Delayed create
	//
	private void delayedCreate() {
		// Until this runs, mSwingContainer is null, and setFocus and dispose check for that.
		mSwingContainer = SwtAwtContainer.createPanel(mSWTContainer, "docEditorPage");
		mSwingContainer.setLayout(new BorderLayout());
		if (!wantsFocus()) {
			mSwingContainer.setFocusable(false);
		}
		
		// Add swing content
		JComponent contentComponent;
		if (mPart != null) {
			
			// There is a pane; let the subclass build the content
			contentComponent = createContent();
		} else {
			
			// No pane; just show the not-available message
			contentComponent = new JPanel(new BorderLayout());
			contentComponent.add(new JLabel(getNotAvailMessage()), BorderLayout.NORTH);
		}
		
		if (OSUtil.isLinux()) {
			contentComponent.setOpaque(true);
		}
		SwtUtils.preparContainerEclipse(contentComponent, mSWTContainer);
		mSwingContainer.add(contentComponent, BorderLayout.CENTER);
		SwtUtils.setSwingPanelSize(mSwingContainer, mSWTContainer);
	
		// Lays the panel out again after the content is added and the panel is sized.
		mSwingContainer.invalidate();
		mSwingContainer.validate();
	}
	
	/*
	 * (non-Javadoc)
	 * Method declared on IPage (and Page).
	 */
	public Control getControl() {
		return mSWTContainer;
	}

	/*
	 * (non-Javadoc)
	 * Method declared on IPage (and Page).
	 */
	public void setFocus() {
		if (mSwingContainer != null) {
			mSwingContainer.requestFocusInWindow();
		}
	}

	/**
	 * Returns the editor part when asked for an IContributedContentsView.
	 */
	public Object getAdapter(Class adapter) {
		// Only IContributedContentsView is answered; the default page returns a null part.
		if (adapter.equals(IContributedContentsView.class)) {
			return mPart;
		}
		return null;
	}
	
	//
	// Dispose
	//
	public void dispose() {
		Plugin.removeComposite(mSWTContainer);
		if (mSwingContainer != null) {
			mSwingContainer.removeAll();
		}
		mPart = null;
		super.dispose();
	}
}
