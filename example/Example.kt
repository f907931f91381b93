// The host's part, as the app's JavaScript does it through Expo's runtime: calls one function of
// StitchflowNetworkModule by its name, prints what the promise resolved or the rejection's code
// and message, and exits (non-zero after a rejection).
// Arguments: the function's name, then for httpsRequest: url, method, headers ("Name=value" pairs
// joined by "&"), body (empty for none), pin (empty for none) and timeoutMs.
package example

import expo.modules.kotlin.Promise
import expo.modules.kotlin.Rejection
import expo.modules.stitchflownetwork.StitchflowNetworkModule
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // getValue throws if no function has the given name.
    val function = StitchflowNetworkModule().definition().asyncFunctions.getValue(args[0])
    // A lone name means a call without arguments; otherwise the six httpsRequest arguments go in
    // order, e.g. headers "A=1&B=2" become {A=1, B=2}, a pair without "=" maps to itself, and an
    // empty body becomes null.
    val arguments = if (args.size == 1) emptyList() else listOf(
        args[1],
        args[2],
        args[3].split("&").filter { it.isNotEmpty() }.associate { it.substringBefore("=") to it.substringAfter("=") },
        args[4].ifEmpty { null },
        args[5],
        args[6].toInt(),
    )
    val promise = Promise()
    function(arguments, promise)
    try {
        // Blocks until the function settles the promise, and a rejection is rethrown as Rejection.
        println(promise.await())
    } catch (e: Rejection) {
        println("${e.code}: ${e.message}")
        exitProcess(1)
    }
    exitProcess(0)
}
