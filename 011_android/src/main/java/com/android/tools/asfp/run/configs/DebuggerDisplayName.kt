/*
 * Maps an Android debugger to its display name.
 */
package com.android.tools.asfp.run.configs

import com.android.tools.idea.execution.common.debug.AndroidDebugger

private val debuggerDisplayName: (AndroidDebugger<*>) -> String = { it.displayName }
