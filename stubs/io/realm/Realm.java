// In-memory stand-in for Realm Java, written for this project (Realm's native core does not run on a
// desktop JVM). Objects are kept by class in memory, as the model instances themselves: a managed
// object is one the store holds. Fields are found by reflection (static and transient ones are not
// stored); a model field of type RealmResults<X> is a backlink, filled on managed objects with the X
// objects that link to it. Realm.init starts an empty store; there is one Realm, shared by all
// threads, and one write transaction at a time. On commit, objects linked from managed ones are taken
// in, and each change listener whose object or collection changed (links followed four deep) is told:
// at once if it was added on the committing thread or on one without a Looper, else through the Looper
// of the thread that added it. A failed transaction is not rolled back.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Object DELETED = new Object();
    private static volatile Realm instance;
    private static RealmConfiguration defaultConfiguration;

    private final Map<Class<?>, List<RealmObject>> tables = new ConcurrentHashMap<>();
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();
    private final ReentrantLock writeLock = new ReentrantLock();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        instance = new Realm();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return instance;
    }

    /**
     * Closing does nothing here, so the shared instance stays usable. A fully closed Realm
     * instance throws IllegalStateException when used.
     */
    @Override
    public void close() {
    }

    public void executeTransaction(Transaction transaction) {
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        try {
            transaction.execute(this);
            sweep();
        } finally {
            writeLock.unlock();
        }
        notifyListeners();
    }

    boolean isInTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, () -> (List<E>) table(clazz));
    }

    /**
     * Works with no write transaction open, where Realm throws IllegalStateException.
     */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        E object = newInstance(clazz);
        manage(object);
        return object;
    }

    /** Copies the object and all it links to (an object already managed stays itself). */
    public <E extends RealmModel> E copyToRealm(E object) {
        // A null object comes back as null here, where Realm throws IllegalArgumentException. No
        // write transaction is required either.
        E copy = copy(object, new IdentityHashMap<>(), false);
        manage(copy);
        return copy;
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        Map<Object, Object> copied = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        objects.forEach(object -> copies.add(copy(object, copied, false)));
        copies.forEach(this::manage);
        return copies;
    }

    /** An unmanaged deep copy; its backlink fields stay null. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        // Unmanaged and deleted objects are copied here too, where Realm throws
        // IllegalArgumentException for them.
        return copy(realmObject, new IdentityHashMap<>(), true);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        // Runs without a write transaction, where Realm throws IllegalStateException.
        delete(new ArrayList<>(table(clazz)));
    }

    static Realm managed(Realm realm) {
        if (realm == null) {
            throw new IllegalStateException("This method is only available in managed mode.");
        }
        return realm;
    }

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new CopyOnWriteArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private <E> E copy(E source, Map<Object, Object> copied, boolean detach) {
        if (!(source instanceof RealmObject) || !detach && ((RealmObject) source).realm == this) {
            return source;
        }
        if (copied.containsKey(source)) {
            return (E) copied.get(source);
        }
        E target = newInstance((Class<E>) source.getClass());
        copied.put(source, target);
        for (Field field : fields(source.getClass())) {
            Object value = get(field, source);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                ((RealmList<?>) value).items.forEach(item -> list.items.add(copy(item, copied, detach)));
                set(field, target, list);
            } else if (!isBacklink(field)) {
                set(field, target, value instanceof Date ? new Date(((Date) value).getTime()) : copy(value, copied, detach));
            }
        }
        return target;
    }

    /** Takes in an unmanaged object or list, with all it links to. */
    private void manage(Object value) {
        if (value instanceof RealmList) {
            RealmList<?> list = (RealmList<?>) value;
            list.realm = this;
            list.items.forEach(this::manage);
        } else if (value instanceof RealmObject && ((RealmObject) value).realm == null) {
            RealmObject object = (RealmObject) value;
            object.realm = this;
            table(object.getClass()).add(object);
            manageLinks(object);
        }
    }

    private void manageLinks(RealmObject object) {
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (!isBacklink(field)) {
                manage(value);
            } else if (value == null) {
                set(field, object, backlinks(object, field));
            }
        }
    }

    /** Takes in what setters linked to managed objects since the last sweep. */
    void sweep() {
        tables.values().forEach(table -> table.forEach(this::manageLinks));
    }

    /** The objects of the field's element class that link to target, by a field or in a list. */
    @SuppressWarnings("unchecked")
    private RealmResults<Object> backlinks(RealmObject target, Field field) {
        Class<?> source = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        RealmQuery<Object> query = new RealmQuery<>(this, () -> (List<Object>) (List<?>) table(source));
        query.conditions.add(row -> fields(source).stream().anyMatch(link -> {
            Object value = get(link, row);
            return value == target || value instanceof RealmList && ((RealmList<?>) value).items.stream().anyMatch(item -> item == target);
        }));
        return new RealmResults<>(query, null, null);
    }

    /** Deletes the managed objects among the given ones; they leave every list and link. */
    void delete(Collection<?> objects) {
        Set<Object> dead = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object object : objects) {
            if (object instanceof RealmObject && ((RealmObject) object).realm == this && !((RealmObject) object).deleted) {
                ((RealmObject) object).deleted = true;
                dead.add(object);
            }
        }
        tables.values().forEach(table -> table.removeIf(dead::contains));
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                for (Field field : fields(object.getClass())) {
                    Object value = get(field, object);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).items.removeIf(dead::contains);
                    } else if (dead.contains(value)) {
                        set(field, object, null);
                    }
                }
            }
        }
    }

    void addListener(Object target, Object listener) {
        if (listeners.stream().noneMatch(r -> r.target == target && r.listener.equals(listener))) {
            // The target's state is read under the write lock, so no transaction changes it meanwhile.
            writeLock.lock();
            try {
                listeners.add(new Registration(target, listener, state(target)));
            } finally {
                writeLock.unlock();
            }
        }
    }

    /** A null listener removes all of the target's listeners. */
    void removeListener(Object target, Object listener) {
        listeners.removeIf(r -> r.target == target && (listener == null || r.listener.equals(listener)));
    }

    @SuppressWarnings("unchecked")
    private synchronized void notifyListeners() {
        for (Registration registration : listeners) {
            Object state = state(registration.target);
            if (state.equals(registration.state)) {
                continue;
            }
            registration.state = state;
            Object target = registration.target;
            Runnable call = () -> {
                if (registration.listener instanceof RealmObjectChangeListener) {
                    ((RealmObjectChangeListener<RealmModel>) registration.listener).onChange((RealmModel) target, () -> !((RealmObject) target).isValid());
                } else {
                    ((RealmChangeListener<Object>) registration.listener).onChange(target);
                }
            };
            if (registration.looper == null || registration.looper == Looper.myLooper()) {
                call.run();
            } else {
                new Handler(registration.looper).post(call);
            }
        }
    }

    private static Object state(Object target) {
        if (target instanceof RealmObject) {
            // As in Realm, an object's listeners see its own fields only: a linked object counts
            // when the link is set to another object (or it is deleted), a list when items are
            // added, removed or moved; changes inside them don't notify.
            return state(target, 3);
        }
        List<Object> state = new ArrayList<>();
        ((Collection<?>) target).forEach(item -> state.add(state(item, 1)));
        return state;
    }

    /** Values of an object's fields and of the objects it links to, down to the given depth. */
    private static Object state(Object value, int depth) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof RealmList) {
            List<Object> state = new ArrayList<>();
            ((RealmList<?>) value).items.forEach(item -> state.add(state(item, depth)));
            return state;
        }
        if (!(value instanceof RealmObject)) {
            return value;
        }
        List<Object> state = new ArrayList<>(Collections.singletonList(value));
        if (((RealmObject) value).deleted) {
            state.add(DELETED);
        } else if (depth < 4) {
            for (Field field : fields(value.getClass())) {
                if (!isBacklink(field)) {
                    state.add(state(get(field, value), depth + 1));
                }
            }
        }
        return state;
    }

    private static final class Registration {
        final Object target;
        final Object listener;
        /**
         * Null on a thread without a Looper, and such listeners are called at once on commit.
         * Realm instead throws IllegalStateException when a listener is added on such a thread.
         */
        final Looper looper = Looper.myLooper();
        Object state;

        Registration(Object target, Object listener, Object state) {
            this.target = target;
            this.listener = listener;
            this.state = state;
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create " + clazz.getName() + " through its no-arg constructor", e);
        }
    }

    /** The stored fields of a model class: its own and its superclasses' below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> type = c; type != RealmObject.class && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> clazz, String name) {
        return fields(clazz).stream().filter(field -> field.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Field '" + name + "' does not exist in class '" + clazz.getSimpleName() + "'"));
    }

    private static boolean isBacklink(Field field) {
        return RealmResults.class.isAssignableFrom(field.getType());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
