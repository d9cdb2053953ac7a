package com.android.tools.cuttlefish.hostorch

object CuttlefishHostOrchestrator {
    /**
     * The port number where the cuttlefish host orchestrator is available.
     */
    const val PORT = 2080
    /**
     * 180000 ms is three minutes for a wait request.
     */
    const val WAIT_REQUEST_TIMEOUT_MILLIS: Long = 180000L

    /** The host orchestrator's address, set by `cuttlefish.hostOrchestrator.host` and `.port`. */
    val host: String get() = System.getProperty("cuttlefish.hostOrchestrator.host", "127.0.0.1")
    val port: Int get() = Integer.getInteger("cuttlefish.hostOrchestrator.port", PORT)

}
