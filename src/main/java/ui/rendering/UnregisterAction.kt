/*
 * Combines several one-argument callbacks in one class, with `invoke` choosing the branch by
 * `kind` and any unmatched kind running the read-recording branch. Many branches undo an earlier
 * registration: they remove a handler runnable, a frame callback, an observer, a frame awaiter or
 * a waiting continuation. Other branches register component callbacks and return a disposable,
 * place a layout item, draw content with an outline, resolve or cache a typeface, or shut a
 * composition runner down. Shared collections are changed while holding the lock of the object
 * that owns them.
 */
package ui.rendering

import androidx.compose.ui.text.font.DefaultFontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.lifecycle.Lifecycle

import android.content.ComponentCallbacks
import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.shapes.PathShape
import android.view.Choreographer

import callbacks.ValueSink

import drawing.ContentDrawer

import java.util.concurrent.CancellationException

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Lambda

import layout.PlaceScope
import layout.PlaceableItem

import observers.StateObserver

import outline.OutlineDrawing

import platform.CallbacksDisposable
import platform.ChoreographerHolder
import platform.ContentLambda
import platform.UiDispatcher
import platform.ViewTreeOwners
import platform.WrappedContent

import recompose.CompositionRecorder
import recompose.CompositionRunner
import recompose.FrameBroadcaster
import recompose.PendingFrame
import recompose.RunnerState
import recompose.WaitGroup

import runtime.ComposableBlock

import shapes.LayerModifierNode
import shapes.PathHolder

import typography.TypefaceCache
import typography.TypefaceLoader
import typography.TypefaceRequest
import typography.TypefaceResult

