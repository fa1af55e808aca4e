package com.m7.util;

/**
 * A class for storing method signature information. The signature contains the name of the method 
 * the returned type, the parameters type and optionaly the parameters names. All the types are 
 * store using their java signature (eg. int[] is [I etc.).
 */
public class MethodInfo {
    
    private String mMethodName;
    private String mReturnTypeName;
    private String[] mParamTypeNames;
    private String[] mParamNames;

    /** Creates a new instance of MethodInfo */
    public MethodInfo(String methodName, String returnType, String[] paramTypes) {
        // The method name is set after delegating. Without one, getDisplaySignature prints
        // "<methodName>".
        this(returnType, paramTypes);
        mMethodName = methodName;
    }

    /**
     * Arrays are stored as given, not copied. paramTypes must be non-null for getDisplaySignature
     * to work.
     */
    public MethodInfo(String returnType, String[] paramTypes) {
        mReturnTypeName = returnType;
        mParamTypeNames = paramTypes;
    }

    /**
     * The arrays are shared with mi, not cloned, so changing an element through one instance shows
     * in the other.
     */
    public MethodInfo(MethodInfo mi) {
        mMethodName = mi.getMethodName();
        mReturnTypeName = mi.getReturnedType();
        mParamTypeNames = mi.getParmTypes();
        mParamNames = mi.getParamNames();
    }

    public String getMethodName() {
         return mMethodName;
    }

    public void setMethodName(String name) {
        mMethodName = name;
    }

    /**
     * Returns the signature of the return type.
     */
    public String getReturnedType() {
        return mReturnTypeName;
    }

    /**
     * Returns an array with the signature of each parameter type.
     */
    public String[] getParmTypes() {
        return mParamTypeNames;
    }

    public void setParamNames(String[] names) {
        // When names are present, they must match the parameter types one to one. This is checked
        // only when assertions are enabled.
        assert names == null || names.length == getParmTypes().length;
        mParamNames = names;
    }

    /**
     * Returns an array of parameter names. Can be null if names are not available.
     */
    public String[] getParamNames() {
        return mParamNames;
    }

    /**
     * Returns a signature in a Java-like syntax (eg. void foo(java.lang.String)).
     *
     * @param fullParamTypes Whether to display the fully qualified param type names
     */
    public String getDisplaySignature(boolean fullParamTypes) {
        StringBuffer buffer = new StringBuffer();
        // return type
        buffer.append(TypeUtil.displayName(mReturnTypeName));
        buffer.append(' ');
        // method name
        buffer.append((mMethodName != null) ? mMethodName : "<methodName>");
        buffer.append('(');
        // parameters
        for (int i=0; i<mParamTypeNames.length; i++) {
            if (i != 0) {
                buffer.append(", ");
            }
            String typeName = TypeUtil.displayName(mParamTypeNames[i]);
            // The short form keeps only the text after the last dot, so java.lang.String is shown
            // as String.
            if (!fullParamTypes) {
                typeName = ObjectUtil.getClassName(typeName);
            }
            buffer.append(typeName);
        }
        buffer.append(')');
        return buffer.toString();
    }

}
