// Stand-in for the IDE's com.android.tools.idea.execution.common.debug.AndroidDebuggerState: the persisted settings
// of one debugger kind in a run configuration.
package com.android.tools.idea.execution.common.debug

open class AndroidDebuggerState
