package com.m7.wide.jstudio.tags;

import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.AttrEditorListener;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * One instance serves as both renderer and editor for the attribute cells of the single element
 * mElem. Both parts obtain their AttrEditor from mController.
 */
public class AttrCellEditor 
    implements TableCellEditor, TableCellRenderer, AttrEditorListener
{
    private DocumentElement   mElem;
    private PropSheetController mController;
    private AttrEditor        mEditor;    
    
    /**
     * Used in rendering the attr values in the attributes table. 
     */
    private JLabel mRenderLabel;
    
    /**
     * This list is created lazily on the first add. The fire methods return early while it is
     * still null.
     */
    private List mListeners;

    
    public AttrCellEditor(DocumentElement   elem, 
                          PropSheetController controller) 
    {
        mElem = elem;
        mController = controller;
        
        // The one label is reused for every rendered cell. Each render call must therefore reset
        // both text and icon, including for non-attribute values.
        mRenderLabel = new JLabel("");
        mRenderLabel.setBorder(new EmptyBorder(0, 2, 0, 0));
    }
    
    
    // cell editor part
    
    
    private void fireEditingStopped() 
    {
        if (mListeners == null) {
            return;
        }
        int count = mListeners.size();
        ChangeEvent e = new ChangeEvent(this);
        for (int i = 0; i < count; i++) {
            CellEditorListener l = (CellEditorListener) mListeners.get(i);
            l.editingStopped(e);
        }
    }

    
    private void fireEditingCanceled() 
    {
        if (mListeners == null) {
            return;
        }
        int count = mListeners.size();
        ChangeEvent e = new ChangeEvent(this);
        for (int i = 0; i < count; i++) {
            CellEditorListener l = (CellEditorListener) mListeners.get(i);
            l.editingCanceled(e);
        }
    }
    

    public Component 
    getTableCellEditorComponent(JTable table, 
                                Object value, 
                                boolean isSelected, 
                                int row, 
                                int column) 
    {
        if (value instanceof TagAttribute) {
            TagAttribute attr = (TagAttribute) value;            
            String  attrName = attr.getName();
        
            // A new AttrEditor is created every time editing starts. This object listens to it, so
            // a reported change ends the table edit.
            mEditor = mController.createAttrEditor(mElem, attrName);
            mEditor.addAttrEditorListener(this);
            
            return mController.getAttrEditorComponent(mEditor);
        } 
        // Values that are not a TagAttribute give no editor component.
        return null;
    }    
    
    
    /**
     * Returns the value contained in the editor
     * 
     * @return the value contained in the editor
     */
    public Object getCellEditorValue() 
    {
        // mEditor is set only in getTableCellEditorComponent, so this method and cancelCellEditing
        // require editing to have begun.
        return mEditor.getValue();
    }

    
    /**
     * Asks the editor if it can start editing using anEvent.
     * 
     * @param anEvent the event the editor should use to consider whether to begin editing or not
     * @return true if editing can be started
     */
    public boolean isCellEditable(EventObject anEvent) 
    {
        return true;
    }

    
    /**
     * Should the selected cell be highlighted?
     * 
     * @param anEvent the event that caused this method to be called
     * @return true if the cell should be highlighted 
     */
    public boolean shouldSelectCell(EventObject anEvent) 
    {
        return true;
    }

    
    /**
     * Tells the editor to stop editing and accept any partially edited value 
     * as the value of the editor.
     * 
     * @return true if editing was stopped; false otherwise
     */
    public boolean stopCellEditing() 
    {
        // Stopping always succeeds; there is no validation step that could refuse it.
        fireEditingStopped();      
        return true;        
    }

    
    /**
     * Tells the editor to cancel editing and not accept any partially edited
     * value   
     */
    public void cancelCellEditing() 
    {    
        // The editor's pending change is reverted before listeners are told of the cancel.
        mEditor.revert();        
        fireEditingCanceled();
    }
    

    /**
     * Adds a listener to the list that's notified when the editor stops,
     * or cancels editing
     * 
     * @param l the CellEditorListener
     */
    public void addCellEditorListener(CellEditorListener l) 
    {  
        if (mListeners == null) {
            mListeners = new ArrayList(1);
        }
        mListeners.add(l);
    }

    /**
     * Removes a listener from the list that's notified when the editor stops,
     * or cancels editing
     * 
     * @param l the CellEditorListener to remove
     */    
    public void removeCellEditorListener(CellEditorListener l) 
    {
        if (mListeners != null) {
            mListeners.remove(l);
        }
    }
    
    
    // table cell renderer part
    
    /**
     * Returns a label showing the rendering text and icon of the
     * attr editor for the given attribute, or an empty label if
     * the value is not a <code>TagAttribute</code>.
     */
    public Component getTableCellRendererComponent(JTable  table, 
                                                   Object  value, 
                                                   boolean isSelected,
                                                   boolean hasFocus, 
                                                   int     row, 
                                                   int     column) 
    {
        // Each paint creates a throwaway AttrEditor just to read its rendering text and icon.
        if (value instanceof TagAttribute) {
            TagAttribute attr = (TagAttribute) value;            
            AttrEditor   attrEditor = 
                mController.createAttrEditor(mElem, attr.getName());
            
            mRenderLabel.setText(attrEditor.getRenderingText());            
            mRenderLabel.setIcon(attrEditor.getRenderingIcon());
        } else {
            mRenderLabel.setText("");            
            mRenderLabel.setIcon(null);
        }
        return mRenderLabel;
    }    


    /**
     * Ending the edit as soon as the attr changes makes the table remove the editor component at
     * once.
     */
    public void attrChanged(ChangeEvent e)     
    {
        // Make the table cell editor clean up immediately. 
        fireEditingStopped();
    }
    
    public void attrFocusGained(AttrEditor attrEditor) 
    {        
    }    
}
