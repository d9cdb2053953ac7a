// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.permissions.allowAnalysisOnEdt: lets
// analysis run on the event thread (this host does not check threads, so it just runs the action).
package org.jetbrains.kotlin.analysis.api.permissions

inline fun <T> allowAnalysisOnEdt(action: () -> T): T = action()
