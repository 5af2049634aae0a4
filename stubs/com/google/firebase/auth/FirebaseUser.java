// Stand-in for Firebase Auth's user (not served).
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract String getEmail();
}
