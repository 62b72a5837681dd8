// In-memory stand-in for Realm Java, written for this project: a filter over the objects of one class
// or of one list. Field names are the models' Java field names; a dotted path follows links, and a
// condition on a path through a list holds if it holds for any element. A null link gives a null value.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    final Realm realm;
    private final Supplier<? extends Collection<E>> source;
    final List<Predicate<Object>> conditions = new ArrayList<>();
    private boolean negateNext;

    RealmQuery(Realm realm, Supplier<? extends Collection<E>> source) {
        this.realm = realm;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(fieldName, Arrays.asList(values)::contains);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, Objects::isNull);
    }

    /** Empty is an empty string or list; a null value counts as empty too. */
    public RealmQuery<E> isEmpty(String fieldName) {
        return add(fieldName, RealmQuery::empty);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> !empty(v));
    }

    /** Negates the next condition. */
    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Field names and types are not checked when a condition is added. An unknown name throws only
     * when the query runs, and a value of the wrong type just fails to match. Realm throws
     * IllegalArgumentException at once in both cases.
     */
    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        boolean negate = negateNext;
        negateNext = false;
        conditions.add(row -> negate != values(row, fieldName).stream().anyMatch(test));
        return this;
    }

    /** Inside a write transaction objects just linked to managed ones are taken in first. */
    List<E> run() {
        if (realm != null && realm.isInTransaction()) {
            realm.sweep();
        }
        List<E> rows = new ArrayList<>();
        for (E row : source.get()) {
            if (conditions.stream().allMatch(condition -> condition.test(row))) {
                rows.add(row);
            }
        }
        return rows;
    }

    static List<Object> values(Object row, String path) {
        List<Object> values = Collections.singletonList(row);
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object value : values) {
                Object field = value == null ? null : Realm.get(Realm.field(value.getClass(), names[i]), value);
                if (i < names.length - 1 && field instanceof List) {
                    next.addAll((List<?>) field);
                } else {
                    next.add(field);
                }
            }
            values = next;
        }
        return values;
    }

    static Object firstValue(Object row, String path) {
        List<Object> values = values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    private static boolean sameNumber(Object value, Number number) {
        return value instanceof Number && number != null
                ? ((Number) value).longValue() == number.longValue() : Objects.equals(value, number);
    }

    private static boolean empty(Object value) {
        return value == null || "".equals(value) || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
