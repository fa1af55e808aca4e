package com.m7.wide.jstudio.util;

import com.m7.swing.SearchableList;
import com.m7.util.SwingUtil;
import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jstudio.resources.ResourceKeys;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * MultiListDialog is a general purpose dialog that allows selecting
 * one or more items from a list of objects.
 *<p>
 * The MultiListDialog manages two lists. The left list shows
 * the selection choices (i.e. the source list) and the right list
 * shows the chosen items (i.e. the result list). Select one or
 * more items from the source and click on the arrow to move 
 * them to the result.
 *<p>
 * The ordering of each list can be specified as NO_SORT
 * (the order is dictated by Collection passed into the model
 * constructor); AUTO_SORT (the list is sorted by the model);
 * and USER_SORT (the user can reorder the list).
 *<p>
 * Double clicking in the source list is equivelent to 
 * selecting one or more items and clicking the arrow button.
 * Double clicking in the result list will remove 
 * one or more items and place them back in the source list.
 *<p>
 * MultiListDialog can optionally have an EditPanel to the right 
 * of the result list. The panel is a JComponent containing widgets
 * to edit the currently selected item in the result list. This
 * class always generates a stateChanged event when
 * the edit panel is modified.
 */
public class MultiListDialog extends OkDialog
{
	/**
	 * Specifies that the list appears in the order it was
     * presented to the dialog.
	 */
	public static final int NO_SORT   = 0;

	/**
	 * Specifies that the list is sorted (compareTo) by the model.
	 */
	public static final int AUTO_SORT = 1;

	/**
	 * Specifies that the list is sorted by the user.
	 */
	public static final int USER_SORT = 2;
	/**
	 * The actual list being displayed in the dialog.
	 */
    private JList mSourceList;
    private JList mResultList;
	/**
	 * Optional panel for editing the selected item in the result list.
	 */
    private EditPanel         mEditPanel;
    private JPanel           mContentPanel;
    private JButton           mAddButton;
    private JButton           mRemoveButton;
    private JButton           mUpButton;
    private JButton           mDownButton;

	/**
	 * The current sort order for the lists. 
	 */
	private int mSourceSort;
    private int mResultSort;


	/**
	 * Creates a new MultiListDialog with the specified title. No
	 * items are initially selected.
     *
     * @param  src     list of items to display.
     * @param  title   title of the dialog
	 */
	public MultiListDialog(Collection src, String title)
    {
        // By default the source keeps the collection's order, the result can be reordered by the
        // user, and there is no description.
        this(src, title, null, NO_SORT, USER_SORT);
    }

    /**
     * Creates a new MultiListDialog with the specified title and 
     * description. No items are initially selected.
     *<p>
     * Specify the sort order of the source with srcSort (e.g.
     * NO_SORT); specify the editting abilities of the result
     * with    resultSort (e.g. USER_SORT).
     *
     * @param  src            list of items to display.
     * @param  title          title of the dialog.
     * @param  description    text describing selection.
     * @param  srcSort        the sort order for the source. 
     * @param  resultSort     the sort order of the list result. 
     */
    public MultiListDialog(Collection src, String title, String description, 
                           int srcSort, int resultSort)
    {
        super(title);
        // The sort modes must be set before createPanel, which builds the models and the up/down
        // buttons from them.
        mSourceSort = srcSort;
        mResultSort = resultSort;

        // Create the panel
        mContentPanel = createPanel(src, description);
        addCenter(mContentPanel);

        // Determine whether to enable OK button
        checkResult();

        // Until there is an item in the result, disable the OK button
        getOkButton().setEnabled(false);

        pack();
    }

	/**
	 * Adds the given items to the current set of selected items.
     *
     * @param   list  the list of initial items.
	 */
	public void setSelected(List list)
    {
        // Add the list to the result
        if (list != null && list.size() > 0)
        {
            int n = list.size();
            for (int i=0; i<n; i++) {
                addElement(list.get(i));
            }
        }

        // This also runs for a null or empty list, so the OK and arrow buttons always match the
        // current contents.
        checkResult();
	}

