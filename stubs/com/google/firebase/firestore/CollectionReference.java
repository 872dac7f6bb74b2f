// Stand-in for Cloud Firestore's CollectionReference, written for this project's callers: add()
// stores a copy of the document under a new id and succeeds.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectionReference {
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<String, Map<String, Object>>();

    CollectionReference() {
    }

    /**
     * The returned task is already complete; Firestore's completes only when the server confirms
     * the write.
     */
    public Task<DocumentReference> add(Map<String, Object> data) {
        String id = UUID.randomUUID().toString();
        synchronized (documents) {
            documents.put(id, new HashMap<String, Object>(data));
        }
        return Tasks.forResult(new DocumentReference(id));
    }

    List<Map<String, Object>> documents() {
        List<Map<String, Object>> copies = new ArrayList<Map<String, Object>>();
        synchronized (documents) {
            for (Map<String, Object> document : documents.values()) {
                copies.add(new HashMap<String, Object>(document));
            }
        }
        return copies;
    }
}
