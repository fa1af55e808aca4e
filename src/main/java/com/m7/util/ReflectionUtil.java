package com.m7.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {

    /**
     * Only public constructors are considered. Parameter types are matched against Class.getName,
     * so primitives appear as "int" and arrays in JVM form, such as "[I".
     */
    public static Constructor findConstructor(ClassLoader loader, String className, String[] paramTypes) throws ClassNotFoundException, NoSuchMethodException {
        Class c = loader.loadClass(className);
        Constructor[] constructors = c.getConstructors();
        for( int i=0; i<constructors.length; i++) {
            Constructor constructor = constructors[i];
            if (equalsParams(constructor.getParameterTypes(), paramTypes)) {
                return constructor;
            }
        }
        throw new NoSuchMethodException("The constructor for the class " + className + " could not be found.");
    }
    
    public static Field findField(ClassLoader loader, String className, String fieldName) throws ClassNotFoundException, NoSuchFieldException {
        Class c = loader.loadClass(className);
        // getField finds public fields, including inherited ones, and throws NoSuchFieldException
        // when none matches.
        Field field = c.getField(fieldName);
        if (field != null) {
            return field;
        }
        throw new NoSuchFieldException("The field " + fieldName + " for the class " + className + " could not be found.");
    }

    public static Method findMethod(ClassLoader loader, String className, String methodName, String[] paramTypes) throws ClassNotFoundException, NoSuchMethodException {
        Class c = loader.loadClass(className);
        // getMethods covers public methods, including inherited ones. The first match in array
        // order is returned, and that order is not specified.
        Method[] methods = c.getMethods();
        for( int i=0; i<methods.length; i++) {
            Method method = methods[i];
            if (methodName.equals(method.getName()) && equalsParams(method.getParameterTypes(), paramTypes)) {
                return method;
            }
        }
        throw new NoSuchMethodException("The method " + methodName + " in the class " + className + " could not be found.");
    }
    
    public static Method findMethod(ClassLoader loader, Class cl, String methodName, String[] paramTypes) throws ClassNotFoundException, NoSuchMethodException {
        // The class is loaded again by name through loader, so cl supplies only its name. A
        // different loader may resolve a different Class.
        return findMethod(loader, cl.getName(), methodName, paramTypes);
    }
    
    /**
     * Invokes the specified method on the specified object with the specified arguments
     * and returns its result.
     * @param obj the object on which the method is invoked
     * @param methodName the method to invoke
     * @param paramTypes list of parameter types
     * @param paramValues list of parameter values
     * @return result of the invoked method
     * @throws Exception if any error occurs calling the method
     */
    public static Object invoke(Object obj, String methodName, Class[] paramTypes, Object[] paramValues) throws Exception {
        // The method found may be private or protected in a superclass, so access is opened before
        // invoking.
        Method method = findDeclaredMethod(obj, methodName, paramTypes);
        // Make sure method is visible (it can be in superclasses)
        if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        return method.invoke(obj, paramValues);
    }
    
    /**
     * Finds the specified method on the specified object with the specified list of
     * parameters types. In case the method cannot be found in the object class,
     * the parents classes are scanned and searched for the specified method.
     * @param obj the object in which to search for the method
     * @param methodName the method name to look for 
     * @param paramTypes the method parameters types to look for
     * @return the method found
     * @throws NoSuchMethodException in case the method could not be found 
     */
    public static Method findDeclaredMethod(Object obj, String methodName, Class[] paramTypes) throws NoSuchMethodException {
        // Searches from obj's own class upward; the first class that declares an exact parameter
        // match wins. Once the chain is exhausted, the last NoSuchMethodException is rethrown.
        Class c = obj.getClass();
        while(c != null) {
            try {
                return c.getDeclaredMethod(methodName, paramTypes);
            }
            catch(NoSuchMethodException e) {
                c = c.getSuperclass();
                if(c == null) {
                    throw e;
                }
            }
        }
        return null;
    }
    
    private static boolean equalsParams(Class[] classes, String[] names) {
        // A null names array matches only no-argument signatures.
        if (names == null) {
            // The classes array must be empty
            return classes.length == 0;
        }
        
        if (names.length != classes.length) {
            return false;
        }
        
        for( int t=0; t<classes.length; t++) {
            Class cl = classes[t];
            String name = names[t];
            if (!cl.getName().equals(name)) {
                return false;
            }
        }
        // All types match
        return true;
    }
}
