// Stand-in for Cloud Firestore's DocumentReference, written for this project's callers: names the
// document that add() stored. The callers read nothing from it.
package com.google.firebase.firestore;

public class DocumentReference {
    private final String id;

    DocumentReference(String id) {
        this.id = id;
    }
}
