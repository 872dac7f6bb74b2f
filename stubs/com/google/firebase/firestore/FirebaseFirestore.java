// Stand-in for Cloud Firestore's FirebaseFirestore, written for this project's callers. No
// database service is reached: documents added to a collection are kept in memory per collection,
// so a test can read them back with getDocuments(collectionPath).
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Map<String, CollectionReference> collections = new HashMap<String, CollectionReference>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * Any string is accepted here, even null; Firestore throws for a null path or one naming a
     * document.
     */
    public synchronized CollectionReference collection(String collectionPath) {
        CollectionReference collection = collections.get(collectionPath);
        if (collection == null) {
            collection = new CollectionReference();
            collections.put(collectionPath, collection);
        }
        return collection;
    }

    /**
     * Stand-in only: copies of the documents added to a collection, in the order they were added.
     */
    public List<Map<String, Object>> getDocuments(String collectionPath) {
        CollectionReference collection;
        synchronized (this) {
            collection = collections.get(collectionPath);
        }
        return collection == null ? new ArrayList<Map<String, Object>>() : collection.documents();
    }
}
