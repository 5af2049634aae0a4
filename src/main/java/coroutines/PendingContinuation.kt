package coroutines

import kotlin.coroutines.Continuation

typealias PendingContinuation = Continuation<Unit>