	/**
	 * Returns the current list of selected items.
     *
     * @return  the list of selected items.
	 */
	public List getSelected()
    {
        // Returns the model's own list, not a copy, so later changes in the dialog show through
        // it.
        MultiListModel resultModel = (MultiListModel)mResultList.getModel();
		return resultModel.getList();
	}

    /**
     * Sets a new cell renderer to use for the source list.
     */
    public void setSourceRenderer(ListCellRenderer renderer)
    {
        mSourceList.setCellRenderer(renderer);
    }

    /**
     * Sets a new cell renderer to use for the result list.
     */
    public void setResultRenderer(ListCellRenderer renderer)
    {
        mResultList.setCellRenderer(renderer);
    }

    public void setEditPanel(EditPanel editPanel)
    {
        mEditPanel = editPanel;
        // The panel must fire with the edited result item as the event source. Only that item's
        // row is repainted, and an item not in the result list repaints nothing.
        editPanel.addChangeListener(new ChangeListener()
                                    {
                                        public void stateChanged(ChangeEvent e)
                                        {
                                            MultiListModel resultModel = 
                                                        (MultiListModel)mResultList.getModel();
                                            resultModel.editElement(e.getSource());
                                        }
                                    });

        // Column 4, rows 2-3: right of the result list, which spans columns 2-3.
        mContentPanel.add(editPanel, 
                          new GridBagConstraints(4, 2, 1, 2, 0.0, 1.0, 
                                                 GridBagConstraints.NORTHWEST, 
                                                 GridBagConstraints.NONE, 
                                                 new Insets(5,0,5,5), 0, 0));
    }

    /**
     * Enables the OkDialog if the result
     * list contains one or more items. Disables it
     * if the result is empty.
     */
    private void checkResult()
    {
        MultiListModel resultModel = (MultiListModel)mResultList.getModel();
        boolean valid = (resultModel.getSize() > 0);
        getOkButton().setEnabled(valid);

        // Enable/disable the buttons
        handleSourceSelection();
        handleResultSelection();
    }

	/**
	 * Add the current list of source selections to the result list. 
     * The selected items are then removed from the source list.
	 */
	private void addSelection()
    {
        // Only the items moved by this call end up selected in the result list.
        mResultList.clearSelection();
        ListSelectionModel selectionModel = mResultList.getSelectionModel();

        // getSelectedValues returns a fresh array, so removing items from the source model inside
        // the loop does not disturb it.
        Object[] selection = mSourceList.getSelectedValues();
        int n = selection.length;
        int index;
        for (int i=0; i<n; i++)
        {
            // In AUTO_SORT mode addElement returns the sorted insertion point; otherwise it
            // returns the end of the list.
            index = addElement(selection[i]);
            selectionModel.addSelectionInterval(index, index);
        }

        // Removing from the source changes its selection, so all buttons are synced again once the
        // loop ends.
        checkResult();
	}

    /**
     * Adds the specified source object to the
     * result list.
     *
     * @return  the index of this object in the result.
     */
    private int addElement(Object elem)
    {
        // remove the element from the source
        MultiListModel sourceModel = (MultiListModel)mSourceList.getModel();
        sourceModel.removeElement(elem);

        // Add the element to the result
        MultiListModel resultModel = 
                    (MultiListModel)mResultList.getModel();
        // The same object is kept in exactly one of the two lists, so moving it back and forth
        // keeps identity and equality.
        return resultModel.addElement(elem);
    }

	/**
	 * Removes the selected items from the result list. The elements are
     * then added back into the source list.
	 */
	private void removeSelection()
    {
        mSourceList.clearSelection();
        ListSelectionModel selectionModel = mSourceList.getSelectionModel();

        Object[] selection = mResultList.getSelectedValues();
        int n = selection.length;
        int index;
        for (int i=0; i<n; i++)
        {
            index = removeElement(selection[i]);
            selectionModel.addSelectionInterval(index, index);
        }

        checkResult();
	}

    private int removeElement(Object elem)
    {
		// Remove the selection from the result list.
        MultiListModel resultModel = 
                    (MultiListModel)mResultList.getModel();
		// removeElement drops only the first equal item and does nothing if the item is absent.
		resultModel.removeElement(elem);

        // Add the selection back to the source list
        MultiListModel sourceModel = 
                    (MultiListModel)mSourceList.getModel();
        return sourceModel.addElement(elem);
    }

