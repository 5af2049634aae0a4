/*
 * Acts as a component factory, a provider callback and a task-completion listener in one class,
 * with `kind` choosing the branch each method runs and `first`/`second` holding that branch's
 * inputs. `create` either builds a version entry from a version read out of the container's
 * Context, or runs a component's factory inside a trace section. `handle` either passes one
 * provider to two callbacks in turn, or adds an executor-backed token listener to FirebaseAuth and
 * starts or stops the shared token refresher based on how many listeners there are. `onComplete`
 * logs the signed-in user's email and then calls the success lambda or the failure lambda.
 */
package app.auth

import adapters.ExecutorTokenListener
import tokens.TokenCallback

import android.content.Context
import android.os.Trace
import android.util.Log

import appcore.VersionExtractor
import authcore.AuthUserImpl
import authcore.ComponentLookup
import authcore.TokenRefresher

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

import inject.ProviderCallback
import inject.ValueProvider

import versions.VersionEntry

import java.util.concurrent.ExecutorService

// One class for several callbacks; `kind` selects which behaviour each method runs.
class SignInHandler(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : ProviderCallback, InstanceFactory, OnCompleteListener<Any?> {

    /**
     * Only kind 3 builds a version entry; every other kind takes the traced factory branch.
     */
    override fun create(container: ComponentLookup): Any? {
        when (kind) {
            3 -> {
                val context = container.get(Context::class.java) as Context
                val version = (this.second as VersionExtractor).extract(context)
                return VersionEntry(this.first as String, version)
            }

            else -> {
                val sectionName = this.first as String
                val component = this.second as ComponentSpec
                // The try/finally closes the trace section even when the factory throws, so every
                // beginSection is matched by an endSection on the same thread.
                try {
                    Trace.beginSection(sectionName)
                    return component.factory.create(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    override fun handle(provider: ValueProvider) {
        when (kind) {
            // Kind 0 passes the same provider to `first` and then to `second`, in that order.
            0 -> {
                (this.first as ProviderCallback).handle(provider)
                (this.second as ProviderCallback).handle(provider)
            }

            else -> {
                val executor = this.first as ExecutorService
                val callback = this.second as TokenCallback
                val listener = ExecutorTokenListener(executor, callback)
                val auth = provider.get() as FirebaseAuth
                // The listener is added before the count is read, so `size` below already includes
                // it.
                auth.idTokenListeners.add(listener)
                // Locking on `auth` makes sure the refresher is created only once when calls
                // overlap. checkNotNull throws if the app is null, and in that case no refresher
                // is stored.
                val refresher: TokenRefresher = synchronized(auth) {
                    if (auth.tokenRefresher == null) {
                        val app = auth.app
                        Preconditions.checkNotNull(app)
                        auth.tokenRefresher = TokenRefresher(app)
                    }
                    auth.tokenRefresher
                }
                // Start refreshing when the first listener arrives, stop when none are left.
                val size = auth.idTokenListeners.size
                // For the first listener, size is 1 and listenerCount is 0, so the count becomes 1
                // and the scheduler starts unless the refresher is in the background. For a second
                // listener, size is 2 and the count is 1, so neither branch runs and only the
                // final assignment updates the count.
                if (size > 0 && refresher.listenerCount == 0) {
                    refresher.listenerCount = size
                    if (refresher.listenerCount > 0 && !refresher.inBackground) {
                        refresher.scheduler.schedule()
                    }
                } else if (size == 0 && refresher.listenerCount != 0) {
                    // Removing the pending refresh runnable from the scheduler's handler stops
                    // further refreshes.
                    val scheduler = refresher.scheduler
                    scheduler.handler.removeCallbacks(scheduler.refreshRunnable)
                }
                // The count always ends equal to the current number of listeners, whichever branch
                // ran.
                refresher.listenerCount = size
            }
        }
    }

    /**
     * Kind 5 handles a silent sign-in, and every other kind handles a normal sign-in. In both,
     * success calls `first` with no arguments.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            5 -> {
                if (task.isSuccessful) {
                    // When there is no current user, the log line shows null in place of the
                    // email.
                    val user = FirebaseAuth.getInstance().currentUser
                    Log.i("BeltabexAuth", "Silent sign-in succeeded: ${if (user != null) (user as AuthUserImpl).info.email else null}")
                    (this.first as () -> Unit).invoke()
                } else {
                    // A failed silent sign-in logs the exception and calls `second` without
                    // passing it any error.
                    Log.w("BeltabexAuth", "Firebase auth after silent sign-in failed", task.exception)
                    (this.second as () -> Unit).invoke()
                }
            }

            else -> {
                if (task.isSuccessful) {
                    val user = FirebaseAuth.getInstance().currentUser
                    Log.i("BeltabexAuth", "Sign-in succeeded: ${if (user != null) (user as AuthUserImpl).info.email else null}")
                    (this.first as () -> Unit).invoke()
                } else {
                    // The message falls back to a fixed text when the exception, or its message,
                    // is null. The failure lambda takes that one string.
                    val message = task.exception?.message ?: "Firebase auth failed"
                    (this.second as (Any?) -> Any?).invoke(message)
                }
            }
        }
    }
}
