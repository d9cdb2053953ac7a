/*
 * Opens an HTTPS connection only to capture the server's leaf certificate during the TLS
 * handshake, then disconnects. A trust manager records the certificate, so it is returned even
 * when the connection itself fails.
 */
package com.android.tools.cuttlefish.utils

import java.net.URI
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class CertificateUtils {
    companion object {
        // Fetches the server's certificate using an insecure TrustManager, then returns it.
        fun fetchServerCertificate(urlString: String): X509Certificate? {
            try {
                val url = URI.create(urlString).toURL()
                val sslContext = SSLContext.getInstance("TLS")
                // Declared before init so the trust manager callback can assign it while connect()
                // runs.
                var serverCert: X509Certificate? = null

                sslContext.init(null, arrayOf<TrustManager>(object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
                        if (!chain.isNullOrEmpty()) {
                            // Index 0 is the server's own certificate; its issuers follow.
                            serverCert = chain[0]
                        }
                    }
                    override fun getAcceptedIssuers(): Array<X509Certificate>? = arrayOf()
                }), null)

                val connection = url.openConnection() as HttpsURLConnection
                connection.sslSocketFactory = sslContext.socketFactory
                // The default hostname check runs after the handshake, so a host mismatch fails
                // connect() only once the certificate is already stored.
                connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

                try {
                    // This connection attempt may fail, but the cert has already been captured in checkServerTrusted.
                    connection.connect()
                } catch (e: Exception) {
                    println("Connection to $urlString failed as expected during cert fetching: ${e.message}")
                } finally {
                    connection.disconnect()
                }
                // Null when the handshake never reached checkServerTrusted, for example when the
                // host is unreachable.
                return serverCert
            } catch (e: Exception) {
                println("Exception while fetching server certificate from $urlString")
                // A malformed URL or a non-HTTPS connection ends here with null.
                return null
            }
        }
    }
}
