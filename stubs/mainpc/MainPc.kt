// A stand-in of the main PC, the other program that the app talks to: an HTTPS server on
// 127.0.0.1 only, at the port given as its one argument, that runs until stopped. Its key and
// self-signed certificate are in the PKCS12 keystore main-pc.p12, made by keytool on first start.
package mainpc

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.HexFormat
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

private const val KEYSTORE = "main-pc.p12"
private const val ALIAS = "main-pc"
private val PASSWORD = "stitchflow".toCharArray()

/** The SHA-256 fingerprint of the certificate that the server presents, set when it starts. */
var fingerprint = ""

fun main(args: Array<String>) {
    if (!File(KEYSTORE).exists()) {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12", "-storepass", String(PASSWORD),
            "-alias", ALIAS, "-keyalg", "EC", "-dname", "CN=main-pc", "-validity", "3650",
        ).inheritIO().start().waitFor()
        check(made == 0) { "keytool failed" }
    }
    val keys = KeyStore.getInstance("PKCS12").apply { File(KEYSTORE).inputStream().use { load(it, PASSWORD) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
    val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }

    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), args[0].toInt()), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.createContext("/") { exchange ->
        val (status, text) = when (exchange.requestURI.path) {
            "/api/health" -> 200 to "{\"status\":\"ok\"}"
            "/api/echo" -> 200 to exchange.requestMethod + "\n" +
                exchange.requestHeaders.entries.joinToString("") { "${it.key}: ${it.value.joinToString()}\n" } +
                "\n" + exchange.requestBody.readBytes().decodeToString()
            else -> 404 to "not found"
        }
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate(ALIAS).encoded))
    println("main PC stand-in on https://127.0.0.1:${args[0]}, certificate SHA-256: $fingerprint")
}
