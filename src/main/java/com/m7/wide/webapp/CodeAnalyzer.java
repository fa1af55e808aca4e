/*
 * Declares a plugin hook that builds a MethodTypeFinder for one method of a web app, or returns
 * null when the plugin cannot handle it, together with the value class MethodDesc that names such
 * a method by its declaring type, method name and parameter type names. MethodDesc compares all
 * three parts, parameters position by position, and hashes only from those same parts, so equal
 * descriptors hash alike and can serve as map or set keys.
 */
package com.m7.wide.webapp;

import com.m7.util.ObjectUtil;

import java.util.Arrays;

public interface CodeAnalyzer
{
    /**
     * Plugin method for creating a MethodTypeFinder for the given method in the web app.
     *
     * @return a valid MethodTypeFinder instance or null if this plugin cannot
     *         handle the method
     */
    public MethodTypeFinder createTypeFinder(MethodDesc method, WebApp webApp);

    class MethodDesc
    {
        public final String mType;
        public final String mMethodName;
        public final String[] mParamTypes;

        /**
         * Shared empty array that callers can pass as paramTypes for a method with no parameters.
         */
        public static final String[] VOID = new String[0];

        public MethodDesc(String type, String methodName, String[] paramTypes)
        {
            assert type != null;
            assert methodName != null;
            assert paramTypes != null;
            mType = type;
            mMethodName = methodName;
            mParamTypes = paramTypes;
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof MethodDesc) || obj == null) {
                return false;
            }

            MethodDesc that = (MethodDesc)obj;
            if (!ObjectUtil.equalObjects(mMethodName, that.mMethodName)  ||
                !ObjectUtil.equalObjects(mType, that.mType)              ||
                mParamTypes.length != that.mParamTypes.length) {
                   return false;
            }
            // Lengths already match at this point, so indexing that.mParamTypes by i stays in
            // range.
            for (int i = 0; i < mParamTypes.length; ++i) {
                if (!ObjectUtil.equalObjects(mParamTypes[i], that.mParamTypes[i])) {
                    return false;
                }
            }
            return true;
        }

        public int hashCode()
        {
            // Weights the type hash by 4 and the name hash by 2, then adds the array's content
            // hash.
            return mType.hashCode()*4 + mMethodName.hashCode()*2 + Arrays.hashCode(mParamTypes);
        }
    }
}
