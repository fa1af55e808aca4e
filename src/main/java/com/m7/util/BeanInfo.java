package com.m7.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeanInfo extends TypeInfo
{
    // -------------------------------------------------------------------------
    // Constants.


    public static final int PROPERTY_ACCESS_READ = 1;
    /**
     * The access values act as bit flags. FULL is READ | WRITE (1 | 2 = 3), so a test such as
     * (access & PROPERTY_ACCESS_WRITE) != 0 covers both WRITE and FULL.
     */
    public static final int PROPERTY_ACCESS_WRITE = 2;
    public static final int PROPERTY_ACCESS_FULL = 3;


    // -------------------------------------------------------------------------
    // Constructors.


    public BeanInfo(String typeName)
    {
        super(typeName);
    }

    
    public BeanInfo(String typeName, String superType, String[] interfaceTypes)
    {
        super(typeName, superType, interfaceTypes);
    }


    // -------------------------------------------------------------------------
    // Public methods.


    /**
     * Records a constant definition in this type.
     * 
     * @param constName      Constant name.
     * @param constValueStr  Constant value represented as string.
     */
    public void addConstant(String constName, String constValueStr)
    {
        // The maps are created on first use. Until then, getConstantNames and getConstantValue
        // return null rather than an empty result. Adding the same name again replaces its value.
        if (mConstants == null)
            mConstants = new HashMap();
        mConstants.put(constName, constValueStr);
    }


    /**
     * Returns names of constants in this type.
     * 
     * @return Collection of constant names.
     */
    public Collection getConstantNames()
    {
        if (mConstants == null)
            return null;
        return mConstants.keySet();
    }


    /**
     * Returns constant value of the specified constant.
     *
     * @param constName  Constant name.
     * @return Constant value represented as string.
     */
    public String getConstantValue(String constName)
    {
        if (mConstants == null)
            return null;
        return (String) mConstants.get(constName);
    }


    /**
     * Records a property definition in this type.
     * 
     * @param propertyName  Property name.
     * @param propertyType  Property type name.
     * @param propertyDimension  Number of array dimensions.
     * @param propertyAccess  Access type of the property.
     */
    public void addProperty(String propertyName, String propertyType, int propertyDimension, int propertyAccess)
    {
        // mProperties and mPropNames are always created together, so mPropNames is non-null
        // exactly when mProperties is.
        if (mProperties == null) 
        {
            mProperties = new HashMap();
            mPropNames = new ArrayList();            
        }
        PropertyInfo propertyInfo = new PropertyInfo(propertyName, propertyType, propertyDimension, propertyAccess);
        // Adding a name that already exists replaces its PropertyInfo but appends the name a
        // second time. getPropertyNames can therefore list a name twice, in the order the names
        // were added.
        mProperties.put(propertyName, propertyInfo);
        mPropNames.add(propertyName);
    }


    /**
     * Returns names of all properties in this type.
     * 
     * @return Collection of property names.
     */ 
    public Collection getPropertyNames()
    {
        // Returns the live list, not a copy, or null before any property is added. A caller that
        // modifies it changes this BeanInfo.
        return mPropNames;
    }


    protected PropertyInfo getPropertyInfo(String propertyName)
    {
        if (mProperties == null)
            return null;

        PropertyInfo propertyInfo =
            (PropertyInfo) mProperties.get(propertyName);
        if (propertyInfo == null)
            return null;

        return propertyInfo;
    }


    /** 
     * Returns type of a property.
     * 
     * @param propertyName  Property name.
     * @return Type name.
     */
    public String getPropertyType(String propertyName)
    {
        PropertyInfo propertyInfo = getPropertyInfo(propertyName);
        if (propertyInfo == null)
            return null;
        return propertyInfo.getPropertyType();
    }


    /**
     * Returns index dimension of a property.
     * 
     * @param propertyName  Property name.
     * @return Index dimension (zero is scalar).
     */
    public int getPropertyDimension(String propertyName)
    {
        PropertyInfo propertyInfo = getPropertyInfo(propertyName);
        // -1 marks an unknown property, which keeps it distinct from 0, a scalar.
        if (propertyInfo == null)
            return -1;
        return propertyInfo.getPropertyDimension();
    }


    /**
     * Returns access type of a property.
     * 
     * @param propertyName  Property name.
     * @return Constant indicating type of access allowed to property.
     */
    public int getPropertyAccess(String propertyName)
    {
        PropertyInfo propertyInfo = getPropertyInfo(propertyName);
        // -1 marks an unknown property. Known properties hold whatever value was passed to
        // addProperty, normally one of the PROPERTY_ACCESS constants.
        if (propertyInfo == null)
            return -1;
        return propertyInfo.getPropertyAccess();
    }


    /**
     * Records a method definition in this type.
     * 
     * @param methodInfo  Description of the method.
     * @param methodBody   The method body.
     */
    public void addMethod(MethodInfo methodInfo, String methodBody)
    {
        if (mMethods == null)
            mMethods = new HashMap();
        // MethodInfo is the hash key, so lookups rely on its equals and hashCode. Adding a
        // description equal to an existing one replaces the stored body.
        mMethods.put(methodInfo, methodBody);
    }
    
    
    /**
     * Returns method descriptions of all methods in this type.
     * 
     * @return Collection of description objects of methods.
     */
    public Collection getMethodDescriptions()
    {
        if (mMethods == null)
            return null;
        // Returns the live key set of the method map. Iteration order is the unspecified order of
        // a HashMap, not the order of addition.
        return mMethods.keySet();
    }


    public String getMethodBody(MethodInfo methodInfo)
    {
        if (mMethods == null)
            return null;
        return (String) mMethods.get(methodInfo);
    }
    
    
    // -------------------------------------------------------------------------
    // Instance variables.
    
    
    private Map mProperties;
    private List mPropNames;
    private Map mConstants;
    private Map mMethods;

    
    // -------------------------------------------------------------------------
    // Class definition.

    
    public class PropertyInfo
    {
        public PropertyInfo(String propertyName, String propertyType, int propertyDimension, int propertyAccess)
        {
            mPropertyName = propertyName;
            mPropertyType = propertyType;
            mPropertyDimension = propertyDimension;
            mPropertyAccess = propertyAccess;
        }


        public boolean isIndexed()
        {
            // Any positive dimension counts as indexed. For example, 2 describes a two-dimensional
            // array property.
            return mPropertyDimension > 0;
        }
        

        public String getPropertyName()
        {
            return mPropertyName;
        }


        public String getPropertyType()
        {
            return mPropertyType;
        }
                

        public int getPropertyDimension()
        {
            return mPropertyDimension;
        }


        public int getPropertyAccess()
        {
            return mPropertyAccess;
        }
        

        String mPropertyName;
        String mPropertyType;
        int mPropertyDimension;
        int mPropertyAccess;
    }
    
}
