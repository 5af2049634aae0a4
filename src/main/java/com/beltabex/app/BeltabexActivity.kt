/*
 * Signs the user into Firebase with a Google account and shows a Compose screen with the sign-in
 * state, the service status, the filter settings and the last ride. On create it sets up
 * RideConfigSync, and when no Firebase user exists it tries a silent Google sign-in using the
 * remembered email. If that attempt fails, the screen shows a button that runs the interactive
 * flow through signInLauncher. Both flows end in signedIn(), which sets isSignedIn and stores the
 * email. isSignedIn and authError are Compose state read by ScreenContent, so changing them
 * recomposes the screen.
 */
package com.beltabex.app

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.auth.SignInHandler
import app.autoaccept.AppSettings
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import app.dispatch.ColorConstants
import app.dispatch.RideConfigSync

class BeltabexActivity : ComponentActivity() {

    /**
     * Registered in a field initializer so it exists before the activity starts. The sign-in
     * button launches it. The Google account's idToken is exchanged for a Firebase credential.
     * SignInHandler then routes success to signedIn() and a failure message to authError, and a
     * failure in the Google step also lands in authError.
     */
    val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // Finish the interactive Google sign-in with Firebase
        GoogleSignIn.getSignedInAccountFromIntent(result.data)
            .addOnSuccessListener(this) { account ->
                FirebaseAuth.getInstance()
                    .signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))
                    .addOnCompleteListener(this, SignInHandler(6, { signedIn() }, { message: Any? -> authError.value = message as String }) as OnCompleteListener<AuthResult>)
            }
            .addOnFailureListener(this) { authError.value = it.message }
    }

    /**
     * Seeded once, when the activity is constructed, from the current Firebase user. When it
     * starts true, onCreate skips the silent attempt.
     */
    val isSignedIn = mutableStateOf(
        FirebaseAuth.getInstance().currentUser != null
    )

    /**
     * Null hides the error text. Only the interactive flow sets it, so a failed silent attempt
     * shows no message.
     */
    val authError = mutableStateOf<String?>(null)

    // Keeps the signed-in email, so that the next silent sign-in names the account.
    fun signedIn() {
        isSignedIn.value = true
        RideConfigSync.writeUserEmail(this, FirebaseAuth.getInstance().currentUser?.email)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the observer is registered and before readUserEmail below.
        RideConfigSync.initialize(this)
        RideConfigSync.registerObserver(this)

        // Try a silent Google sign-in when no Firebase user is present
        if (FirebaseAuth.getInstance().currentUser == null) {
            val onSignedIn: () -> Unit = { signedIn() }
            // Only flips the flag, so the screen shows the sign-in card with no error text.
            val onNeedsInteractive: () -> Unit = { isSignedIn.value = false }

            // Set by an earlier signedIn(). When present, it becomes the account name so the
            // silent attempt targets that Google account.
            val email = RideConfigSync.readUserEmail(this)
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .apply { if (email != null) setAccountName(email) }
                .build()

            GoogleSignIn.getClient(this, options).silentSignIn()
                .addOnCompleteListener(this) { task ->
                    val idToken = if (task.isSuccessful) task.result?.idToken else null
                    // A null token covers both a failed task and an account without a token.
                    // Either way the code falls back to interactive sign-in.
                    if (idToken == null) {
                        onNeedsInteractive()
                    } else {
                        FirebaseAuth.getInstance()
                            .signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
                            .addOnCompleteListener(this, SignInHandler(5, onSignedIn, onNeedsInteractive) as OnCompleteListener<AuthResult>)
                    }
                }
        }

        setContent {
            MaterialTheme {
                ScreenContent()
            }
        }
    }

    @Composable
    fun ScreenContent() {
        // Holding the state objects and reading .value inside composition subscribes the screen to
        // their changes.
        val signedIn = isSignedIn
        val err = authError
        // Recomposes whenever the service's running flow emits, which switches the card color and
        // label.
        val running by BeltabexService.running.collectAsState()
        // Takes only the "uber" entry of the map. A null entry hides the last-ride card.
        val lastRide = AppSettings.lastRides.collectAsState().value["uber"]
        val revision = AppSettings.revision.collectAsState()
        // Keyed on revision, so filterConfig and filterMode are read again only when revision
        // changes. An edit that does not bump revision stays hidden until then.
        val filterConfig = remember(revision.value) { AppSettings.filterConfig }
        val filterMode = remember(revision.value) { AppSettings.filterMode }

        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Header
            Text(
                "Beltabex",
                color = ColorConstants.accentColor,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Ride auto-clicker  \u2022  v1.0.0",
                color = Color.Gray,
                fontSize = 14.sp
            )
            HorizontalDivider()

            if (!signedIn.value) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    )
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Not signed in")
                        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // Unlike the silent path, these options set no account name, so the user
                        // can choose any Google account.
                        TextButton(onClick = {
                            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(getString(R.string.default_web_client_id))
                                .requestEmail()
                                .build()
                            signInLauncher.launch(
                                GoogleSignIn.getClient(this@BeltabexActivity, options).signInIntent
                            )
                        }) {
                            Text("Sign in with Google")
                        }
                    }
                }
            } else {
                // Falls back to "unknown" when the Firebase user has no email.
                Text(
                    "Signed in: " + (FirebaseAuth.getInstance().currentUser?.email ?: "unknown"),
                    color = Color.Gray,
                    fontSize = 13.sp
                )
            }

            Card(
                colors = CardDefaults.cardColors(
                    containerColor = if (running) ColorConstants.activeColor
                    else MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(if (running) "Service running" else "Service stopped")
                    // Opens the system Accessibility settings screen.
                    TextButton(onClick = {
                        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    }) {
                        Text("Accessibility settings")
                    }
                }
            }

            Card {
                Column(Modifier.padding(16.dp)) {
                    Text("Filter: $filterMode")
                    Text(filterConfig.toString())
                }
            }

            if (lastRide != null) {
                Card {
                    Text("Last ride: $lastRide", Modifier.padding(16.dp))
                }
            }

            // The weighted spacer takes the leftover height, which pushes the sign-out button to
            // the bottom.
            Spacer(Modifier.weight(1f))

            // Signs out of Firebase only and leaves the stored email in place. The next launch
            // therefore still tries a silent sign-in with that account.
            TextButton(
                onClick = {
                    FirebaseAuth.getInstance().signOut()
                    isSignedIn.value = false
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColors(contentColor = ColorConstants.accentColor)
            ) {
                Text("Sign out")
            }
        }
    }
}
