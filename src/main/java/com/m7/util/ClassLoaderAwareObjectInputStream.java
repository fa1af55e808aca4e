package com.m7.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that resolves the classes of the objects it reads through a given class
 * loader.
 */
public class ClassLoaderAwareObjectInputStream extends ObjectInputStream
{
    public ClassLoaderAwareObjectInputStream(InputStream in, ClassLoader loader) throws IOException
    {
        super(in);
        mLoader = loader;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        try
        {
            return Class.forName(desc.getName(), false, mLoader);
        }
        catch (ClassNotFoundException e)
        {
            return super.resolveClass(desc);
        }
    }

    private ClassLoader mLoader;
}
