/*
 * Runs a one-page wizard that collects a style class name, a target CSS file from the given URL
 * list and a set of property declarations, then appends a rule built from them to the end of that
 * file. The page enables Finish only when a name is entered and its selector is not already found
 * in the chosen stylesheet. performFinish writes the file through WideEnv and tells a
 * FileChangeTracker to track the change, or stops it when writing fails. getSelectorText turns a
 * bare name into a class selector, and getRule formats one declaration per line using the platform
 * line separator. The URL list must not be empty: with one URL the file is shown as a label,
 * otherwise a combo box whose selection decides the file.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.swing.GridPanel;
import com.m7.swing.wizard.Wizard;
import com.m7.swing.wizard.WizardPage;
import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.FileChangeTracker;
import com.m7.wide.WideEnv;
import com.m7.wide.dialog.MessageDialog;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.css.CssPropertyPanel;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.UrlListRenderer;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.css.CssException;
import com.m7.wide.mldoc.css.StyleSheet;
import com.m7.wide.webapp.WebApp;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class NewStyleClassWizard extends Wizard {
    public NewStyleClassWizard(Document document, List cssUrls) {
        mDocument = document;
        mCssUrls = cssUrls;
        setWindowTitle(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.cssBaseName(), "newstyle.actionName")); //$NON-NLS-1$
        mNewStylePage = new NewStylePage();
        addPage(mNewStylePage);
    }
    
    public String getStyleName() {
        return mNewStylePage.getStyleName();
    }
    
    public URL getCssFileUrl() {
        return mNewStylePage.getCssFileUrl();
    }

    /**
     * A name that already contains a dot is used as typed; otherwise "btn" becomes ".btn", or
     * "*.btn" when addStar is set. The starred form is used only for the duplicate lookup, and the
     * plain form for the written rule.
     */
    private String getSelectorText(boolean addStar) {
        String name = mNewStylePage.getStyleName();
        if (name.indexOf('.') < 0) {
            if (addStar) {
                name = "*." + name;
            }
            else {
                name = '.' + name;
            }
        }
        return name;
    }
    
    /**
     * Each item that StringUtil.strToList returns for the declaration split at ';' becomes an
     * indented line ending in ';'. For name "btn" with items "color: red" and "margin: 0", the
     * result is ".btn {", "  color: red;", "  margin: 0;", "}", each line but the last followed by
     * the line separator.
     */
    private String getRule() {
        String selectorText = getSelectorText(false);
        String decl = mNewStylePage.getStyleDeclaration();

        String LINE_FEED = System.getProperty("line.separator"); //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer();
        buffer.append(selectorText);
        buffer.append(" {"); //$NON-NLS-1$
        buffer.append(LINE_FEED);
        List props = StringUtil.strToList(decl, ';', true);
        // A null list from strToList leaves the rule with an empty body, "{" followed directly by
        // "}".
        if (props != null) {
            int n = props.size();
            for (int i = 0; i < n; i++) {
                String prop = (String) props.get(i);
                buffer.append("  "); //$NON-NLS-1$
                buffer.append(prop);
                buffer.append(';');
                buffer.append(LINE_FEED);
            }    
        }
        buffer.append('}');
        return buffer.toString();
    }
    
    private boolean insertRule() {
        //
        // Load css file as StringBuffer
        //
        URL url = getCssFileUrl();
        File file = UrlUtil.getUrlFile(url);
        try {
            StringBuffer fileContent = new StringBuffer(
                            FileUtil.readTextFile(file));
            // A line separator is added when the file does not end in CR or LF, so the new rule
            // starts on its own line; an empty file gets no separator.
            int len = fileContent.length();
            if (len != 0) {
                char c = fileContent.charAt(len - 1);
                if (c != '\n' && c != '\r') {
                    fileContent.append(System.getProperty("line.separator"));  //$NON-NLS-1$
                }
            }

            //
            // Append new rule
            //
            fileContent.append(getRule());

            //
            // Rewrite the file
            //
            WideEnv.getEnv().setFileContent(file,
                    new ByteArrayInputStream(fileContent.toString().getBytes()));
            // The whole file, old content plus the new rule, is handed back to WideEnv in one
            // call.
            return true;
        }
        catch (IOException ex) {
            // A read or write failure is shown to the user, and false makes performFinish stop the
            // tracker.
            MessageDialog.showError(ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean performFinish() {
        URL url = getCssFileUrl();
        // The tracker is created for the file URL before the rule is written; track() is called
        // only after a successful write, and stop() otherwise.
        FileChangeTracker tracker = new FileChangeTracker(url);
        if (insertRule()) {
            tracker.track();
            return true;
        }
        else {
            tracker.stop();
            return false;
        }
    }
    
    private class NewStylePage extends WizardPage {
        public NewStylePage() {
            super("NewStylePage"); //$NON-NLS-1$
            setTitle(NitroxResourceUtil.getInstance().getMessage(
                    ResourceKeys.cssBaseName(), "newstyle.props")); //$NON-NLS-1$
            setDescription(NitroxResourceUtil.getInstance().getMessage(
                    ResourceKeys.cssBaseName(), "newstyle.propsDesc")); //$NON-NLS-1$
            // Finish stays disabled until checkPageComplete accepts a name.
            setPageComplete(false);
        }
        
        public String getStyleName() {
            String s = mStyleClassNameField.getText();
            // Empty text is reported as null, which checkPageComplete treats as an incomplete
            // page.
            if (s != null && s.length() == 0) {
                s = null;
            }
            return s;
        }
        
        public URL getCssFileUrl() {
            // With exactly one URL no combo box is created, so this branch never reads
            // mCssUrlCombo, which stays null in that case.
            if (mCssUrls.size() == 1) {
                return (URL) mCssUrls.get(0);
            }
            else {
                return (URL) mCssUrlCombo.getSelectedItem();
            }
        }
        
        public String getStyleDeclaration() {
            return mCssPropertyPanel.getStyleDeclaration();
        }
        
        /**
         * A null name only disables Finish without setting an error. Otherwise the stylesheet is
         * searched for the starred selector, e.g. "*.btn", and a match sets the "name used" error.
         */
        private void checkPageComplete() {
            String error = null;
            String name = getStyleName();
            if (name == null) {
                setPageComplete(false);
                return;
            }

            URL url = getCssFileUrl();
            // A CssException while loading the sheet leaves error null, so the page then counts as
            // complete.
            try {
                StyleSheet ss = StyleSheet.getStyleSheet(url);
                if (ss.getSelectorStyle(getSelectorText(true)) != null) {
                    error = NitroxResourceUtil.getInstance().getMessage(
                                ResourceKeys.cssBaseName(), "newstyle.nameUsed", name); //$NON-NLS-1$
                }
            }
            catch (CssException e) {
            }
            
            setError(error);
            setPageComplete(error == null);
        }
        
        private void initControls() {
        	// Validation runs on each insert into or removal from the name text; changedUpdate
        	// reports only attribute changes, so it is ignored.
        	mStyleClassNameField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    checkPageComplete();
                }
                @Override
                public void removeUpdate(DocumentEvent e) {
                    checkPageComplete();
                }
                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
        }
        
        @Override
        protected void createContents() {
        	setLayout(new BorderLayout());
        	setBorder(EMPTY_BORDER);
            
            GridPanel panel = new GridPanel(2, 5, 10);
            
            WebApp webApp = mDocument.getWebApp();

            //
            // URL row
            //
            panel.add(new JLabel(
                    NitroxResourceUtil.getInstance().getMessage(
                    		ResourceKeys.cssBaseName(), "newstyle.urlLabel"))); //$NON-NLS-1$
            if (mCssUrls.size() == 1) {
                // The single file is shown as the absolute URI that the web app builds from the
                // URL.
                String uri = webApp.makeAbsoluteUri((URL) mCssUrls.get(0));
                panel.add(new JLabel(uri));
            }
            else {
                mCssUrlCombo = new JComboBox(mCssUrls.toArray());
                mCssUrlCombo.setRenderer(new UrlListRenderer(webApp));
                // The first URL is preselected, so getCssFileUrl returns a URL before the user
                // picks one.
                mCssUrlCombo.setSelectedIndex(0);
                panel.add(mCssUrlCombo);
            }
            
            //
            // Style class name row
            //
            mStyleClassNameField = new JTextField(25);
            panel.add(new JLabel(
                    NitroxResourceUtil.getInstance().getMessage(
                    		ResourceKeys.cssBaseName(), "newstyle.nameLabel"))); //$NON-NLS-1$
            panel.add(mStyleClassNameField);
            
            // The panel receives the URL that is current when the page is built, which is always
            // the first in the list.
            mCssPropertyPanel = new CssPropertyPanel(null, webApp, getCssFileUrl());
            panel.add(mCssPropertyPanel, 2);
            
            initControls();
            add(panel, BorderLayout.NORTH);
        }
        
        private CssPropertyPanel    mCssPropertyPanel;
        private JComboBox           mCssUrlCombo;
        private JTextField  		mStyleClassNameField;
    }
    
    private NewStylePage    mNewStylePage;
    private Document        mDocument;
    private List            mCssUrls;
}
