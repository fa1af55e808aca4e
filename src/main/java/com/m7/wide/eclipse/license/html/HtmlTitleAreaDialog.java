/*
 * Title-area dialog whose body is an HtmlStyledText showing HTML that is given at construction or
 * later through setHtmlText, with a single Cancel-id button. The dialog registers itself as the
 * widget's hyperlink listener, so a clicked link reaches linkClicked. linkClicked opens http and
 * https links in an external browser. Subclasses can add controls below the text through
 * createCustomArea and override linkClicked.
 */
package com.m7.wide.eclipse.license.html;

import com.m7.swing.resources.ResourceKeys;
import com.m7.util.BrowserLauncher;
import com.m7.wide.eclipse.NitroxResourceUtil;

import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class HtmlTitleAreaDialog extends TitleAreaDialog
		implements IHyperlinkListener {
	private Image mTitleImage;
	private String mTitle;
	private String mMessage;
	private String mHtmlText;
	/**
	 * Created in createDialogArea; null until the dialog's contents exist, so setHtmlText works
	 * only after that.
	 */
	protected HtmlStyledText mHtmlMessage;
	
	public HtmlTitleAreaDialog(Shell parentShell, String title, String message,
			Image titleImage) {
        this(parentShell, title, message, titleImage, null);
	}

    public HtmlTitleAreaDialog(Shell parentShell, String title, String message,
            Image titleImage, String htmlText) {
        super(parentShell);
        //Embedding ampersands in text that is used as the label for a widget
        //will cause it to be rendered with a single ampersand and assign the
        //following character as a keyboard mnemonic. To have more than one
        //ampersand show up in a widget's label, put two ampersands in the
        //label.
        mTitle = title.replaceAll("&", "&&");
        mMessage = message;
        mTitleImage = titleImage;
        mHtmlText = htmlText;
    }
    
    public void setHtmlText(String message) {
    	mHtmlMessage.setHtmlText(message);
    }

	protected void createCustomArea(Composite parent) {}

	protected Control createDialogArea(Composite parent) {
		parent = (Composite) super.createDialogArea(parent);
		// The shell caption comes from a resource key, while the constructor title goes into the
		// title area.
		String title = NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O8");
		getShell().setText(title);
		setTitle(mTitle);
		setMessage(mMessage);
        setTitleImage(mTitleImage);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns, but the bordered text panel spans both, so content from createCustomArea
		// goes in the following rows.
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(parent.getFont());
		
		Composite browser = new Composite(composite, SWT.BORDER);
		GridLayout fillLayout = new GridLayout();
		fillLayout.marginHeight = 5;
		fillLayout.marginWidth = 5;
		browser.setLayout(fillLayout);
		mHtmlMessage = new HtmlStyledText(browser, SWT.MULTI|SWT.READ_ONLY|SWT.WRAP);
        if(mHtmlText != null) {
            mHtmlMessage.setHtmlText(mHtmlText);
        }
		mHtmlMessage.getCaret().setVisible(false);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// A width hint of 450 pixels sets the preferred width at which the text wraps.
		gd.widthHint = 450;
		gd.horizontalSpan = 1;
		mHtmlMessage.setLayoutData(gd);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		browser.setLayoutData(gd);
		// The panel matches the text background so its 5-pixel margin looks like part of the text.
		browser.setBackground(mHtmlMessage.getBackground());
		mHtmlMessage.addHyperlinkListener(this);
		createCustomArea(composite);
		return composite;
	}
	
	/**
	 * The dialog disposes the title image passed to it on close, so that image is no longer usable
	 * afterward.
	 */
	public boolean close() {
		if(mTitleImage != null) {
			mTitleImage.dispose();
		}
		return super.close();
	}
	
	protected Control createContents(Composite parent) {
		Control content = super.createContents(parent);
		return content;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses the Cancel id and is the default, so pressing it returns
		// Window.CANCEL.
		createButton(parent, IDialogConstants.CANCEL_ID,
                NitroxResourceUtil.getInstance().getMessage(ResourceKeys.baseName2(), "O81"), true);
	}

	public void linkActivated(HyperlinkEvent e) {
		linkClicked((String) e.getHref());
	}
	
	protected void linkClicked(String href) {
	    // Other schemes are ignored, and a launch failure is swallowed with no message.
	    if(href.startsWith("http:") || href.startsWith("https:")) {
	    	try {
                BrowserLauncher.displayURL(href);
	        } catch(IOException ioe) {
	        }
	    }
	}
}
