/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a place in the JSON tree.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(String key, Object value) {
        super(key, value, null);
    }

    public DatabaseReference child(String path) {
        DatabaseReference reference = this;
        for (String key : path.split("/")) {
            reference = new DatabaseReference(key, childValue(reference.value, key));
        }
        return reference;
    }
}
