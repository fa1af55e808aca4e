/*
 * Lets one tag field edit a bean and a property together, using editor parameters nameAttr,
 * propertyAttr, bodyAttr and filter read from the tag edit info. The field named by nameAttr gets
 * a BeanPropAttrEditor seeded from the tag's fixed attribute values. initFields reseeds that
 * editor and loads the body field. getEditedAttrValues splits it back into two attribute entries.
 * Changes to the body field either update the element directly or, for an adopted element, are
 * sent to listeners as a cloned fragment.
 */
package com.m7.wide.jstudio.tags.tagedit;

import com.m7.util.ObjectUtil;
import com.m7.wide.jstudio.bind.BindDialogVarFilter;
import com.m7.wide.jstudio.bind.DataTypeFilter;
import com.m7.wide.jstudio.bind.PropertyFilter;
import com.m7.wide.jstudio.tags.AttrBinder;
import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.jstudio.tags.attredit.BeanPropAttrEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;
import com.m7.wide.tagedit.TagEditorEvent;

import java.util.Map;

public class BeanTagEditor extends DefaultTagEditor
{
  private static final String NAME_ATTR = "nameAttr";
  private static final String PROPERTY_ATTR = "propertyAttr";
  private static final String FILTER = "filter";
  private static final String PROPERTY = "property";
  private static final String BODY_ATTR = "bodyAttr";
  
  public BeanTagEditor(DocumentElement elem, TagEditInfo editInfo)
  {
    super(elem, editInfo);
  }
  
  public String getNameAttr()
  {
    // Returns null when the parameter is absent, and the bean handling below is skipped in that
    // case.
    return getTagEditInfo().getEditorParamValue(NAME_ATTR);
  }
  
  public String getPropertyAttr()
  {
    return getTagEditInfo().getEditorParamValue(PROPERTY_ATTR);
  }
  
  public String getBodyAttr()
  {
    return getTagEditInfo().getEditorParamValue(BODY_ATTR);
  }
  
  private void initBeanProp(BeanPropAttrEditor attrEditor)
  {  
    // Seeds the editor with the bean and property currently fixed on the element.
    attrEditor.setBeanPropAttr(
        ElementUtil.getFixedAttrValue(getElement(), getNameAttr()),
        ElementUtil.getFixedAttrValue(getElement(), getPropertyAttr()));
  }
  
  protected BeanPropAttrEditor createBeanPropAttrEditor(TagAttribute ta)
  {
    BeanPropAttrEditor attrEditor = new BeanPropAttrEditor(getElement(), ta);
    attrEditor.setFilter(getBeanFilter());
    
    return attrEditor;
  }
  
  protected BindDialogVarFilter getBeanFilter()
  {
    // A filter value of property yields a PropertyFilter, any other value becomes the
    // DataTypeFilter's type name, and no parameter gives DataTypeFilter with all.
    String filterName = getTagEditInfo().getEditorParamValue(FILTER);
    if (filterName != null) {
      if (PROPERTY.equals(filterName))
        return new PropertyFilter();
      else
        return new DataTypeFilter(filterName);
    }
    else
      return new DataTypeFilter("all");
  }
  
  protected AttrEditor createFieldEditor(TagAttribute ta)
  {
    // equalObjects keeps a null nameAttr parameter from throwing. Only the matching field gets the
    // bean/property editor.
    if (ObjectUtil.equalObjects(getNameAttr(), ta.getName())) {
      BeanPropAttrEditor attrEditor = createBeanPropAttrEditor(ta);
      initBeanProp(attrEditor);
      return attrEditor;
    }
    else
      return super.createFieldEditor(ta);
  }
  
  protected void initFields()
  {
    super.initFields();
    
    // Runs after the default initialization, so the field editors exist. The cast assumes the
    // nameAttr field was built by createFieldEditor.
    if (getNameAttr() != null) {
      BeanPropAttrEditor attrEditor = 
          (BeanPropAttrEditor)getAttrEditor(getNameAttr());
      initBeanProp(attrEditor);
    }
    
    if (getBodyAttr() != null) {
      AttrEditor attrEditor = getAttrEditor(getBodyAttr());
      if (attrEditor != null) {
        // The body field's value is read from the tag through AttrBinder instead of keeping the
        // default value.
        attrEditor.setValue(
            AttrBinder.getAttrValue((TagElem)getElement(), getBodyAttr()));
      }
    }
  }
  
  protected Map getEditedAttrValues()
  {
    Map map = super.getEditedAttrValues();
    // Needs both parameters. The single bean field becomes two map entries, one per attribute.
    if (map != null && getNameAttr() != null && getPropertyAttr() != null) {
      BeanPropAttrEditor editor = 
          (BeanPropAttrEditor)getAttrEditor(getNameAttr());
      boolean isEnabled = editor.isEnabled();
      
      AttributeValue beanAttr = null, propAttr = null;
      // A disabled editor maps both attributes to null. An enabled editor maps a null bean or
      // property to null for that entry alone.
      if (isEnabled) {
        beanAttr = editor.getBeanAttr() != null ? 
          new AttributeValue(editor.getBeanAttr()) : null;
        propAttr = editor.getPropAttr() != null ?  
          new AttributeValue(editor.getPropAttr()) : null;
      }

      map.put(getNameAttr(), beanAttr);
      map.put(getPropertyAttr(), propAttr);
    }
    
    return map;
  }

  protected void fieldChanged(AttrEditor attrEditor)
  {
    if (getBodyAttr() != null && (getBodyAttr().equals(attrEditor.getAttribute().getName()))) {
      // An adopted element is not changed in place: a clone carries the new value and goes to
      // listeners as a document fragment.
      if (getElement().isAdopted()) {
        DocumentElement dup = (DocumentElement)getElement().clone();
        AttrBinder.setAttrValue((TagElem)dup, null, attrEditor.getValue());
        TagEditorEvent event = new TagEditorEvent(this);
        event.setDocFragment(new DocFragmentElem(dup));
        fireTagEditorEvent(event);
      }
      else
        AttrBinder.setAttrValue((TagElem)getElement(), null, attrEditor.getValue());
      // Returning here skips the default change handling for the body field.
      return;
    }
    
    super.fieldChanged(attrEditor);
  }
}
