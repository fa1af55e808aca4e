/*
 * Supplies two wizard pages shared by the fields and enumeration wizards: a checkbox tree of the
 * variables under a value reference, and a list for reordering the checked fields. addPages must
 * run before getFields, which checks the owning wizard dialog's current page to decide whether to
 * return the order page's arrangement or the tree's checked set. setValRef may replace the
 * reference at any time, and the tree page reloads only when it is entered or queried. The order
 * page rebuilds its list from the tree each time it is entered, so any earlier reordering is
 * discarded after the user goes back and returns.
 */
package com.m7.wide.jstudio.bind.wizards;

import com.m7.swing.ListMoverHandler;
import com.m7.swing.wizard.Wizard;
import com.m7.swing.wizard.WizardPage;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.bind.CheckedVariablesTree;
import com.m7.wide.jstudio.bind.VariablesTreeFilter;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.webapp.ValueReference;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

class FieldsWizardPages
{
    /**
     * Assigned by addPages; getFields needs it to find the current page.
     */
    private Wizard mWizard;
    /**
     * Reference whose variables the tree shows; it may be replaced after the pages exist.
     */
    private ValueReference mValRef;
    private Document mDocument;
    private FieldsPage mFieldsPage;
    private FieldsOrderPage mFieldsOrderPage;
    
    public FieldsWizardPages(Document document, ValueReference valRef)
    {
        mDocument = document;
        mValRef = valRef;        
    }
    
    /**
     * The tree page must be added before the order page, because getFields compares their page
     * indices.
     */
    public void addPages(Wizard wizard)
    {
        mWizard = wizard;
        mFieldsPage = new FieldsPage();
        mFieldsOrderPage = new FieldsOrderPage();
        
        wizard.addPage(mFieldsPage);
        wizard.addPage(mFieldsOrderPage);
    }
    
    public void setValRef(ValueReference valRef)
    {
        mValRef = valRef;
    }
    
    /**
     * On the order page or any later page, returns the reordered list. On an earlier page, such as
     * the tree page or a generator choice page, returns the tree's checked fields. The wizard
     * dialog must already be showing a page.
     */
    public List getFields()
    {
        WizardPage currPage = mWizard.getWizardDialog().getCurrentPage();
        
        if (mWizard.getPageIndex(currPage.getName()) >= 
            mWizard.getPageIndex(mFieldsOrderPage.getName()))
        {
            return mFieldsOrderPage.getOrderedFields();
        }
        
        return mFieldsPage.getFields();
    }
    
    /**
     * Returns a <code>Border</code> for applying to a wizard-page.
     */
    static Border getPageMargins()
    {
        // Margins of 7 pixels on top, left and right, and 10 pixels at the bottom.
        return new EmptyBorder(7, 7, 10, 7);
    }

    /**
     * Fixed preferred size for the scroll panes on both pages.
     */
    static Dimension getDefaultDimension()
    {
        return new Dimension(300, 200);
    }
    
    private class FieldsPage extends WizardPage
    {
        /**
         * Reference the tree was last loaded with; null until the first check.
         */
        private ValueReference mFieldsTreeValRef;
        private CheckedVariablesTree mFieldsTree;
        
