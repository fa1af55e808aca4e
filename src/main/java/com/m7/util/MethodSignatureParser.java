/*
 * Splits a Java-like signature such as "void foo(int, java.lang.String)" into return type, method
 * name and parameter types, all within the constructor, so the getters only read stored results.
 * Null text, a leading space or no space, or a missing opening or later closing parenthesis leaves
 * every field null.
 */
package com.m7.util;

import java.util.List;

public class MethodSignatureParser {

    private String mMethodName;
    private String mReturnType;
    private String[] mParameterTypes;

    public MethodSignatureParser(String signature) {
        if (signature == null) {
            return;
        }

        // First spaces separates the return type from the method name
        // -> so find the first one using the fact the return type is composed of a one 
        // single word.

        int endReturnTypeIndex = signature.indexOf(' ');
        // Zero means the text starts with a space, so there is no return type word.
        if (endReturnTypeIndex <= 0) {
            return;
        }
        int methodNameIndex = StringUtil.skipWhiteSpaces(signature, endReturnTypeIndex);
        
        int firstParIndex = signature.indexOf('(', methodNameIndex);
        if (firstParIndex < 0) {
            return;
        }
        
        int lastParIndex = signature.indexOf(')', firstParIndex+1);
        if (lastParIndex < 0) {
            return;
        }

        // The return type is everything before the first space, so it must be one word.
        mReturnType = signature.substring(0, endReturnTypeIndex);
        mMethodName = signature.substring(methodNameIndex, firstParIndex).trim();

        // Split parameters
        String paramTypesStr = signature.substring(firstParIndex+1, lastParIndex);
        List list = StringUtil.strToList(paramTypesStr, ',', true);
        if (list != null) {
            mParameterTypes = (String[])list.toArray(new String[list.size()]);
        } else {
            mParameterTypes = new String[0];
        }

    }

    public String getMethodName() {
        return mMethodName;
    }

    public String getReturnType() {
        return mReturnType;
    }

    public String[] getParameterTypes() {
        return mParameterTypes;
    }

    /**
     * Return an array of JNI-compatible parameter types.
     */
    public String[] getJniParameterTypes() {

        // Null means the constructor gave up parsing.
        if (mParameterTypes == null) {
            return null;
        }
        String[] types = new String[mParameterTypes.length];
        for (int i=0, n=types.length; i<n; i++) {
            types[i] = TypeUtil.signatureToJniName(mParameterTypes[i]);
        }
        return types;
    }

}
