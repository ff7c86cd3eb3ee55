/*
 * Gson exclusion strategy that skips any field carrying the runtime-retained JsonExclude
 * annotation. When it is registered with setExclusionStrategies, it applies to both writing and
 * reading.
 */
package com.belrito.android.umslibrary.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Keeps fields marked @JsonExclude out of what is sent to and read from the server.
 */
public class JsonExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(JsonExclude.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // Whole classes are never skipped; exclusion works field by field.
        return false;
    }
}
