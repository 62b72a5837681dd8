/*
 * Holds one static GsonBuilder with a date pattern ending in a numeric zone offset and an
 * exclusion strategy; ApiClient creates its Gson from it.
 */
package nl.obdebex.android.cascade;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;


import io.realm.RealmObject;

/**
 * Provides the shared Gson builder, which skips Realm objects and fields marked with {@link ExcludeField}.
 */
public final class GsonProvider {

    private static final GsonBuilder gsonBuilder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            // A field is skipped only when its declared type is exactly RealmObject, which
            // subclasses do not match, or when it carries ExcludeField.
            return field.getDeclaredClass() == RealmObject.class || field.getAnnotation(ExcludeField.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    });


    /**
     * Returns the shared builder itself, so a caller that changes it changes every later create().
     */
    public static final GsonBuilder getGsonBuilder() {
        return gsonBuilder;
    }
}
