/*
 * Describes the type List of one element type as a reflection ParameterizedType, so Gson can read
 * a List<T> whose T is only known at runtime. Equality and hash depend only on the raw type, owner
 * and type argument.
 */
package com.weltezo.android.common.gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * The type List&lt;elementType&gt; built at runtime, for Gson to read lists of a class known only
 * as a Class object.
 */
public class ListParameterizedType implements ParameterizedType {
    private final Type elementType;

    public ListParameterizedType(Type elementType) {
        this.elementType = elementType;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return new Type[]{elementType};
    }

    @Override
    public Type getRawType() {
        return List.class;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType other = (ParameterizedType) o;
        // Accepts any ParameterizedType, not only this class, so it matches a List<T> type built
        // elsewhere with the same argument and no owner.
        return List.class.equals(other.getRawType()) && other.getOwnerType() == null
                && Arrays.equals(getActualTypeArguments(), other.getActualTypeArguments());
    }

    @Override
    public int hashCode() {
        // The owner is always null, so only the arguments and raw type enter the hash, which
        // agrees with equals.
        return Arrays.hashCode(getActualTypeArguments()) ^ List.class.hashCode();
    }

    @Override
    public String toString() {
        return "java.util.List<" + elementType.getTypeName() + ">";
    }
}
