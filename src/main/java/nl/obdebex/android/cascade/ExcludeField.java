/*
 * Runtime-visible field marker; the exclusion strategy in GsonProvider skips any field that
 * carries it when Gson converts objects.
 */
package nl.obdebex.android.cascade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExcludeField {
}
