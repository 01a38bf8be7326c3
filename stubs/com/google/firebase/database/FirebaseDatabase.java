/*
 * Stand-in for the Firebase Realtime Database client, whose package and server can't be had here.
 * The database is the JSON document in the file that the system property "stories.database" names
 * (default stubs/database.json), read anew by each getInstance.
 */
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FirebaseDatabase {

    private final JSONObject root;

    private FirebaseDatabase(JSONObject root) {
        this.root = root;
    }

    public static FirebaseDatabase getInstance() {
        String file = System.getProperty("stories.database", "stubs/database.json");
        try {
            return new FirebaseDatabase(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
        } catch (IOException | JSONException e) {
            throw new DatabaseException("Can't read " + file + ": " + e);
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(null, root);
    }
}
