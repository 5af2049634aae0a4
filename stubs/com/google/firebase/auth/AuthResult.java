// Stand-in for Firebase Auth's sign-in result (not served).
package com.google.firebase.auth;

public class AuthResult {
}
