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

}
