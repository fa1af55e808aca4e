/*
 * Attribute editor for values naming a bean and a property, edited through a BindDialog rather
 * than by typing. It holds either a ValueReference or a separate bean name and property name.
 * customEdit seeds the dialog from whichever is set and stores the dialog's result back into all
 * three fields. setEditorComponentValue shows that state as text. navigateAttr opens a marker for
 * the reference, building one from the bean and property names when none is held.
 */
package com.m7.wide.jstudio.tags.attredit;

import com.m7.wide.doceditor.marker.ValueRefMarker;
import com.m7.wide.jstudio.bind.BindDialog;
import com.m7.wide.jstudio.bind.BindDialogVarFilter;
import com.m7.wide.jstudio.tags.DefaultAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.webapp.ValueReference;

import javax.swing.JComponent;
import javax.swing.JTextField;

// Classes which should choose bean/prop dialog with custom edit should extend this one

public class BeanPropAttrEditor extends DefaultAttrEditor {
  /**
   * Set by setBeanPropAttr or customEdit; a non-null mValueRef takes precedence over these for
   * display, dialog seeding and navigation.
   */
  private String mBeanName;
  private String mPropName;
  private ValueReference mValueRef;
  private BindDialogVarFilter mFilter;

  public BeanPropAttrEditor(DocumentElement elem, TagAttribute ta) {
    super(elem, ta);
  }

  public String getBeanAttr() {
    return mBeanName;
  }

  public String getPropAttr() {
    return mPropName;
  }

  // Variable name used for navigation; may be overridden to differ from the bean attribute value
  public String getNavBeanAttr() {
    return getBeanAttr();
  }

  public void setBeanPropAttr(String bean, String prop) {
    mBeanName = bean;
    mPropName = prop;
    // The shown text comes from setEditorComponentValue, which builds it from these fields and
    // ignores the empty value string.
    setValue(new AttributeValue(""));
  }

  public ValueReference getValueRef() {
    return mValueRef;
  }

  public void setValueRef(ValueReference valRef) {
    mValueRef = valRef;
    setValue(new AttributeValue(""));
  }

  public BindDialogVarFilter getFilter() {
    return mFilter;
  }

  public void setFilter(BindDialogVarFilter filter) {
    mFilter = filter;
  }

  protected BindDialog createBindDialog() {
    DocumentElement elem = getElement();
    // The dialog is anchored at the element's model offset in its document and uses the current
    // filter; subclasses can override this to supply another dialog.
    return new BindDialog(elem.getDocument(), elem.getModelOffset(), 1, getFilter());
  }

  public boolean hasCustomEditor() {
    return true;
  }

  public AttributeValue customEdit() {
    BindDialog dlg = createBindDialog();
    if (mValueRef != null) {
      dlg.setValueRef(mValueRef);
    } else {
      dlg.setBeanProperty(getElement(), getBeanAttr(), getPropAttr());
    }
    dlg.setVisible(true);

    if (!dlg.isCancelled()) {
      // A confirmed dialog replaces all three fields, and only the variable name becomes the
      // attribute value; e.g. a variable "customer" with field "address" returns "customer", and
      // mPropName becomes "address".
      mValueRef = dlg.getValueRef();
      mBeanName = mValueRef.getVariable().getName();
      mPropName = mValueRef.getFieldName();
      return new AttributeValue(mBeanName);
    }
    return null;
  }

  public JComponent createEditorComponent() {
    JComponent comp = super.createEditorComponent();

    // Set bean and prop editor fields non-editable, since they have a "Custom" dialog
    if (!isTableEditing() && comp instanceof JTextField) {
      ((JTextField) comp).setEditable(false);
    }

    return comp;
  }

  protected void setEditorComponentValue(String valueStr) {
    StringBuffer buf = new StringBuffer();

    // Display precedence is the full reference text, then bean or bean.prop, then the property
    // alone, and otherwise an empty string; e.g. bean "user" with prop "name" shows "user.name".
    if (mValueRef != null) {
      // Show full value
      buf.append(mValueRef.toString());
    } else if (mBeanName != null) {
      buf.append(mBeanName);
      if (mPropName != null) {
        buf.append(".");
        buf.append(mPropName);
      }
    } else if (mPropName != null) {
      buf.append(mPropName);
    }

    super.setEditorComponentValue(buf.toString());
  }

  public boolean isNavigable() {
    return true;
  }

  // This does not guarantee that navigateAttr() will succeed. It's rather a hint that
  // the value may be navigatable.
  public boolean isValueNavigable() {
    String value = getEditorComponentValue();

    return value != null && value.length() != 0;
  }

  public void navigateAttr() {
    ValueReference valueRef = getValueRef();
    // Without a held reference, one is built from getNavBeanAttr and getPropAttr at the element's
    // offset; with no bean name, nothing is opened.
    if (valueRef == null) {
      String varName = getNavBeanAttr();
      if (varName != null) {
        valueRef = DocumentUtil
            .createValueRef(getElement().getDocument(), getElement().getModelOffset(), varName,
                getPropAttr());
      }
    }

    if (valueRef != null) {
      new ValueRefMarker(valueRef, getElement()).open();
    }
  }
}