// Several one-argument callbacks in one class; `kind` selects the behaviour.
class UnregisterAction(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * Holding the runner's lock, this attaches `error` as a suppressed exception on `cause`,
     * unless either one is null or `error` is a CancellationException. It then records `cause` and
     * moves the state to ShutDown. For example, an IOException cause with an IllegalStateException
     * error ends with the IllegalStateException in the cause's suppressed list.
     */
    private fun shutDown(error: Throwable?): Any {
        val runner = this.first as CompositionRunner
        val lock = runner.stateLock
        val cause = this.second as Throwable?
        synchronized(lock) {
            if (cause != null) {
                if (error != null) {
                    val suppressed: Throwable? = if (error is CancellationException) null else error
                    if (suppressed != null) {
                        cause.addSuppressed(suppressed)
                    }
                }
            }
            // The close cause and the ShutDown state are written under the same lock, so both
            // change in one locked step.
            runner.closeCause = cause
            runner.stateFlow.value = RunnerState.ShutDown
        }
        return Unit
    }

    override fun invoke(p1: Any?): Any? {
        when (this.kind) {
            // Kind 0 removes only the one runnable held in `second` from the dispatcher's handler.
            0 -> {
                (this.first as LooperDispatcher).handler.removeCallbacks(this.second as Runnable)
                return Unit
            }

            1 -> {
                // Kind 1 prepares the scope with the placeable and then places it at its own
                // offset from the zero origin, passing 0 and the node's layer block.
                val scope = p1 as PlaceScope
                val layerBlock = (this.second as LayerModifierNode).layerBlock
                val origin = IntOffset.Zero
                val placeable = this.first as PlaceableItem
                PlaceScope.prepare(scope, placeable)
                placeable.placeAt(origin + placeable.offset, 0.0f, layerBlock)
                return Unit
            }

            2 -> {
                // Kinds 2 and 3 register the callbacks on the application context rather than on
                // the given one. The returned disposable keeps the given context, and its last
                // argument is 0 for plain callbacks and 1 for ComponentCallbacks2.
                val context = this.first as Context
                val applicationContext = context.applicationContext
                val callbacks = this.second as ComponentCallbacks
                applicationContext.registerComponentCallbacks(callbacks)
                return CallbacksDisposable(context, callbacks, 0)
            }

            3 -> {
                val context = this.first as Context
                val applicationContext = context.applicationContext
                val callbacks = this.second as ComponentCallbacks2
                applicationContext.registerComponentCallbacks(callbacks)
                return CallbacksDisposable(context, callbacks, 1)
            }

            4 -> {
                val dispatcher = this.first as UiDispatcher
                val frameCallback = this.second as Choreographer.FrameCallback
                // Removal happens under the dispatcher's lock, which guards the pending
                // frame-callback list.
                synchronized(dispatcher.lock) {
                    dispatcher.pendingFrameCallbacks.remove(frameCallback)
                }
                return Unit
            }

            5 -> {
                (this.first as ChoreographerHolder).choreographer
                    .removeFrameCallback(this.second as Choreographer.FrameCallback)
                return Unit
            }

            6 -> {
                val owners = p1 as ViewTreeOwners
                val content = this.first as WrappedContent
                // Disposed content is left untouched. Otherwise the new content is always stored
                // first. On the first call the content is added as a lifecycle observer. On later
                // calls the content is applied at once only if the lifecycle has reached at least
                // CREATED, and otherwise it is only stored.
                if (!content.disposed) {
                    val lifecycle = owners.lifecycleOwner.lifecycle
                    val twoArgAction = this.second as (Any?, Any?) -> Any?
                    content.lastContent = twoArgAction
                    if (content.addedToLifecycle == null) {
                        content.addedToLifecycle = lifecycle
                        lifecycle.addObserver(content)
                    } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                        val contentLambda = ContentLambda(content, twoArgAction, 1)
                        val composable = ComposableBlock(-2000640158, true, contentLambda)
                        content.original.setContent(composable)
                    }
                }
                return Unit
            }

            7 -> {
                val drawer = p1 as ContentDrawer
                // Kinds 7 and 8 draw the content before the outline, so the outline is painted
                // over it. Kind 7 takes its path from a holder, and kind 8 uses a PathShape.
                drawer.drawContent()
                OutlineDrawing.drawOutline(drawer, (this.first as PathHolder).path, this.second as Paint)
                return Unit
            }

            8 -> {
                val drawer = p1 as ContentDrawer
                drawer.drawContent()
                OutlineDrawing.drawOutline(drawer, this.first as PathShape, this.second as Paint)
                return Unit
            }

            9 -> {
                (this.first as MutableList<StateObserver>).remove(this.second as StateObserver)
                return Unit
            }

            10 -> {
                val request = this.second as TypefaceRequest
                val fontFamily = request.family
                // A null family is treated as the default family. The default family loads with a
                // null name, a GenericFontFamily loads by its name, and any other family throws.
                // For example, a null family with bold weight calls create(null, bold, style).
                val isDefault = if (fontFamily == null) true else fontFamily is DefaultFontFamily
                val style = request.style
                val fontWeight = request.weight
                val result: TypefaceResult? = if (isDefault) {
                    TypefaceResult(TypefaceLoader.create(null, fontWeight, style), true)
                } else if (fontFamily is GenericFontFamily) {
                    TypefaceResult(TypefaceLoader.create(fontFamily.name, fontWeight, style), true)
                } else {
                    null
                }
                if (result == null) {
                    throw IllegalStateException("Could not load font")
                }
                return result
            }

            11 -> {
                val result = p1 as TypefaceResult
                val cache = this.first as TypefaceCache
                val loader = cache.loader
                val request = this.second as TypefaceRequest
                // Under the loader's lock, a cacheable result is stored for the request. A result
                // that can't be cached removes any earlier entry for that request.
                synchronized(loader) {
                    if (result.isCacheable()) {
                        cache.results.put(request, result)
                    } else {
                        cache.results.remove(request)
                    }
                }
                return Unit
            }

            12 -> {
                val broadcaster = this.first as FrameBroadcaster
                val mutex = broadcaster.lock
                val frame = this.second as PendingFrame
                synchronized(mutex) {
                    broadcaster.awaiters.remove(frame)
                    // The awaiter count is reset only when the last awaiter leaves. With awaiters
                    // [a, b], removing a leaves the count alone, and removing b sets it to 0.
                    if (broadcaster.awaiters.isEmpty()) {
                        broadcaster.awaiterCount.set(0)
                    }
                }
                return Unit
            }

            13 -> {
                val group = this.first as WaitGroup
                val mutex = group.lock
                val continuation = this.second as Continuation<Unit>
                synchronized(mutex) {
                    // The continuation is only removed from the waiters here; this branch doesn't
                    // resume it.
                    group.waiters.remove(continuation)
                }
                return Unit
            }

            14 -> {
                return shutDown(p1 as Throwable?)
            }

            else -> {
                (this.first as CompositionRecorder).recordRead(p1)
                // Any other kind always records the read value and passes it on only when a sink
                // is present.
                val sink = this.second as ValueSink?
                if (sink != null) {
                    sink.onValue(p1)
                }
                return Unit
            }
        }
    }
}
