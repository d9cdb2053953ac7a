/*
 * Cached outcome of a host resolution. Ready carries the RustAnalyzerSnapshot to use; the two
 * object cases carry no data.
 */
package com.android.altlang.rust.analyzer

internal sealed interface CachedHostResolution {
    data object UnmanagedOrUnavailable : CachedHostResolution
    data object Pending : CachedHostResolution
    data class Ready(val snapshot: RustAnalyzerSnapshot) : CachedHostResolution
}
