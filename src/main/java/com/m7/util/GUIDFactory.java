/*
 * Builds identifier strings from an optional prefix, the current time in hex and a random long in
 * hex, joined by underscores.
 */
package com.m7.util;

import java.util.Random;

public class GUIDFactory {

    private static Random m_RandomGenerator;

    public static final String createGUID(String simpleName) {
        StringBuffer guid  = new StringBuffer();
        // With a null prefix the result starts with the underscore.
        if (simpleName != null) {
            guid.append(simpleName);
        }
        guid.append("_" + Long.toHexString(System.currentTimeMillis()));
        guid.append("_" + acquireRandomString());
        return guid.toString();
    }

    public static final String createGUID() {
        return createGUID(null);
    }

    private static String acquireRandomString() {
        // Locking on the class ensures concurrent first callers create only one shared Random.
        synchronized (GUIDFactory.class) {
            if (m_RandomGenerator == null) {
                m_RandomGenerator = new Random();
            }
            return Long.toHexString(m_RandomGenerator.nextLong());
        }
    }
}
