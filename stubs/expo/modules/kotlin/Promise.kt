// A plain stand-in of the Promise of Expo's module runtime (npm's expo-modules-core), which only
// runs inside a React Native app on a phone. The module settles it; the host waits for it.
package expo.modules.kotlin

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * In this stub it is a class the host creates, whereas in Expo Promise is an interface the runtime
 * implements.
 */
class Promise {
    private val settled = CompletableFuture<Any?>()

    fun resolve(value: Any?) {
        settled.complete(value)
    }

    fun reject(code: String, message: String?, cause: Throwable?) {
        settled.completeExceptionally(Rejection(code, message, cause))
    }

    /** Waits until the promise is settled: returns what it resolved, or throws its [Rejection]. */
    fun await(): Any? =
        try {
            settled.get()
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
}

/** How a rejected promise reaches JavaScript: an error with a code and a message. */
class Rejection(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
