/*
 * Two-page wizard that inserts a form tag. FieldPage picks bean fields, InputTypePage assigns an
 * input control to each one, and getFragment turns that list into a document fragment through a
 * FormGenerator supplied by the subclass. The wizard holds the state both pages share: the form
 * bean reference and the ordered list of InputFieldInfo. FieldPage writes the list when it exits,
 * and InputTypePage copies it on entry and writes its reordered, edited copy back on exit.
 * Changing the bean reference discards the list.
 */
package com.m7.wide.jstudio.tags.form;

import com.m7.swing.wizard.Wizard;
import com.m7.util.ObjectUtil;
import com.m7.wide.eclipse.NitroxResourceUtil;
import com.m7.wide.jstudio.resources.ResourceKeys;
import com.m7.wide.mldoc.DocFragmentElem;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.generator.FormGenerator;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.ValueReference;

import java.awt.Dimension;
import java.util.List;

public abstract class FormWizard extends Wizard
{
    private TagElem mFormElem;
    private FieldPage mFieldPage;
    private InputTypePage mInputTypePage;
    private ValueReference mFormBeanValRef;
    /**
     * Ordered InputFieldInfo list shared between the pages. It is null until set, and
     * setFormBeanValRef clears it whenever the bean changes.
     */
    private List mInputFieldsInfo;
    
    /**
     * These labels are both shown in the combo box and matched with equals in getFragment, so each
     * one must stay distinct from the others.
     */
    static final String TEXT_FIELD_INPUT_TYPE = "Text Field";
    static final String TEXT_AREA_INPUT_TYPE = "Text Area";
    static final String PASSWORD_INPUT_TYPE = "Password Field";
    static final String CHECKBOX_INPUT_TYPE = "Check Box";
    static final String MENU_INPUT_TYPE = "Menu";
    static final String RADIOS_INPUT_TYPE = "Radio Group";
    static final String CHECKBOXES_INPUT_TYPE = "Check Box Group";
    static final String LIST_INPUT_TYPE = "List";
    
    /**
     * Choices offered for non-enumerable fields. The first entry, Text Field, is the default such
     * fields start with.
     */
    static final String[] SINGLE_INPUT_TYPES = 
        { TEXT_FIELD_INPUT_TYPE, TEXT_AREA_INPUT_TYPE , PASSWORD_INPUT_TYPE, 
          CHECKBOX_INPUT_TYPE, MENU_INPUT_TYPE, RADIOS_INPUT_TYPE, 
          LIST_INPUT_TYPE};
    
    /**
     * Choices offered for enumerable fields. The first entry, Check Box Group, is their default.
     * Menu and List appear in both this array and SINGLE_INPUT_TYPES.
     */
    static final String[] MULTI_INPUT_TYPES = 
        { CHECKBOXES_INPUT_TYPE, LIST_INPUT_TYPE, MENU_INPUT_TYPE};
    
    /**
     * Same order as the generator codes used in getFragment: index plus one gives the code, so
     * Radio Group at index 5 maps to 6.
     */
    static final String[] ALL_INPUT_TYPES = 
        { TEXT_FIELD_INPUT_TYPE, TEXT_AREA_INPUT_TYPE , PASSWORD_INPUT_TYPE, 
          CHECKBOX_INPUT_TYPE, MENU_INPUT_TYPE, RADIOS_INPUT_TYPE, 
          CHECKBOXES_INPUT_TYPE, LIST_INPUT_TYPE};
    
    public FormWizard(TagElem formElem, String helpId)
    {
        mFormElem = formElem;

        String title = NitroxResourceUtil.getInstance().getMessage(
                ResourceKeys.baseName(), "insertTagDlgTitle", 
                formElem.getTagDefinition().getDisplayName());
        
        setWindowTitle(title);
        setHelpId(helpId);
        addPages();
    }

    protected void addPages()
    {
        // Page order matters: the list that FieldPage produces in exited is what InputTypePage
        // reads in entering.
        mFieldPage = new FieldPage(mFormElem);
        addPage(mFieldPage);

        mInputTypePage = new InputTypePage(mFormElem);
        addPage(mInputTypePage);
    }

    protected TagElem getFormElem()
    {
        return mFormElem;
    }
    
    public ValueReference getFormBeanValRef()
    {
        // The bean must be set before anything reads it. With assertions enabled, a null value
        // fails here.
        assert mFormBeanValRef != null;
        return mFormBeanValRef;
    }
    
    public void setFormBeanValRef(ValueReference valRef)
    {
        // Setting the same bean again keeps the list. A different bean clears it, because the
        // listed fields belong to the old bean.
        if(ObjectUtil.equalObjects(valRef, mFormBeanValRef))
            return;

        mFormBeanValRef = valRef;
        mInputFieldsInfo = null;
    }
    
