package com.android.tools.sherlock.common.system.server

import java.io.IOException

/**
 * One trace-processor server: its process, the connection to it and the client over that
 * connection. [disconnect] closes the connection, which shuts the process down.
 */
class Server private constructor() {
  companion object {
    fun createServer(): Server = Server()
  }

  @Volatile private var connection: GapisConnection = GapisConnection.NOT_CONNECTED
  @Volatile private var client: Client? = null

  /** Starts the server process and connects to it; throws if no connection can be made. */
  fun connect(listener: TraceProcessorServerProcess.Listener) {
    val connected = TraceProcessorServerProcess(listener).connect()
    if (!connected.isConnected) {
      throw IOException("Unable to connect to ${TraceProcessorServerProcess.PROCESS_NAME}")
    }
    connection = connected
    client = Client(connected.createGapidClient())
  }

  fun getClient(): Client = checkNotNull(client) { "Server is not connected" }

  fun disconnect() {
    client = null
    connection.close()
    connection = GapisConnection.NOT_CONNECTED
  }
}
