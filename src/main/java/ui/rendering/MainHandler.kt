package ui.rendering

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandler {
    @JvmField
    val INVALID_APPEND_MODE: Int = 0

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Builds a dispatcher on the main looper; a failure is swallowed and the result is not kept.
        runCatching { LooperDispatcher(createAsyncHandler(Looper.getMainLooper())) }.getOrNull()
    }

    fun createAsyncHandler(looper: Looper): Handler {
        // Throws if createAsync cannot be found or invoked, so callers must expect failure.
        val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        return method.invoke(null, looper) as Handler
    }
}
