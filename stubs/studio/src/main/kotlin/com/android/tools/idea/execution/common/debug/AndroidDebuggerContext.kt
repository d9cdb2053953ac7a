// Stand-in for the IDE's com.android.tools.idea.execution.common.debug.AndroidDebuggerContext: a run configuration's
// choice of debugger kind (by id) and the settings it keeps for each kind.
package com.android.tools.idea.execution.common.debug

open class AndroidDebuggerContext(defaultDebuggerType: String) {
  /** The id of the chosen debugger kind. */
  var debuggerType: String = defaultDebuggerType

  private val states = HashMap<String, AndroidDebuggerState>()

  /** The registered debugger kinds. */
  open val androidDebuggers: List<AndroidDebugger<*>>
    get() = AndroidDebugger.EP_NAME.extensionList

  /** The chosen debugger kind, when it is registered. */
  val androidDebugger: AndroidDebugger<*>?
    get() = androidDebuggers.firstOrNull { it.id == debuggerType }

  /** The settings of the debugger kind [type], made by it on first use. */
  @Suppress("UNCHECKED_CAST")
  fun <S : AndroidDebuggerState> getAndroidDebuggerState(type: String): S? {
    val debugger = androidDebuggers.firstOrNull { it.id == type } ?: return null
    return states.getOrPut(type) { debugger.createState() } as S
  }

  /** The settings of the chosen debugger kind. */
  val androidDebuggerState: AndroidDebuggerState?
    get() = getAndroidDebuggerState(debuggerType)

  /** Stores the chosen debugger kind in [element]. */
  fun writeExternal(element: org.jdom.Element) {
    element.setAttribute("type", debuggerType)
  }

  /** Reads the chosen debugger kind back from [element]. */
  fun readExternal(element: org.jdom.Element) {
    element.getAttributeValue("type")?.let { debuggerType = it }
  }
}
