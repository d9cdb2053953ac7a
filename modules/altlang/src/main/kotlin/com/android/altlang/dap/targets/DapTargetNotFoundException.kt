/*
 * Signals a target id that no provider could resolve; its message shows the id.
 */
package com.android.altlang.dap.targets

class DapTargetNotFoundException(val id: DapTargetId) : Exception("No debug target $id")