    protected List getInputFieldsInfo()
    {
        return mInputFieldsInfo;
    }
    
    protected void setInputFieldsInfo(List list)
    {
        mInputFieldsInfo = list;
    }
        
    protected abstract FormGenerator createFormGenerator(
            FormGenerator.InputFieldGenInfo[] genInfo);
    
    public DocFragmentElem getFragment()
    {
        List inputFields = getInputFieldsInfo();
        // A null or empty list yields a fragment that holds only the form element, with no input
        // fields.
        if(inputFields != null && !inputFields.isEmpty())
        {
            FormGenerator.InputFieldGenInfo[] genInfo = 
                new FormGenerator.InputFieldGenInfo[inputFields.size()];
            
            for(int i = 0; i < genInfo.length; i++)
            {
                InputFieldInfo ifi = (InputFieldInfo)inputFields.get(i);
                String inputType = ifi.getInputType();
                    
                // Generator input type codes: 1 = text field ... 8 = list
                int genInputType = 1;
                
                // Labels map to codes in ALL_INPUT_TYPES order; for example, Check Box Group gives
                // 7. An unknown label keeps code 1 and fails the assertion when assertions are
                // enabled.
                if(inputType.equals(TEXT_FIELD_INPUT_TYPE))
                    genInputType = 1;
                else if(inputType.equals(TEXT_AREA_INPUT_TYPE))
                    genInputType = 2;
                else if(inputType.equals(PASSWORD_INPUT_TYPE))
                    genInputType = 3;
                else if(inputType.equals(CHECKBOX_INPUT_TYPE))
                    genInputType = 4;
                else if(inputType.equals(MENU_INPUT_TYPE))
                    genInputType = 5;
                else if(inputType.equals(RADIOS_INPUT_TYPE))
                    genInputType = 6;
                else if(inputType.equals(CHECKBOXES_INPUT_TYPE))
                    genInputType = 7;
                else if(inputType.equals(LIST_INPUT_TYPE))
                    genInputType = 8;
                else
                    assert false;
                
                FormGenerator.InputFieldGenInfo ifgi = 
                    new FormGenerator.InputFieldGenInfo(ifi.getValRef(), 
                        genInputType);
                
                genInfo[i] = ifgi;
            }
        
            // The concrete subclass supplies the generator that renders the coded fields.
            FormGenerator generator = createFormGenerator(genInfo);
            return generator.getFragment();
        }
        else
        {
            return new DocFragmentElem(getFormElem());
        }
    }
    
    public boolean performFinish()
    {
        // No fragment is built here. The fragment comes only from calling getFragment.
        return canFinish();
    }
    
    public Dimension getPreferredPageDimension()
    {
        return new Dimension(480, 240);
    }
    
    /**
     * One row of the input-type table: a chosen field, whether its type is enumerable, and its
     * current input-type label. Equality compares only the value reference, so two entries for the
     * same field are equal whatever their input types.
     */
    public static class InputFieldInfo
    {
        private ValueReference mValRef;
        private String mInputType;
        private boolean mIsMultiple;
        
        public InputFieldInfo(ValueReference valRef)
        {
            mValRef = valRef;
            DataType.Field field = valRef.getField();
            mIsMultiple = field.getType().isEnumerable();
            
            // Default precedence: a boolean type wins, then a field name starting with "password",
            // else the first entry of MULTI_INPUT_TYPES or SINGLE_INPUT_TYPES. For example, a
            // boolean named passwordSaved gets Check Box, and a non-boolean enumerable field named
            // passwords gets Password Field.
            mInputType = mIsMultiple ? MULTI_INPUT_TYPES[0] : SINGLE_INPUT_TYPES[0];
            if(field.getType().isBoolean())
                mInputType = CHECKBOX_INPUT_TYPE;
            else if(field.getName().startsWith("password"))
                mInputType = PASSWORD_INPUT_TYPE;
        }

        public ValueReference getValRef()
        {
            return mValRef;
        }
            
        public String getInputType()
        {
            return mInputType;
        }
        
        public void setInputType(String input)
        {
            mInputType = input;
        }
        
        public boolean isMultiple()
        {
            return mIsMultiple;
        }
        
        public boolean equals(Object obj)
        {
            if(obj instanceof InputFieldInfo)
            {
                InputFieldInfo ito = (InputFieldInfo)obj;
                return ObjectUtil.equalObjects(mValRef, ito.mValRef);
            }
            else
                return false;
        }
    }
}
