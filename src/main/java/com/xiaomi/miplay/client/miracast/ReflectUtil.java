package com.xiaomi.miplay.client.miracast;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the platform's hidden methods and fields. Members are looked up through the class
 * hierarchy, hidden or not.
 */
public class ReflectUtil {
    private static final String TAG = "MiPlayQuickReflectUtil";

    private ReflectUtil() {
    }

    /**
     * Calls a method without arguments. A void method, a null target or any failure gives null.
     */
    public static Object callObjectMethod(Object target, String methodName) {
        try {
            return callObjectMethod(target, methodName, new Class[0]);
        } catch (Exception e) {
            Log.e(TAG, "callObjectMethod " + methodName + " failed: " + e);
            return null;
        }
    }

    public static Object callObjectMethod(Object target, String methodName, Class[] parameterTypes, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = findMethod(target.getClass(), methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    public static Object getStaticObjectField(Class<?> clazz, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Method findMethod(Class<?> clazz, String methodName, Class[] parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }
}
