/*
 * Lets the user pick the locale for localized resources and applies it across one web application.
 * computeState enables the action only when there is somewhere to apply a locale: a resource base
 * name in the document, or a localizer with a default base name. run shows LocaleDialog and
 * returns if it was cancelled. Otherwise it sets the chosen locale as the web app default, then on
 * every open document of that same web app. The dialog wraps each locale in LocaleComboItem, and a
 * null locale stands for the default entry.
 */
package com.m7.wide.jstudio.action;

import com.m7.util.ObjectUtil;
import com.m7.util.SpringTableHelper;
import com.m7.util.SwingUtil;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.DocEditor;
import com.m7.wide.doceditor.EditorAction;
import com.m7.wide.doceditor.EditorPane;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.jstudio.util.OkDialog;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.elemkit.ResourceBaseNameElem;
import com.m7.wide.webapp.Localizer;
import com.m7.wide.webapp.WebApp;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

/**
 * Action that causes the specification of the localized resources locale to be
 * changed. This may affect more than one open document (they all have to
 * be based on the same web application).
 */
public class ChangeRsrcLocaleAction extends EditorAction
{
    //
    // Constructor
    //

    public ChangeRsrcLocaleAction(String id, String name)
    {
        super(id, name);
    }

    //
    // EditorAction implementation
    //

    public void computeState(EditorPane pane)
    {
        boolean enabled = false;

        // need a place where the locale can be changed, i.e. a resource-based
        // element must exist in the current document or at least one of the
        // default base names must be defined (for the elements that are
        // generated for the localized data)
        Document document = pane.getDocument();
        ResourceBaseNameElem rbne = document.getResourceBaseNameElem();
        // With no usable base name on the element, a single localizer with a default base name is
        // enough to enable the action.
        if (rbne == null || rbne.getBaseName() == null) {
            Localizer[] localizers =
                document.getCompoundLocalizer().getLocalizers();
            for (int i = 0; i < localizers.length; i++) {
                if (localizers[i].getDefaultBaseName() != null) {
                    enabled = true;
                    break;
                }
            }
        } else {
            enabled = true;
        }

        setEnabled(enabled);
    }

    public void run(EditorPane pane)
    {
        Document document = pane.getDocument();
        LocaleDialog localeDlg = new LocaleDialog(document);
        localeDlg.setVisible(true);
        if (localeDlg.isCancelled()) {
            return;
        }
        // Null when the user picked the default entry, so null is then passed on as both the web
        // app default and each document's resource locale.
        Locale locale = localeDlg.getLocale();

        // change the default locale of the web app of the document
        document.getWebApp().setDefaultLocale(locale);

        // change locale of the open documents that belong to this web app
        WebApp webApp = document.getWebApp();
        List openedEditors =
            WideEnv.getEnv().getOpenedEditors();
        int count = openedEditors.size();
        for (int i = 0; i < count; i++) {
            DocEditor editor = (DocEditor)openedEditors.get(i);
            Document openedDoc = editor.getDocument();

            // Identity comparison: only documents holding this same WebApp instance are updated.
            if (openedDoc.getWebApp() == webApp) {
                openedDoc.setResourceLocale(locale);
            }
        }
    }

    //
    // Class data
    //

    /**
     * Dialog used for changing the currently used resources locale.
     */
    private static class LocaleDialog extends OkDialog
    {
        //
        // Data
        //

        /** Combo for selecting the locale. */
        private JComboBox mLocaleCombo;

        //
        // Constructor
        //

        public LocaleDialog(Document document)
        {
            ResourceBaseNameElem rbne = document.getResourceBaseNameElem();
            // The base name may be null here; it is passed on as is to ask for the available
            // locales.
            String baseName = (rbne != null ? rbne.getBaseName() : null);
            Collection availableLocales =
                document.getCompoundLocalizer().
                    getCompoundAvailableLocales(baseName);

            int countLocales = availableLocales.size();
            // One extra slot for the null default entry at index 0; the pre-increment below fills
            // indices 1 to countLocales, e.g. two locales fill slots 1 and 2 of a 3-slot array.
            LocaleComboItem[] comboLocales = new LocaleComboItem[countLocales + 1];
            comboLocales[0] = new LocaleComboItem(null);
            int i = 0;
            Iterator iter = availableLocales.iterator();
            while (iter.hasNext()) {
                comboLocales[++i] = new LocaleComboItem((Locale)iter.next());
            }
            // Sorting by display text means the default entry ends up wherever its message text
            // falls, not necessarily first.
            Arrays.sort(comboLocales, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return (o1.toString().compareTo(o2.toString()));
                }
            });
            mLocaleCombo = new JComboBox(comboLocales);
            Locale docLocale = document.getResourceLocale();
            if (docLocale == null) {
                docLocale = document.getWebApp().getDefaultLocale();
            }
            // The fresh wrapper matches a combo entry only through equals on the wrapped locale; a
            // null docLocale matches the default entry.
            mLocaleCombo.setSelectedItem(new LocaleComboItem(docLocale));
            // If the document's locale is not among the available ones the selection did not take,
            // so the default entry is chosen instead.
            if (!new LocaleComboItem(docLocale).equals(mLocaleCombo.getSelectedItem())) {
                mLocaleCombo.setSelectedItem(new LocaleComboItem(null));
            }

            String title = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.actionsBaseName(),
                "action.changeRsrcLocale.dlg.title");
            setTitle(title);

            JPanel localePanel = getLocalePanel();
            addCenter(localePanel);
            pack();
        }

        //
        // Public
        //

        @Override
        public Locale getLocale()
        {
            // Returns null when the default entry is selected.
            return ((LocaleComboItem)mLocaleCombo.getSelectedItem()).mLocale;
        }

        //
        // Private
        //

        private JPanel getLocalePanel()
        {
            String msg = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.actionsBaseName(),
                "action.changeRsrcLocale.dlg.message");
            JTextArea label = SwingUtil.createTextAreaLabel(msg, 30);
            label.setRows(2);

            SpringLayout layout = new SpringLayout();
            JPanel localePanel = new JPanel(layout);
            localePanel.setBorder(new EmptyBorder(15, 15, 10, 15));

            SpringTableHelper tableHelper =
                new SpringTableHelper(localePanel);

            localePanel.add(label);
            // Each row holds the single component added just before it: the message first, then
            // the combo.
            tableHelper.addRow(1);
            localePanel.add(mLocaleCombo);
            tableHelper.addRow(1);

            tableHelper.layout(0, 0, 10, 10);
            return localePanel;
        }
    }

    /**
     * Wrapper that makes {@link Locale} nicely viewable in the combo.
     */
    private static class LocaleComboItem
    {
        private Locale mLocale;

        public LocaleComboItem(Locale locale)
        {
            mLocale = locale;
        }

        public String toString()
        {
            // A null locale is the default entry, shown with localized message text rather than a
            // locale name.
            if (mLocale == null) {
                return NitroxResourceUtil.getInstance().getMessage(
                    ResourceKeys.actionsBaseName(),
                    "action.changeRsrcLocale.dlg.default");
            }
            return mLocale.getDisplayName();
        }

        // override
        public boolean equals(Object obj)
        {
            // Equality depends only on the wrapped locale, which lets newly built items select the
            // matching entry in the combo.
            return ObjectUtil.equalObjects(
                mLocale,
                ((LocaleComboItem)obj).mLocale);
        }
    }

}