    private void handleSourceMousePressed(MouseEvent e) 
    {
        if (e.getClickCount() == 2)
        {
            addSelection();
        }
    }

    private void handleResultMousePressed(MouseEvent e) 
    {
        if (e.getClickCount() == 2)
        {
            removeSelection();
        }
    }
    /**
     * Enable/disable the add  button based on whether
     * an item is selected in the source or not.
     */
    private void handleSourceSelection()
    {
        boolean valid = (mSourceList.getSelectedIndex() >= 0);
        mAddButton.setEnabled(valid);
    }
    
    /**
     * Enable/disable the remove button based on whether
     * an item is selected in the result or not.
     */
    private void handleResultSelection()
    {
        boolean valid = (mResultList.getSelectedIndex() >= 0);
        mRemoveButton.setEnabled(valid);

        // mUpButton and mDownButton exist only in USER_SORT mode, so they must not be touched
        // outside this branch.
        if (mResultSort == USER_SORT)
        {
            boolean canMoveUp = false;
            boolean canMoveDown = false;
            
            int[] indices = mResultList.getSelectedIndices();
            if (indices != null && indices.length >= 1)
            {
                // Selected indices are in ascending order. Up needs the first one above row 0;
                // down needs the last one above the final row. For example, with 5 rows and a
                // selection of [1, 4], up is enabled and down is not.
                if (indices[0] > 0)
                {
                    canMoveUp = true;
                }
                if (indices[indices.length-1] < mResultList.getModel().getSize()-1)
                {
                    canMoveDown = true;
                }
            }

            mUpButton.setEnabled(canMoveUp);
            mDownButton.setEnabled(canMoveDown);
        }

        if (mEditPanel != null)
        {
            // The edit panel gets the first selected value, or null when nothing is selected.
            mEditPanel.setItem(mResultList.getSelectedValue());
        }
    }


    private void upSelection()
    {
        MultiListModel resultModel = (MultiListModel)mResultList.getModel();

        // The up button is enabled only when the first selected index is above 0, so moveUp is
        // never passed 0 from here.
        int[] indices = mResultList.getSelectedIndices();

        // IMPORTANT: Here we move the ones at the top first.
        for (int i=0; i<indices.length; i++)
        {
            // For rows a b c d with c and d selected, moving top first gives a c b d and then a c
            // d b. Moving bottom first would give a b d c and then a d b c, moving d twice.
            resultModel.moveUp(indices[i]);
            // The selection is shifted to follow the moved items.
            indices[i]--;
        }
        mResultList.setSelectedIndices(indices);
    }


    private void downSelection()
    {
        MultiListModel resultModel = (MultiListModel)mResultList.getModel();

        int[] indices = mResultList.getSelectedIndices();

        // IMPORTANT: Here we move the ones at the bottom first.
        for (int i=indices.length-1; i>=0; i--)
        {
            // This mirrors upSelection. The last selected index is below the final row, so
            // moveDown never runs past the end.
            resultModel.moveDown(indices[i]);
            indices[i]++;
        }
        mResultList.setSelectedIndices(indices);
    }


    /**
     * Creates a button, given the name of an image.
     */
    private JButton createButton(String gif)
    {
        // Use the image cache mechanism to get the image
        Image image = ImageCache.getImage(null, gif, ResourceKeys.baseClass());

        // Create the button
        JButton button = new JButton(new ImageIcon(image));

        // Trying to get smaller arrow buttons
        button.setMargin(new Insets(2, 3, 2, 3));

        return button;
    }

    private JPanel createPanel(Collection src, String description)
    {
        // Create the panel
        JPanel panel = new JPanel(new GridBagLayout());


        //-------------------------------------------------------------
        // Top row
        //-------------------------------------------------------------
        if (description != null)
        {
            // Create label for the description
            JTextPane label = SwingUtil.createMultiLineLabel(description);
            // Only the constrained add below sets the label's grid position: row 0, across columns
            // 0-2.
            panel.add(label);
            panel.add(label, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, 
                                                    GridBagConstraints.WEST, 
                                                    GridBagConstraints.HORIZONTAL, 
                                                    new Insets(5,5,0,5), 0, 0));
        }


