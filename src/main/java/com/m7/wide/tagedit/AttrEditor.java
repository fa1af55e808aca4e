package com.m7.wide.tagedit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagAttribute;

import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Editor for one attribute of a document element. AttrEditorFactory builds implementations through
 * a public constructor taking (DocumentElement, TagAttribute).
 */
public interface AttrEditor {
    public TagAttribute getAttribute();
    
    public DocumentElement getElement();
    public void setElement(DocumentElement elem);
    
    public TagEditor getTagEditor();
    public void setTagEditor(TagEditor tagEdt);
    
    public void setTableEditing(boolean editing);
    public void setModalEditing(boolean modal);
    public boolean isModalEditing();
    public void setFormEditing(boolean editing);
    
    public void setCodeAssist(boolean on);
    
    /**
     * Raw collections; the interface fixes no element type.
     */
    public Collection getEnumeration();
    public Collection getCodeAssistEnum();
    
    public boolean isCustom();
    public void setCustom(boolean flag);
    
    // This can override the AttributeValue rendering type
    public void setRenderingType(String type);
    
    public TagEditInfo.BindInfo getBindInfo();
    public void setBindInfo(TagEditInfo.BindInfo bindInfo);
    
    public void setValue(AttributeValue val);
    public AttributeValue getValue();
    public void initValue(AttributeValue val);
    public String getDefaultValue();
    public void setDefaultValue(String val);
    
    /**
     * AttrEditorUtil casts each element to JComponent, so the list must hold only JComponents.
     */
    public List getEditorComponents();
    public void setEnabled(boolean enable);
    public boolean isEnabled();
    
    public String getRenderingText();
    public ImageIcon getRenderingIcon();
    
    // returns true if there is no error
    public boolean checkCommit();
    public void revert();
    
    /**
     * Listeners get value changes and focus gains through AttrEditorListener.
     */
    public void addAttrEditorListener(AttrEditorListener listener);
    public void removeAttrEditorListener(AttrEditorListener listener);

    // Custom editor methods
    public boolean hasCustomEditor();
    /**
     * AttrEditorUtil.customEdit returns this result to its caller unchanged.
     */
    public AttributeValue customEdit();
    
    public JComponent createLabel(String attrName);
    
    public boolean isNavigable();
    
    /**
     * Identifies whether type support navigation of value text in the source window of the 
     * currently selected element.
     */
    public boolean isValueNavigable();
    
    public List getActions();
    
    /**
     * Navigates the attribute in the source window of the currently selected element.
     */
    public void navigateAttr();
}
