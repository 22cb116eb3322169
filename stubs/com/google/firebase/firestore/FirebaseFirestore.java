// Stands in for the Cloud Firestore client (com.google.firebase:firebase-firestore), which is not served here:
// an in-memory document store for the life of the process. Objects become documents, and back, by their
// field names (gson).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.TaskExecutors;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseFirestore {

    /** The store is read and written only on this thread; tasks complete there, listeners run on the main thread. */
    static final Executor BACKGROUND = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "firebase-firestore");
        thread.setDaemon(true);
        return thread;
    });

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final Gson GSON = new Gson();

    /** collection path -> document id -> document. */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Runnable> watches = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** An in-memory store has nothing to configure. */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    /** "/cr_users" and "cr_users" name the same collection. */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path.startsWith("/") ? path.substring(1) : path);
    }

    /** Maps, lists, strings, numbers (as Double) and booleans, as the value looks in JSON. */
    static Object plain(Object value) {
        return GSON.fromJson(GSON.toJsonTree(value), Object.class);
    }

    static <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        return GSON.fromJson(GSON.toJsonTree(data), valueType);
    }

    // The members below run on BACKGROUND.

    @SuppressWarnings("unchecked")
    void write(String collection, String id, Object data) {
        collections.computeIfAbsent(collection, k -> new LinkedHashMap<>()).put(id, (Map<String, Object>) plain(data));
        for (Runnable watch : watches) {
            watch.run();
        }
    }

    Map<String, Object> read(String collection, String id) {
        return collections.getOrDefault(collection, new HashMap<>()).get(id);
    }

    /** Documents whose value at each dotted path equals the filter's value. */
    Map<String, Map<String, Object>> query(String collection, List<Object[]> filters) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> document : collections.getOrDefault(collection, new HashMap<>()).entrySet()) {
            boolean matches = true;
            for (Object[] filter : filters) {
                Object value = document.getValue();
                for (String field : ((String) filter[0]).split("\\.")) {
                    value = value instanceof Map ? ((Map<?, ?>) value).get(field) : null;
                }
                matches &= Objects.equals(value, filter[1]);
            }
            if (matches) {
                result.put(document.getKey(), document.getValue());
            }
        }
        return result;
    }

    /** Delivers the state at once, then again after every write that changes it, until removed. */
    <S> ListenerRegistration listen(Supplier<S> state, Consumer<S> deliver) {
        Object[] last = {new Object()};
        boolean[] removed = {false};
        Runnable watch = () -> {
            S now = state.get();
            if (!Objects.equals(now, last[0])) {
                last[0] = now;
                TaskExecutors.MAIN_THREAD.execute(() -> {
                    if (!removed[0]) deliver.accept(now);
                });
            }
        };
        BACKGROUND.execute(() -> {
            watches.add(watch);
            watch.run();
        });
        return () -> {
            removed[0] = true;
            BACKGROUND.execute(() -> watches.remove(watch));
        };
    }
}
