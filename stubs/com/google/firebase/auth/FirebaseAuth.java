// Stand-in for Firebase Auth (not served, a sign-in service): signs in on this device from a Google id token.
package com.google.firebase.auth;

import adapters.ExecutorTokenListener;
import authcore.AuthUserImpl;
import authcore.TokenRefresher;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    public FirebaseApp app;
    public final List<ExecutorTokenListener> idTokenListeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;
    public TokenRefresher tokenRefresher;

    public FirebaseAuth(FirebaseApp app) {
        this.app = app;
        if (app != null) app.auth = this;
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth(new FirebaseApp());
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // A Google id token is a JWT: its email is in the payload, the second base64url part.
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            byte[] payload = Base64.getUrlDecoder().decode(credential.idToken.split("\\.")[1]);
            String email = new JSONObject(new String(payload, StandardCharsets.UTF_8)).getString("email");
            currentUser = new AuthUserImpl(new AuthUserImpl.Info(email), credential.idToken);
            return Tasks.forResult(new AuthResult());
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The id token could not be read", e));
        }
    }

    public void signOut() {
        currentUser = null;
    }
}
