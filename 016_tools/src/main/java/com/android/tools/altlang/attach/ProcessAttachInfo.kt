/*
 * Holds device serial, pid, process name and debugger id for one attach.
 */
package com.android.tools.altlang.attach

data class ProcessAttachInfo(
    val serialNumber: String,
    val pid: Int,
    val processName: String,
    val debuggerId: String
)
