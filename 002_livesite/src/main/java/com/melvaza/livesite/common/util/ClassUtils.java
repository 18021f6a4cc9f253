package com.melvaza.livesite.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A class for handling class name conversion to members of the class
 */
public final class ClassUtils
{
    /** Prevent instantiation */
    protected ClassUtils()
    {
        //do not create instances
    }

    /**
     * Given a class, returns the base name of that class. For instance, if the class is CI.Some.Parent,
     * the base name will be Parent.
     * 
     * @param clazz The class
     * @return The base name
     */
    public static String getBaseName(final Class clazz)
    {
        return clazz.getName().replaceFirst(".*\\.(.*)$", "$1");
    }

    /**
     * Get the method which returns nothing from the class specified
     *
     * @param obj the object to get the  method from
     * @param name the method name by which to search
     * @param params the parameters to pass to the method
     * @return Method the method object
     */
    public static Method getMethod(final Object obj,
                                   final String name,
                                   final Class[] params)
    {
        return getMethod(obj, name, params, void.class);
    }

    public static Method getMethod(final Object obj,
                                   final String name,
                                   final Class[] params,
                                   final Class returnType)
    {
        Method method = null;

        try
        {
            method = obj.getClass().getMethod(name, params);

            //if a return type was specified, it must match the method's return type (careful with void vs Void)
            final Class methodReturnType = method.getReturnType();
            if ((returnType != null) && !returnType.equals(methodReturnType))
            {
                throw new RuntimeException("Invalid method return type: "
                                           + returnType.getName()
                                           + ", for method: "
                                           + method.getName()
                                           + ". Required return type is: "
                                           + (methodReturnType.equals(void.class) ? "void" : methodReturnType.getName()));
            }

            return method;
        }
        catch (final NoSuchMethodException nsme)
        {
            throw new RuntimeException("getMethod: could not find method in class: "
                                       + name
                                       + ", class: "
                                       + obj.getClass().getName(),
                                       nsme);
        }
    }

    /**
     * Executes the method specified on the given object
     *
     * @param obj the object on which to execute the method
     * @param method the method to run
     * @param params the parameters to pass to the method
     * @return Object of the result of the function, can be null
     */
    public static Object executeMethod(final Object obj,
                                       final Method method,
                                       final Object[] params)
    {
        Object ret = null;

        try
        {
            ret = method.invoke(obj, params);
            return ret;
        }
        catch (final IllegalAccessException iae)
        {
            throw new RuntimeException("No access to invoke method: "
                                       + method.getName(),
                                       iae);
        }
        catch (final InvocationTargetException ite)
        {
            throw new RuntimeException("Could not invoke method: "
                                       + method.getName()
                                       + ", reason: "
                                       + ite.getTargetException().getMessage(),
                                       ite);
        }
    }

    /**
     * Get the class from the string value
     *
     * @param className the className by which to search
     * @return Class the class object
     */
    public static Class getClass(final String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (final Exception e)
        {
            throw new RuntimeException("Class not found: " + className, e);
        }
    }

    /**
     * Get the class from the string value, using a specific class loader
     *
     * @param className The class name by which to search
     * @param loader The classloader to use
     * @return Class the class object
     */
    public static Class getClass(final String className,
                                 final ClassLoader loader)
    {
        try
        {
            return loader.loadClass(className);
        }
        catch (final Exception e)
        {
            throw new RuntimeException("Class not found: " + className, e);
        }
    }

    /**
     * Check to be sure that the superclass specified is indeed a parent of the given
     * class.
     *
     * @param clazz the class to check
     * @param superclass the alleged parent of the class
     * @throws RuntimeException if the class is not compatible with the parent
     */
    public static void checkSuperclass(final Class clazz,
                                       final Class superclass)
        throws RuntimeException
    {
        if (!superclass.isAssignableFrom(clazz))
        {
            throw new RuntimeException("Class not compatible: "
                                       + clazz.getName()
                                       + " must inherit or implement "
                                       + superclass.getName());
        }
    }

    /**
     * Instantiate the class and return the object. The class must have a zero-argument constructor (the default)
     *
     * @param className the name of the class to be instantiated
     * @return instance of the className requested
     */
    public static Object newInstance(final String className)
    {
        return newInstance(ClassUtils.getClass(className));
    }

    /**
     * Instantiate the class and return an object using a particular class loader.
     * The class must be compatible with no-arg construction.
     *
     * @param className The name of the class to be instantiated
     * @param loader The class loader to use
     * @return Object An instance of the indicated class
     */
    public static Object newInstance(final String className,
                                     final ClassLoader loader)
    {
        return newInstance(ClassUtils.getClass(className, loader));
    }
    
    /**
     * Instantiate the class and return the object. The class must have a zero-argument constructor (the default)
     *
     * @param clazz the class to be instantiated
     * @return instance of the clazz requested
     */
    public static Object newInstance(final Class clazz)
    {
        Object obj = null;

        try
        {
            obj = clazz.newInstance();
            return obj;
        }
        catch (final InstantiationException e)
        {
            throw new RuntimeException("Could not instantiate class: "
                                       + clazz.getName(),
                                       e);
        }
        catch (final IllegalAccessException e)
        {

            throw new RuntimeException("Could not instantiate class: "
                                       + clazz.getName(),
                                       e);
        }
    }

    /**
     * Instantiate the class and return the object. The class must have a constructor
     * which matches the funciton signature of the parameters passed in.
     *
     * @param className the name of the class to be instantiated
     * @param constructorParamTypes the class types of the construscor params
     * @param constructorParamValues the values of the constructor
     * @return instance of the className requested
     */
    public static Object newInstance(final String className,
                                     final Class[] constructorParamTypes,
                                     final Object[] constructorParamValues)
    {
        return newInstance(ClassUtils.getClass(className),
                           constructorParamTypes,
                           constructorParamValues);
    }

    /**
     * Instantiate the class and return the object. The class must have a constructor
     * which matches the funciton signature of the parameters passed in.
     *
     * @param clazz the class to be instantiated
     * @param constructorParamTypes the class types of the construscor params
     * @param constructorParamValues the values of the constructor
     * @return instance of the class requested
     */
    public static Object newInstance(final Class clazz,
                                     final Class[] constructorParamTypes,
                                     final Object[] constructorParamValues)
    {
        Object obj = null;

        try
        {
            final Constructor ctor = clazz.getConstructor(constructorParamTypes);

            obj = ctor.newInstance(constructorParamValues);
            return obj;
        }
        catch (final InstantiationException e)
        {
            throw new RuntimeException("Could not instantiate class: "
                                       + clazz.getName(),
                                       e);
        }
        catch (final IllegalAccessException e)
        {
            throw new RuntimeException("Could not instantiate class: "
                                       + clazz.getName(),
                                       e);
        }
        catch (final NoSuchMethodException e)
        {
            throw new RuntimeException("Could not instantiate class: "
                                       + clazz.getName(),
                                       e);
        }
        catch (final InvocationTargetException e)
        {
            throw new RuntimeException("Could not instantiate class: "
                                       + clazz.getName(),
                                       e);
        }
    }
}
