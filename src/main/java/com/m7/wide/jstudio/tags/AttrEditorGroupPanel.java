/*
 * Lays out attr editors in a two-level panel: an outer BorderLayout holds an optional title on top
 * and an inner SpringLayout panel, where each added editor or component becomes one row tracked by
 * a SpringTableHelper. In radio-group mode, each editor added with a radio gets an EditorRadio in
 * a shared ButtonGroup. Editors added without a radio are attached to the most recent radio editor
 * and are enabled and disabled with it. Callers add everything first and then call pack once,
 * which fixes label widths and lays out the rows. Pack drops the helper and the label list, so
 * later adds or getLabels calls would fail.
 */
package com.m7.wide.jstudio.tags;

import com.m7.util.SpringTableHelper;
import com.m7.util.SwingUtil;
import com.m7.wide.FormUIManager;
import com.m7.wide.WideEnv;
import com.m7.wide.doceditor.form.TitleLabel;
import com.m7.wide.tagedit.AttrEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

/**
 * AttrEditorGroupPanel groups attr editors into a jpanel with
 * an optional title comp on top of the panel.
 */
public
class AttrEditorGroupPanel
    extends JPanel
{           
    /**
     * The parent used to accept new components as children.
     */
    private JPanel              mParent;
    
    /**
     * Every attr editor added, in insertion order, with or without a radio.
     */
    private List                mAttrEditors = new ArrayList(8);
    
    /**
     * Collects the rows of mParent's components until pack lays them out; it is null afterwards.
     */
    private SpringTableHelper   mTableHelper;
    
    /**
     * Stores the label components for the attr editors, if provided.
     */
    private List                mLabels = new ArrayList(8);            
    /**
     * The three radio fields are used only in radio-group mode; mRadioGroup stays null otherwise,
     * and the radio methods test it first.
     */
    private ButtonGroup         mRadioGroup;
    /**
     * Maps each radio editor to the list of radio-less editors that were added after it.
     */
    private Map                 mRadioLessMap;
    /**
     * The owner that the next radio-less editor is attached to.
     */
    private AttrEditor          mLastRadioEditor;
        
    private boolean             mIsFormEditing;
    private boolean             mIsModal;
    private boolean             mShouldShow;
    
    /**
     * True only while selectRadioEditor selects a button, so the item listener can tell a
     * programmatic selection from a user click.
     */
    private boolean             mChangingRadio;
        
    
    /**
     * Padding used both in the group margin and as the column and row gaps in pack.
     */
    private static final int FIELD_X_PAD = 4;
    private static final int FIELD_Y_PAD = 6;
    
    private static final EmptyBorder FIELD_GROUP_MARGIN = 
        new EmptyBorder(0, FIELD_X_PAD, FIELD_X_PAD, FIELD_X_PAD);

    /**
     * Shifts radio-less rows right, so they sit past the left edge where radio buttons start.
     */
    private static final EmptyBorder RADIO_INDENT_BORDER = 
        new EmptyBorder(0, 20, 0, 0);

    
    /**
     * Creates an AttrEditorGroupPanel with the specified `title' and 
     * sets an empty margin border around the panel.
     */
    public AttrEditorGroupPanel(String  title, 
                                Image   image, 
                                boolean isSubTitle, 
                                boolean isRadioGroup,
                                boolean isFormEditing,
                                boolean isModal)
    {
        // Same as the full constructor, with no help id.
        this(title, image, isSubTitle, isRadioGroup, isFormEditing, isModal, null);
    }
    
    
    public AttrEditorGroupPanel(String  title, 
                                Image   image, 
                                boolean isSubTitle, 
                                boolean isRadioGroup,
                                boolean isFormEditing,
                                boolean isModal,
                                String  helpId)
    {
        mIsFormEditing = isFormEditing;
        mIsModal = isModal;
        
        FormUIManager formUiManager = WideEnv.getEnv().getFormUIManager();
        mParent = this;
        
        this.setBorder(FIELD_GROUP_MARGIN);
        this.setLayout(new BorderLayout(5, 5));
        
        if (title != null) {
            TitleLabel titleLabel = 
                new TitleLabel(title, image, 
                               mIsFormEditing, isSubTitle, helpId);
            if (mIsFormEditing) {
                formUiManager.adapt(titleLabel);            
            }            
            this.add(titleLabel, BorderLayout.NORTH);
        }
        
        // Rows go into this inner panel, while the title stays in the outer panel's NORTH slot.
        mParent = new JPanel();
        
        if (mIsFormEditing) {
            formUiManager.adapt(this);
        }
        this.add(mParent, BorderLayout.CENTER);        
        if (mIsFormEditing) {
            formUiManager.adapt(mParent);            
        }        
            
        SpringLayout layout = new SpringLayout();
        mParent.setLayout(layout);
        
        // In radio mode the map starts small, since a group usually holds only a few radio
        // editors.
        if (isRadioGroup) {
            mRadioGroup = new ButtonGroup();
            mRadioLessMap = new HashMap(3);
        }
        
        // The helper is created after mParent gets its SpringLayout, because it lays out mParent's
        // children.
        mTableHelper = new SpringTableHelper(mParent);
    }

    
    /**
     * Adds a labeled attr editor to this panel.
     */
    public void addAttrEditor(AttrEditor attrEditor, String label)
    {
        // Defaults hasRadio to true, so in radio mode every editor added this way gets its own
        // radio.
        addAttrEditor(attrEditor, label, true);
    }
    
    
    /**
     * Adds a labeled attr editor to this panel, with a radio button
     * if this is a radio group and `hasRadio' is set.
     */
    public void addAttrEditor(AttrEditor attrEditor, 
                              String     label, 
                              boolean    hasRadio)
    {
        // Counts the label, if any, plus the editor's components; this decides how wide the row
        // is.
        int countComp = 0;

        attrEditor.setFormEditing(mIsFormEditing);
        attrEditor.setModalEditing(mIsModal);
        
        JComponent labComp = 
            (label != null)? attrEditor.createLabel(label) : null;
        boolean needToIndent = false;
        
        // Radio mode has three cases: the radio and label are wrapped in a flow panel that acts as
        // the label; a label without a radio is indented; with neither, the first editor component
        // is indented instead.
        if (mRadioGroup != null) {
            if (hasRadio) {
                JPanel labelPartner = 
                    new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                if (mIsFormEditing) {
                    FormUIManager formUiManager = 
                        WideEnv.getEnv().getFormUIManager();
                    formUiManager.adapt(labelPartner);
                }
                labelPartner.add(createRadio(attrEditor));
                
                if (labComp != null) {
                    labelPartner.add(labComp);
                }
                labComp = labelPartner;
            } else if (labComp != null) {
                SwingUtil.addBorder(labComp, RADIO_INDENT_BORDER);
            } else {
                needToIndent = true;
            }
        }
        if (labComp != null) {
            mParent.add(labComp);            
            mLabels.add(labComp);
            countComp++;
        }
        
        List editorComps = attrEditor.getEditorComponents();     
        int countEditorComps = editorComps.size();
        for (int i = 0; i < countEditorComps; i++) {
            JComponent comp = (JComponent) editorComps.get(i);
            if (needToIndent && i == 0) {
                SwingUtil.addBorder(comp, RADIO_INDENT_BORDER);
            }            
            mParent.add(comp);
        }
        countComp += countEditorComps;

        // A single component spans the whole row.
        //
        if (countComp == 1) {
            mTableHelper.addSpanningRow();
        } else {
            // For example, a label plus two editor components gives addRow(3); a lone editor
            // component takes the spanning branch above.
            mTableHelper.addRow(countComp);
        }

        if (mRadioGroup != null) {
            // Radio-group editors all start disabled; selecting a radio enables that editor and
            // its radio-less followers through the item listener.
            attrEditor.setEnabled(false);
            if (!hasRadio) {                
                // If no radio button, add the
                // editor to the last
                // radio button.
                //
                assert mLastRadioEditor != null;
                
                // A radio-less editor must follow at least one editor added with a radio, because
                // mLastRadioEditor is used as its map key.
                List radioLessEditors = 
                    (List) mRadioLessMap.get(mLastRadioEditor);
                if (radioLessEditors == null) {
                    radioLessEditors = new ArrayList(2);
                    mRadioLessMap.put(mLastRadioEditor, radioLessEditors);
                }
                radioLessEditors.add(attrEditor);
            } else {
                mLastRadioEditor = attrEditor;
            }
        }        
        mAttrEditors.add(attrEditor);
        // Any added editor makes the panel worth showing.
        mShouldShow = true;
    }

    
    private EditorRadio createRadio(AttrEditor attrEditor)
    {
        // The radio has no text; the label, if any, sits beside it in the wrapping panel.
        EditorRadio button = new EditorRadio(attrEditor, null, mIsFormEditing);
        mRadioGroup.add(button);
        
        // The listener runs for both selection and deselection. Because the ButtonGroup deselects
        // the previous button, the old editor and its followers are disabled as the new ones are
        // enabled.
        button.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e)
            {
                EditorRadio radio = (EditorRadio) e.getSource();                
                AttrEditor changedEditor = radio.mAttrEditor;
                boolean doEnable = (e.getStateChange() == ItemEvent.SELECTED);

                changedEditor.setEnabled(doEnable);
                
                List radioLessEditors = 
                    (List) mRadioLessMap.get(changedEditor);
                if (radioLessEditors != null) {
                    for (Iterator iter = radioLessEditors.iterator(); iter.hasNext();) {
                        AttrEditor attrEditor = (AttrEditor) iter.next();
                        attrEditor.setEnabled(doEnable);
                    }
                }
                
                // Only a selection that does not come from selectRadioEditor tells the tag editor;
                // this assumes the editor's tag editor is a DefaultTagEditor.
                if (doEnable && !mChangingRadio) {
                    DefaultTagEditor te = 
                        (DefaultTagEditor) changedEditor.getTagEditor();
                    if (te != null) {
                        te.radioSelected(changedEditor);
                    }
                }
            }
        });
        return button;
    }
    
    
    /**
     * Matches the radio editors themselves and the radio-less editors attached to them.
     */
    public boolean isInRadioGroup(AttrEditor attrEditor)
    {
        if (mRadioGroup == null) {
            return false;
        }
        for (Enumeration iter = mRadioGroup.getElements(); iter.hasMoreElements();) {
            EditorRadio button = (EditorRadio) iter.nextElement();
            if (attrEditor == button.mAttrEditor) {
                return true;
            }
            List radioLessEditors = 
                (List) mRadioLessMap.get(button.mAttrEditor);
            if (radioLessEditors != null) {
                if (radioLessEditors.contains(attrEditor)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    
    /**
     * Adds a component as a child of this panel.
     * 
     * @param component The component to be added.
     */
    public void addComponent(JComponent component)
    {
        addComponent(component, false);    
    }

    
    /**
     * Adds a component as a child of this panel.
     * 
     * @param component The component to be added.
     * @param spanning  Whether the component spans several columns. 
     */
    public void addComponent(JComponent component, boolean spanning)
    {
        if (mIsFormEditing) {
            WideEnv.getEnv().getFormUIManager().adapt(component);            
        }
        mParent.add(component);
        if (spanning) {
            mTableHelper.addSpanningRow();    
        } else {
            mTableHelper.addRow(1);
        }
        mShouldShow = true;
    }

    
    /**
     * Call once, after all adds. A zero minLabelWidth keeps each label's own width. Otherwise
     * every label is forced to exactly that width, which can also shrink it; for example, 120
     * turns an 80x20 label into 120x20 for its preferred, minimum and maximum sizes.
     */
    public void pack(int minLabelWidth)
    {
        // 1. Adjust the table labels
        //
        if (minLabelWidth != 0) {
            int n = mLabels.size();
            for (int i = 0; i < n; i++) {            
                JComponent label = (JComponent) mLabels.get(i);
                Dimension dim = new Dimension(label.getPreferredSize());
                dim.width = minLabelWidth;

                label.setPreferredSize(dim);
                label.setMinimumSize(dim);
                label.setMaximumSize(dim);
            }
        }
        
        // 2. Lay out the table. 
        //
        mTableHelper.layout(0, 0, FIELD_X_PAD, FIELD_Y_PAD);
        
        // 3. Free the table labels and helper
        //
        mTableHelper = null;
        // After this, the add methods fail on the null helper and getLabels fails its assertion.
        mLabels = null;
    }

    
    /**
     * Valid only before pack.
     */
    public List getLabels()
    {
        assert mLabels != null;
        return mLabels;
    }
    
    
    public List getAttrEditors()
    {
        return mAttrEditors;
    }
    
    
    /**
     * Selects the radio button of the specified attr editor
     * if this is a radio group and the specified attr editor is 
     * in this group.
     * 
     * @param editor
     * @return Whether the specified `editor' is in this radio group.
     */
    public boolean selectRadioEditor(AttrEditor editor)
    {
        // Returns false at once for a non-radio panel.
        if (mRadioGroup == null) {
            return false;
        }
        for (Enumeration iter = mRadioGroup.getElements(); iter.hasMoreElements();) {
            EditorRadio button = (EditorRadio) iter.nextElement();
            if (editor == button.mAttrEditor) {
                // setSelected fires the item listener synchronously, so the flag is set only
                // around that call; the editors still get enabled, but radioSelected is skipped.
                mChangingRadio = true;
                button.setSelected(true);
                mChangingRadio = false;
                
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Gets the attr editor of the selected radio button if 
     * this is a radio group.
     */
    public AttrEditor getSelectedRadioEditor()
    {
        if (mRadioGroup == null) {
            return null;
        }
        // The ButtonGroup allows at most one selected button; this returns null until one has been
        // selected.
        for (Enumeration iter = mRadioGroup.getElements(); iter.hasMoreElements();) {
            EditorRadio button = (EditorRadio) iter.nextElement();
            if (button.isSelected()) {
                return button.mAttrEditor;
            }
        }
        return null;
    }
    
    
    public boolean isFormEditing()
    {
        return mIsFormEditing;
    }
    
    
    /**
     * A title alone does not count; only added editors or components make this true.
     */
    public boolean shouldShow()
    {
        return mShouldShow;
    }
    
    
    /**
     * A radio button bound to an attr editor.
     */
    private static
    class EditorRadio
        extends JRadioButton
    {
        /**
         * Left package-visible, so the enclosing panel's listener and lookups can read the bound
         * editor.
         */
        AttrEditor mAttrEditor;
        
        public EditorRadio(AttrEditor attrEditor, 
                           String     text, 
                           boolean    isFormEditing)
        {
            super(text);
            
            mAttrEditor = attrEditor;
            if (isFormEditing) {
                FormUIManager formUiManager = 
                    WideEnv.getEnv().getFormUIManager();
                formUiManager.adapt(this);
            }
        }
    }    
}
