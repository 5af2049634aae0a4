package ui.rendering

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow

// Short names that UnregisterAction reads on real lifecycle and flow types.
fun LifecycleOwner.g() = lifecycle

fun Lifecycle.a(observer: LifecycleObserver) = addObserver(observer)

val Lifecycle.c get() = currentState

// A null expectation sets the value unconditionally, as a state flow's own setter does.
fun <T> MutableStateFlow<T>.update(expected: T?, new: T) =
    if (expected == null) { value = new; true } else compareAndSet(expected, new)
