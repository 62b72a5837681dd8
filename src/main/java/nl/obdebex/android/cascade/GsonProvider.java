package nl.obdebex.android.cascade;

import c.b.b.g_2;

import f.z.d.l;

import io.realm.f0;

/**
 * Provides the shared Gson builder, which skips Realm objects and fields marked with {@link ExcludeField}.
 */
public final class GsonProvider {

    /**
     * Dates use ISO-style patterns with a numeric zone offset. Fields typed as the Realm base
     * class and fields marked ExcludeField are skipped; no classes are skipped.
     */
    private static final g_2 gson = new g_2().c("yyyy-MM-dd'T'HH:mm:ssZ").d(new c.b.b.b_2() {
        @Override
        public boolean b(c.b.b.c_2 field) {
            return l.a(field.b(), f0.class) || field.a(ExcludeField.class) != null;
        }

        @Override
        public boolean a(Class<?> clazz) {
            return false;
        }
    });


    public static final g_2 getGson() {
        return gson;
    }
}
