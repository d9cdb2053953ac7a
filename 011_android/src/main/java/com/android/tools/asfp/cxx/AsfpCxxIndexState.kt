/*
 * Lifecycle of the project's compile index, from unconfigured through building to ready, failed
 * with a summary and details, cancelled, or lacking a Ninja file.
 */
package com.android.tools.asfp.cxx

sealed class AsfpCxxIndexState {
    data object Unconfigured : AsfpCxxIndexState()
    data object NotBuilt : AsfpCxxIndexState()
    data object Building : AsfpCxxIndexState()
    data object Ready : AsfpCxxIndexState()
    data class Failed(
        val summary: String,
        val details: String,
    ) : AsfpCxxIndexState()
    data object NinjaNotGenerated : AsfpCxxIndexState()
    data object Cancelled : AsfpCxxIndexState()
}
