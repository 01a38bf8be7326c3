/*
 * Stand-in for the Firebase Realtime Database client (see FirebaseDatabase), which reads a local
 * file and so never cancels a listener with an error.
 */
package com.google.firebase.database;

public class DatabaseError {

    public DatabaseException toException() {
        return new DatabaseException("Database error");
    }
}
