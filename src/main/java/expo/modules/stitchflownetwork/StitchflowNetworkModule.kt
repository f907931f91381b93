/*
 * Exposes an Expo native module with two async functions: one lists IPv4 addresses of active
 * non-loopback interfaces, the other sends an HTTPS request whose server is trusted only by the
 * SHA-256 fingerprint of its leaf certificate. httpsRequest hands work to the shared pool and
 * lowercases the pin. request builds a fresh PinningTrustManager and SSL context per call. The
 * trust manager stores the fingerprint it saw, so request can return it in the result or turn a
 * failed handshake into a pin-mismatch error. Without a pin, only GET /api/health is allowed, and
 * its result carries the fingerprint.
 */
package expo.modules.stitchflownetwork

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.Executors

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

class StitchflowNetworkModule : Module() {

    // One fixed pool of worker threads, reused for every call and shut down with the module.
    private val pool = Executors.newFixedThreadPool(32)

    override fun definition() = ModuleDefinition {
        Name("StitchflowNetwork")

        OnDestroy { pool.shutdown() }

        // A null host address becomes "unknown", and any exception yields the single-entry list
        // ["unknown"].
        AsyncFunction("getIPv4AddressesAsync") {
            try {
                NetworkInterface.getNetworkInterfaces().toList()
                    .filter { it.isUp && !it.isLoopback }
                    .flatMap { it.inetAddresses.toList() }
                    .filterIsInstance<Inet4Address>()
                    .map { it.hostAddress ?: "unknown" }
            } catch (e: Exception) {
                // A bad network interface must not crash the app
                listOf("unknown")
            }
        }

        // Runs the request on the pool and maps failures to error codes.
        AsyncFunction("httpsRequest") { url: String, method: String,
                                        headers: Map<String, String>,
                                        body: String?, pin: String,
                                        timeoutMs: Int, promise: Promise ->
            pool.execute {
                // The promise is settled from a pool thread. A pin mismatch puts the observed
                // fingerprint in the message as seen:<hex>.
                try {
                    promise.resolve(
                        request(url, method, headers, body, pin.lowercase(), timeoutMs),
                    )
                } catch (e: PinMismatch) {
                    promise.reject("ERR_PIN_MISMATCH", "seen:${e.seen}", e)
                } catch (e: NotAllowed) {
                    promise.reject("ERR_NOT_ALLOWED", e.message ?: "not allowed", e)
                } catch (e: Exception) {
                    promise.reject("ERR_NETWORK", e.message ?: "no answer", e)
                }
            }
        }
    }

    private fun request(
        url: String,
        method: String,
        headers: Map<String, String>,
        body: String?,
        pin: String,
        timeoutMs: Int,
    ): Map<String, Any> {
        val target = URL(url)
        // Only HTTPS, ever.
        if (target.protocol != "https") throw NotAllowed("only https is used")
        // Without a fingerprint, only the health check is allowed.
        if (pin.isEmpty() && !(method == "GET" && target.path == "/api/health")) {
            throw NotAllowed("the main PC is not verified yet")
        }

        // A new trust manager per call keeps seen tied to this request, since calls run
        // concurrently on pool threads.
        val trust = PinningTrustManager(pin)
        val context = SSLContext.getInstance("TLS")
        // Passing null key managers means no client certificate is offered, which matches
        // checkClientTrusted refusing client certificates.
        context.init(null, arrayOf(trust), SecureRandom())

        val conn = target.openConnection() as HttpsURLConnection
        conn.sslSocketFactory = context.socketFactory
        // Host names are not checked; only the certificate fingerprint
        // is, in the trust manager above.
        conn.hostnameVerifier = HostnameVerifier { _, _ -> true }
        // A 3xx status is returned to the caller as is instead of being followed.
        conn.instanceFollowRedirects = false
        conn.useCaches = false
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.requestMethod = method
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }

        try {
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = conn.responseCode
            // errorStream can be null for an error status; readText turns that into an empty body.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            return mapOf("status" to status, "body" to readText(stream), "fingerprint" to (trust.seen ?: ""))
        } catch (e: Exception) {
            // checkServerTrusted sets seen before it throws on a mismatch, so here it holds the
            // rejected fingerprint.
            val seen = trust.seen
            // If the fingerprint was wrong, that is THE error, not a
            // network problem, so we say it out loud.
            if (pin.isNotEmpty() && seen != null && seen != pin) {
                throw PinMismatch(seen)
            }
            throw e
        } finally {
            conn.disconnect()
        }
    }

    private fun readText(stream: java.io.InputStream?): String {
        if (stream == null) return ""
        return stream.use { input ->
            val out = ByteArrayOutputStream()
            // The size check runs after each write, so a body can exceed 1,000,000 bytes by up to
            // 8191 bytes before reading stops.
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // Stop reading after about 1 MB.
                if (out.size() > 1_000_000) break
            }
            // A multi-byte UTF-8 character cut at the limit decodes as a replacement character.
            out.toString("UTF-8")
        }
    }

    private class NotAllowed(message: String) : Exception(message)
    private class PinMismatch(val seen: String) :
        Exception("certificate does not match the pinned one")

    // Records the server certificate's SHA-256 fingerprint and, when a
    // pin is set, rejects any other certificate.
    private class PinningTrustManager(private val pin: String) : X509TrustManager {
        @Volatile
        var seen: String? = null

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            throw CertificateException("client certificates are not used")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            if (chain.isEmpty()) throw CertificateException("no certificate")
            // Only the leaf certificate is hashed; issuers, expiry and the rest of the chain are
            // not checked.
            val fingerprint = sha256(chain[0].encoded)
            seen = fingerprint
            if (pin.isEmpty()) return // no pin: only record the fingerprint
            // Both sides are compared as lowercase hex text, so the pin must be 64 hex characters;
            // httpsRequest lowercases it so uppercase input still matches.
            if (!MessageDigest.isEqual(fingerprint.toByteArray(), pin.toByteArray())) {
                throw CertificateException("certificate does not match the pinned one")
            }
        }

        /**
         * The returned issuer list is empty.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        /**
         * Each byte becomes two lowercase hex digits (0x0a gives "0a", -1 gives "ff"), so a digest
         * yields 64 characters.
         */
        fun sha256(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(data)
                .joinToString("") { "%02x".format(it) }
    }
}
