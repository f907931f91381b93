/*
 * Checks the network module's functions against mainpc's local HTTPS server, which is started once
 * for the class before any test runs. startMainPc records the server's base URL, and every request
 * URL is built from it. Pinned requests and expected answers use mainpc's global fingerprint. Each
 * test goes through call, which finds a function by name, passes it its arguments as a list with a
 * new promise, and blocks on that promise, so a rejection arrives as a thrown Rejection.
 */
import expo.modules.kotlin.Promise
import expo.modules.kotlin.Rejection
import expo.modules.stitchflownetwork.StitchflowNetworkModule
import java.net.InetAddress
import java.net.ServerSocket
import mainpc.fingerprint
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StitchflowNetworkModuleTest {
    companion object {
        private val module = StitchflowNetworkModule().definition()
        private var base = ""

        /**
         * Port 0 lets the system pick a free loopback port, and use closes the socket on return,
         * so only the number is kept.
         */
        private fun freePort() = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }

        @JvmStatic
        @BeforeAll
        fun startMainPc() {
            val port = freePort()
            // Returns once the server has started and mainpc's fingerprint is set, and the server
            // keeps serving on its own thread.
            mainpc.main(arrayOf(port.toString()))
            base = "https://127.0.0.1:$port"
        }
    }

    /** Calls a function by its name, as the app's JavaScript does through Expo's runtime. */
    private fun call(name: String, vararg args: Any?): Any? {
        val promise = Promise()
        module.asyncFunctions.getValue(name)(args.toList(), promise)
        return promise.await()
    }

    private fun request(url: String, method: String, headers: Map<String, String>, body: String?, pin: String) =
        call("httpsRequest", url, method, headers, body, pin, 5000) as Map<*, *>

    private fun rejection(url: String, method: String, pin: String) =
        assertThrows<Rejection> { request(url, method, emptyMap(), null, pin) }

    @Test
    fun `lists the IPv4 addresses of up, non-loopback interfaces`() {
        val addresses = call("getIPv4AddressesAsync") as List<*>
        addresses.forEach {
            // Each address must be a dotted quad of one to three digits per part, such as
            // 192.168.1.20.
            assertTrue(Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(it as String), it)
            assertTrue(!it.startsWith("127."), it)
        }
    }

    @Test
    fun `the health check without a pin reports the presented certificate's fingerprint`() {
        val answer = request("$base/api/health", "GET", emptyMap(), null, "")
        assertEquals(200, answer["status"])
        assertEquals(fingerprint, answer["fingerprint"])
    }

    @Test
    fun `a pinned request sends method, headers and body and answers status and body`() {
        // Upper-casing the lower-case hex from HexFormat.of() expects the module to compare pins
        // regardless of case.
        val pin = fingerprint.uppercase()
        val echo = request("$base/api/echo", "POST", mapOf("Token" to "abc"), "the body", pin)
        assertEquals(200, echo["status"])
        val echoed = echo["body"] as String
        // mainpc's echo is the method, one "Name: value" line per header, a blank line, then the
        // body.
        assertTrue(echoed.startsWith("POST\n") && "Token: abc\n" in echoed && echoed.endsWith("\nthe body"), echoed)

        val missing = request("$base/nowhere", "GET", emptyMap(), null, pin)
        assertEquals(404, missing["status"])
        assertEquals("not found", missing["body"])
    }

    @Test
    fun `failures reject with their error codes`() {
        // Sixty-four zeros have the length of a SHA-256 hex digest but differ from the server's,
        // and the message carries the fingerprint actually seen.
        val wrongPin = rejection("$base/api/health", "GET", "0".repeat(64))
        assertEquals("ERR_PIN_MISMATCH", wrongPin.code)
        assertEquals("seen:$fingerprint", wrongPin.message)

        // Plain http is refused even with the right pin, and a POST without a pin is refused,
        // while a GET without one succeeds.
        assertEquals("ERR_NOT_ALLOWED", rejection(base.replace("https", "http") + "/api/health", "GET", fingerprint).code)
        assertEquals("ERR_NOT_ALLOWED", rejection("$base/api/echo", "POST", "").code)

        // A port just freed by freePort has no listener, so the connection itself fails.
        assertEquals("ERR_NETWORK", rejection("https://127.0.0.1:${freePort()}/api/health", "GET", fingerprint).code)
    }
}
