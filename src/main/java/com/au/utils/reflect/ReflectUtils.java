package com.au.utils.reflect;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * 反射工具：失败时返回 null，不抛异常。
 */
public final class ReflectUtils {

    private static final String TAG = "ReflectUtils";

    private ReflectUtils() {
    }

    /**
     * New instance through the no-arg constructor (private ones too), or null if there is none or
     * it throws.
     */
    public static <T> T newInstance(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Throwable e) {
            Log.w(TAG, "newInstance failed: " + clazz.getName(), e);
            return null;
        }
    }

    /**
     * Value of the first field found under one of the names, looked up on the object's class and
     * then its superclasses. Null when no name matches.
     */
    public static Object getFieldValue(Object target, String... names) {
        if (target == null || names == null) {
            return null;
        }
        for (String name : names) {
            Field field = findField(target.getClass(), name);
            if (field != null) {
                try {
                    field.setAccessible(true);
                    return field.get(target);
                } catch (Throwable e) {
                    Log.w(TAG, "getFieldValue failed: " + name, e);
                }
            }
        }
        return null;
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