        //-------------------------------------------------------------
        // Bottom Row
        //-------------------------------------------------------------
        mSourceList = new SearchableList(new MultiListModel(src, mSourceSort));
        mSourceList.addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent e) 
                { 
                    handleSourceMousePressed(e);
                }
            });
        mSourceList.addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                { handleSourceSelection(); }
            });
        // The result list starts empty.
        mResultList = new SearchableList(new MultiListModel(mResultSort));
        mResultList.addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent e) 
                { 
                    handleResultMousePressed(e);
                }
            });
        mResultList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            { handleResultSelection(); }
        });

        // Put the source list into a scrollPane (size 200, 240 is simply a hack)
        JScrollPane scroller = new JScrollPane(mSourceList) 
        {
            public Dimension getPreferredSize()
            {
                // The fixed preferred size ignores the list's contents; the result scroller below
                // uses the same size.
                return new Dimension(200, 240);
            }
        }; 

        // Add the scrollPane to the panel
        panel.add(scroller, new GridBagConstraints(0, 2, 1, 2, 1.0, 1.0, 
                                                   GridBagConstraints.WEST, 
                                                   GridBagConstraints.BOTH, 
                                                   new Insets(5, 5, 5, 5), 0, 0));

        //---------------------------------------------------------
        // Create the add button and place it between the two lists 
        mAddButton = createButton("moveRight.gif");
        // The add button sits in column 1, row 2, between the lists; remove sits below it in row
        // 3.
        panel.add(mAddButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 
                                                     GridBagConstraints.NORTH, 
                                                     GridBagConstraints.NONE, 
                                                     new Insets(15, 0, 5, 0), 0, 0));

        // Add an actionListener to the add button to handle
        // selections in the source list
        mAddButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) 
            { addSelection(); }
        });

        //---------------------------------------------------------
        // Create the remove button and place it between the two lists 
        mRemoveButton = createButton("moveLeft.gif");
        // The 0.2 vertical weight lets row 3 take spare height, keeping both arrow buttons near
        // the top.
        panel.add(mRemoveButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.2, 
                                                        GridBagConstraints.NORTH, 
                                                        GridBagConstraints.NONE, 
                                                        new Insets(0, 0, 5, 0), 0, 0));

        // Add an actionListener to the remove button to handle
        // selections in the result list
        mRemoveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e) 
            { removeSelection(); }
        });

        //---------------------------------------------------------
        // Add the result list on the right side
        scroller = new JScrollPane(mResultList) 
        {
            public Dimension getPreferredSize()
            {
                return new Dimension(200, 240);
            }
        }; 
        // Add the scrollPane
        panel.add(scroller, new GridBagConstraints(2, 2, 2, 2, 1.0, 1.0, 
                                                   GridBagConstraints.WEST, 
                                                   GridBagConstraints.BOTH, 
                                                   new Insets(5, 5, 5, 5), 0, 0));

        //---------------------------------------------------------
        // Add the arrow buttons for reordering the list
        if (mResultSort == USER_SORT)
        {
            // Add the up button
            mUpButton = createButton("moveUp.gif");
            // The up and down buttons go in row 4, under the result list's columns 2 and 3.
            panel.add(mUpButton, new GridBagConstraints(2, 4, 1, 1, 0.2, 0.0, 
                                                        GridBagConstraints.EAST, 
                                                        GridBagConstraints.NONE, 
                                                        new Insets(0, 5, 5, 5), 0, 0));
            
            // Add an actionListener to handle moving elements up
            mUpButton.addActionListener( new ActionListener()
            {
                public void actionPerformed(ActionEvent e) 
                { upSelection(); }
            });
            
            // Add the down button
            mDownButton = createButton("moveDown.gif");
            panel.add(mDownButton, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, 
                                                          GridBagConstraints.EAST, 
                                                          GridBagConstraints.NONE, 
                                                          new Insets(0, 0, 5, 5), 0, 0));
            
            // Add an actionListener to handle moving elements down
            mDownButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) 
                { downSelection(); }
            });
        }

        // Return the panel
        return panel;
    }

    ///////////////////////////////////////////////////////////////

    /**
     * This model is used to manage the source or destination lists.
     * There is a sort order that be specified in the constructor
     * for each collection.
     */
    class MultiListModel extends AbstractListModel
    {
        List mList;
        int mSort;

        public MultiListModel(int sort)
        {
            this(new ArrayList(), sort);
        }
        /**
         * Constructs a MultiListModel where src is the list of
         * objects to display and sort indicates their initial order
         * within the list.
         */
        public MultiListModel(Collection src, int sort)
        {
            // IMPORTANT: We will use the source collection below to manage
            //            the collection. Clients should use the getList
            //            method to get the current set of items.
            if (src instanceof List)
            {
                mList = (List)src;
            } else {
                mList = new ArrayList(src);
            }

            mSort = sort;
        }

        public List getList()
        {
            return mList;
        }

        public void removeElement(Object elem)
        {
            // This removes only the first equal element; an absent element is ignored and fires no
            // event.
            int index = mList.indexOf(elem);
            if (index >= 0)
            {
                mList.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }

        public int addElement(Object elem)
        {
            int index = mList.size();
            // AUTO_SORT inserts before the first element that compares greater, so equal elements
            // go after existing ones. For example, adding c to [b, d] gives index 1, and adding e
            // gives index 2. Elements must be Comparable. Only insertions are placed in order; the
            // starting contents are not re-sorted.
            if (mSort == AUTO_SORT)
            {
		        int n = mList.size();
                for (int i=0; i<n; i++)
                {
                    if (((Comparable)mList.get(i)).compareTo(elem) > 0)
                    {
                        index = i;
                        break;
                    }
                }
                mList.add(index, elem);
            } else {
                mList.add(elem);
            }
            fireIntervalAdded(this, index, index);
            return index;
        }

        public void editElement(Object elem)
        {
            // An element not in the list fires no event.
            int index = mList.indexOf(elem);
            if (index >= 0)
            {
                fireContentsChanged(this, index, index);
            }

        }

        /**
         * The index must be between 1 and size-1. The event covers both swapped rows.
         */
        public void moveUp(int index)
        {
            Object obj = mList.get(index);
            mList.remove(index);
            mList.add(index-1, obj);
            fireContentsChanged(this, index-1, index);
        }
    
        /**
         * The index must be between 0 and size-2. The event covers both swapped rows.
         */
        public void moveDown(int index)
        {
            Object obj = mList.get(index);
            mList.remove(index);
            mList.add(index+1, obj);
            fireContentsChanged(this, index, index+1);
        }

        //---------------------------------------------------------
        // implementation of the AbstractListModel class
        //---------------------------------------------------------
        public int getSize()
        {
            return mList.size();
        }

        public Object getElementAt(int index)
        {
            return mList.get(index);
        }
    }

    public static class EditPanel extends JPanel {

        Object mItem;

        public EditPanel() {
        }

        public void addChangeListener(ChangeListener l)
        {
            listenerList.add(ChangeListener.class, l);
        }

        public void removeChangeListener(ChangeListener l)
        {
            listenerList.remove(ChangeListener.class, l);
        }


        /**
         * The item becomes the event source. The listener added in setEditPanel looks it up in the
         * result list, so it must be the item being edited.
         */
        protected void fireStateChanged(Object item) 
        {
            // Guaranteed to return a non-null array
            Object[] listeners = listenerList.getListenerList();
            ChangeEvent changeEvent = new ChangeEvent(item);
            
            // Notice that listenerList stores both listenerType
            // and listener itself
            for (int i = listeners.length-2; i>=0; i-=2) 
            {
                if (listeners[i]==ChangeListener.class) {
                    ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
                }
            }
        }

        /**
         * This receives the selected result value, or null when nothing is selected.
         */
        public void setItem(Object item) {
            mItem = item;
        }
        public Object getItem() {
            return mItem;
        }
    }
}