        public FieldsPage()
        {
            super("FieldsPage");
            setTitle(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "fieldsWizard.choose.title"));
            setDescription(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "fieldsWizard.choose.desc"));
        }
        
        public List getFields()
        {
            checkUpdateTree();
            return mFieldsTree.getFields();
        }
        
        /**
         * Reloads the tree only when the outer reference differs from the one last loaded. The
         * outer reference must be non-null when this runs.
         */
        private void checkUpdateTree()
        {
            if (!FieldsWizardPages.this.mValRef.equals(mFieldsTreeValRef))
            {
                mFieldsTreeValRef = FieldsWizardPages.this.mValRef;
                mFieldsTree.setValRef(mFieldsTreeValRef, true);
            }            
        }
        
        protected void createContents()
        {
            // Returns SKIP for references of an enumerable type and ACCEPT for all others; every
            // document element is accepted.
            VariablesTreeFilter filter = new VariablesTreeFilter()
            {
                public int acceptValueRef(ValueReference valRef)
                {
                    return (valRef.getType().isEnumerable() ? SKIP : ACCEPT);
                }
                
                public int acceptElement(DocumentElement element)
                {
                    return ACCEPT;
                }
            };
            
            mFieldsTree = new CheckedVariablesTree(FieldsWizardPages.this.mDocument, filter);
            
            JScrollPane scroller = new JScrollPane(mFieldsTree)
            {
                public Dimension getPreferredSize()
                {
                    return getDefaultDimension();
                }
            };
            
            setLayout(new BorderLayout());
            setBorder(getPageMargins());
            add(scroller, BorderLayout.CENTER);
        }

        /**
         * Brings the tree up to date with the current reference before the page is shown.
         */
        public void entering()
        {
            checkUpdateTree();
            super.entering();
        }
    }
    
    private class FieldsOrderPage extends WizardPage
    {
        private JList mOrderedFieldsList;
        
        public FieldsOrderPage()
        {
            super("FieldsOrderPage");
            setTitle(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "fieldsWizard.order.title"));
            setDescription(NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "fieldsWizard.order.desc"));
        }
        
        /**
         * Unwraps the list items in their displayed order, which reflects any moves the user made.
         */
        public List getOrderedFields()
        {
            ListModel model = mOrderedFieldsList.getModel();
            int count = model.getSize();
            List orderedFields = new ArrayList(count);
            
            for (int i = 0; i < count; i++)
                orderedFields.add(((FieldListItem)model.getElementAt(i)).getValRef());
            
            return orderedFields;
        }
        
        protected void createContents()
        {
            mOrderedFieldsList = new JList(new FieldsOrderModel());
            // Limits selection to one contiguous range.
            mOrderedFieldsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
            
            JScrollPane scroller = new JScrollPane(mOrderedFieldsList)
            {
                public Dimension getPreferredSize()
                {
                    return getDefaultDimension();
                }
            };

            setLayout(new BorderLayout());
            setBorder(getPageMargins());
            // Created only for its effect on the list; the instance is not kept.
            new ListMoverHandler(mOrderedFieldsList);
            add(scroller, BorderLayout.CENTER);
        }
        
        /**
         * Rebuilds the list from the tree's current checked fields, replacing any earlier order.
         */
        public void entering()
        {
            List valRefs = mFieldsPage.getFields();
            int count = valRefs.size();
            List listItems = new ArrayList(count);
            
            for (int i = 0; i < count; i++)
                listItems.add(new FieldListItem((ValueReference)valRefs.get(i)));
            
            ((FieldsOrderModel)mOrderedFieldsList.getModel()).setListItems(listItems);
            super.entering();
        }
    }
    
    /**
     * List-model that contains <code>FieldListItem</code>
     * objects.
     */
    private static class FieldsOrderModel extends AbstractListModel
                                          implements ListMoverHandler.ListMoverModel
    {
        /**
         * Null until setListItems is first called; getListItems returns an empty list in the
         * meantime.
         */
        private List mItems;
        
        public FieldsOrderModel()
        {
        }
        
        protected void setListItems(List items)
        {
            mItems = items;
            // For three items, this reports a change over indices 0 to 3.
            fireContentsChanged(this, 0, items.size());
        }
        
        public int getSize()
        {
            return getListItems().size();
        }
        
        public Object getElementAt(int index)
        {
            return getListItems().get(index);
        }
        
        public List getListItems()
        {
            return (mItems != null) ? mItems : Collections.EMPTY_LIST;
        }

        /**
         * Reports the moved range as changed so the list repaints it.
         */
        public void rowsMoved(int firstIndex, int lastIndex)
        {
            fireContentsChanged(this, firstIndex, lastIndex);
        }
    }

    /**
     * Wraps a code-ref in order to make it accessible to a <code>JList</code>.
     */
    private static class FieldListItem
    {
        private ValueReference mValRef;
        
        public FieldListItem(ValueReference valRef)
        {
            mValRef = valRef;
        }
        
        public ValueReference getValRef()
        {
            return mValRef;
        }
        
        public String toString()
        {
            // The list shows each reference by its field name.
            return mValRef.getFieldName();
        }
    }
}
