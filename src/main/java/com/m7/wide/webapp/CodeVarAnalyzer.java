package com.m7.wide.webapp;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Implemented by a web app plug-in that can analyze scripting code (Java) and identify variables
 * definitions within that code.
 */

public interface CodeVarAnalyzer
{
    /**
     * Returns a list of {@link CodeVarAnalyzer.VarDefinition var definitions} in this code block.
     *
     * @param codeText A block of scripting code.
     * @return a list of variable definitions
     * @see VarDefinition
     */
    public List getVarDefinitions(String codeText);

    /**
     * Returns a list of markers whose tokenValue is the string literal value that
     * may be returned from the given method.  For example, in a Struts 1 action, "success"
     * is a typical String literal for the return value.
     *
     *  @param method The method to analyze.
     *  @param webapp The web app the method belongs to.
     *  @return a list of markers
     */
    public List getReturnStringLiterals(Method method, WebApp webapp);

    /**
     * A variable definition.
     */
    public final static class VarDefinition
    {
        /** The variable name. */
        public final String mName;
        /** The variable type. */
        public final String mType;
        /** The marker's offset in the scripting code. */
        public final int mOffset;
        /** The marker's len. */
        public final int mLen;


        /**
         * Constructs a variable definition.
         */
        public VarDefinition(String name, String type, int offset, int len)
        {
            // Name and type must be non-null because toString prints them; offset and length are
            // stored without any range check.
            assert name != null;
            assert type != null;
            mName = name;
            mType = type;
            mOffset = offset;
            // Offset and length locate the definition in the code text given to getVarDefinitions,
            // e.g. offset 10 and length 4 cover characters 10 to 13.
            mLen = len;
        }

        /**
         * Returns "<name> (<type>)".
         */
        public String toString() { return mName + " (" + mType + ")"; }
    }

}
