package com.weltezo.android.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gson adapter factory for a class hierarchy: the value of one JSON field (typeField) picks the
 * subclass to build. Labels are compared as strings, so a number 11 in the JSON matches the label
 * "11".
 * <p>
 * With maintainType the type field stays in the object handed to the subclass adapter and is
 * written back as the object has it; otherwise it is removed on read and added on write.
 * A label with no registered subtype, or a missing field, is read as the type given to
 * {@link #registerUnknownType}; without one, such JSON fails with a JsonParseException.
 * <p>
 * Subclasses declare the hierarchy in their constructor and are used through @JsonAdapter on the
 * base class.
 */
public class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> baseType;
    private final String typeFieldName;
    private final boolean maintainType;
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();
    private Class<?> unknownType;

    protected RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName, boolean maintainType) {
        if (typeFieldName == null || baseType == null) {
            throw new NullPointerException();
        }
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
        this.maintainType = maintainType;
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        if (type == null || label == null) {
            throw new NullPointerException();
        }
        if (subtypeToLabel.containsKey(type) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("types and labels must be unique");
        }
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    /**
     * The class that JSON with an unregistered or missing label is read as. It may be the base
     * class itself.
     */
    public RuntimeTypeAdapterFactory<T> registerUnknownType(Class<? extends T> type) {
        if (type == null) {
            throw new NullPointerException();
        }
        unknownType = type;
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        if (type == null || type.getRawType() != baseType) {
            return null;
        }

        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }
        final TypeAdapter<?> unknownDelegate = unknownType == null ? null
                : gson.getDelegateAdapter(this, TypeToken.get(unknownType));
        if (unknownType != null && !subtypeToDelegate.containsKey(unknownType)) {
            subtypeToDelegate.put(unknownType, unknownDelegate);
        }

        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement jsonElement = Streams.parse(in);
                if (jsonElement.isJsonNull()) {
                    return null;
                }
                if (!jsonElement.isJsonObject()) {
                    throw new JsonParseException("cannot deserialize " + baseType
                            + " from " + jsonElement);
                }
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                JsonElement labelJsonElement = maintainType
                        ? jsonObject.get(typeFieldName)
                        : jsonObject.remove(typeFieldName);

                TypeAdapter<?> delegate = null;
                if (labelJsonElement != null && labelJsonElement.isJsonPrimitive()) {
                    delegate = labelToDelegate.get(labelJsonElement.getAsString());
                }
                if (delegate == null) {
                    delegate = unknownDelegate;
                }
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named "
                            + labelJsonElement + "; did you forget to register a subtype?");
                }
                @SuppressWarnings("unchecked")
                R result = (R) delegate.fromJsonTree(jsonObject);
                return result;
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> srcType = value.getClass();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    // A class outside the registered set is written by its own reflective
                    // adapter, so nothing of it is lost.
                    delegate = (TypeAdapter<R>) gson.getDelegateAdapter(
                            RuntimeTypeAdapterFactory.this, TypeToken.get(srcType));
                }
                JsonElement tree = delegate.toJsonTree(value);
                String label = subtypeToLabel.get(srcType);
                if (maintainType || label == null || !tree.isJsonObject()) {
                    Streams.write(tree, out);
                    return;
                }
                JsonObject jsonObject = tree.getAsJsonObject();
                if (jsonObject.has(typeFieldName)) {
                    throw new JsonParseException("cannot serialize " + srcType.getName()
                            + " because it already defines a field named " + typeFieldName);
                }
                JsonObject clone = new JsonObject();
                clone.add(typeFieldName, new JsonPrimitive(label));
                for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
                    clone.add(e.getKey(), e.getValue());
                }
                Streams.write(clone, out);
            }
        }.nullSafe();
    }
}
