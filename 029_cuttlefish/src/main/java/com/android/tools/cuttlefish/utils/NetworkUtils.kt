/*
 * Tests whether a TCP connection to a host and port opens within a timeout (100 ms by default),
 * then closes the socket at once.
 */
package com.android.tools.cuttlefish.utils

import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket

class NetworkUtils {
    companion object {
        fun isPortOpen(host: String, port: Int, timeoutMillis: Int = 100): Boolean {
            return try {
                // Refusal, timeout or an unresolved host each give false, and use closes the
                // socket either way.
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), timeoutMillis)
                    true
                }
            } catch (_: ConnectException) {
                false
            } catch (_: IOException) {
                // For other connection errors (like Timeout, Unknown Host, etc.)
                false
            }
        }
    }
}
