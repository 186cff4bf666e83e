package com.melbelio.easylib.util;

import androidx.lifecycle.ViewModel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads type arguments of a class's generic superclasses, e.g. the view model type of
 * {@code class MyActivity extends BaseActivity<MyViewModel>}.
 */
public final class ViewModelClassFinder {

    private ViewModelClassFinder() {
    }

    /**
     * The first type argument that is a ViewModel, looking at the class's superclass first and
     * then further up; null when there is none.
     */
    public static Class findViewModelClass(Class cls) {
        for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (!(superType instanceof ParameterizedType)) {
                continue;
            }
            for (Type arg : ((ParameterizedType) superType).getActualTypeArguments()) {
                Class argClass = toClass(arg);
                if (argClass != null && ViewModel.class.isAssignableFrom(argClass)) {
                    return argClass;
                }
            }
        }
        return null;
    }

    /**
     * The first type argument of the nearest generic superclass that is a concrete class; null
     * when there is none.
     */
    public static Class findGenericClass(Class cls) {
        for (Class c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (!(superType instanceof ParameterizedType)) {
                continue;
            }
            Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
            if (args.length > 0) {
                Class argClass = toClass(args[0]);
                if (argClass != null) {
                    return argClass;
                }
            }
        }
        return null;
    }

    private static Class toClass(Type type) {
        if (type instanceof Class) {
            return (Class) type;
        }
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() instanceof Class) {
            return (Class) ((ParameterizedType) type).getRawType();
        }
        return null;
    }
}
