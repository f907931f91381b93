// A plain stand-in of the module API of Expo's module runtime (npm's expo-modules-core), which
// only runs inside a React Native app on a phone: only what StitchflowNetworkModule calls, and the
// table by which the runtime calls a module's function by its name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

abstract class Module {
    abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""

    /** Each async function by its name: it takes the arguments that JavaScript passed and a promise. */
    val asyncFunctions = HashMap<String, (List<Any?>, Promise) -> Unit>()

    /** What the runtime runs when it destroys the module, as on a reload of the app's script runtime. */
    var onDestroy: () -> Unit = {}

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }

    /** A function whose result resolves the promise. */
    fun AsyncFunction(name: String, body: () -> Any?) {
        // In this stub body runs on the caller's thread and a thrown exception escapes with the
        // promise unsettled, whereas Expo turns it into a rejection.
        asyncFunctions[name] = { _, promise -> promise.resolve(body()) }
    }

    /** A function of six arguments that settles the promise itself. */
    @Suppress("UNCHECKED_CAST")
    fun <P0, P1, P2, P3, P4, P5> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4, P5, Promise) -> Unit) {
        asyncFunctions[name] = { args, promise ->
            body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5, promise)
        }
    }
}
