// Stand-in for the IDE's com.android.tools.idea.execution.common.debug.AndroidDebuggerConfigurable: the settings form
// of one debugger kind in a run configuration's Debugger tab, loaded from and saved to the kind's state.
package com.android.tools.idea.execution.common.debug

import javax.swing.JComponent

abstract class AndroidDebuggerConfigurable<S : AndroidDebuggerState> {
  open val component: JComponent? get() = null

  open fun resetFrom(state: S) {}

  open fun applyTo(state: S) {}
}
