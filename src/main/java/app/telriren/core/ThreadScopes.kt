/*
 * Builds three coroutine scopes that share one exception handler: mainScope on the injected
 * dispatcher, ioScope on its own single thread and defaultScope on Dispatchers.Default, with
 * runInScope as a fire-and-forget entry into defaultScope.
 */
package app.telriren.core

import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

open class ThreadScopes(
    val mainDispatcher: CoroutineDispatcher
) {

    private val exceptionHandler: CoroutineExceptionHandler = ExceptionLogger()

    open val mainScope = CoroutineScope(mainDispatcher + exceptionHandler)

    /**
     * The executor owns one thread, so at most one ioScope coroutine runs at any moment.
     */
    open val ioScope = CoroutineScope(
        Executors.newSingleThreadExecutor().asCoroutineDispatcher() + exceptionHandler
    )

    open val dispatcher = Dispatchers.Default

    open val defaultScope = CoroutineScope(dispatcher + exceptionHandler)

    /**
     * Returns at once; an exception thrown by action reaches ExceptionLogger, not the caller.
     */
    open fun runInScope(action: () -> Unit) {
        defaultScope.launch {
            action()
        }
    }

    /**
     * Keyed as CoroutineExceptionHandler so each scope finds it in its context.
     */
    private class ExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.log(msg = "Got unhandled exception inside coroutine: '${exception.message}'", e = exception)
        }

    }
}
