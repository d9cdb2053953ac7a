@file:JvmName("TraceViewerControllerKt")

package com.android.tools.sherlock.common.perfetto.control

/** Message reported when the tab showing [fileName] has been closed. */
fun tabClosedMessage(fileName: String): String = "The tab of '$fileName' was closed."
