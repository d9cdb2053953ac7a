// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessEvent.
package com.intellij.execution.process

import java.util.EventObject

/** An event of [source]: the [text] it printed, or its [exitCode] once it ended. */
class ProcessEvent @JvmOverloads constructor(source: ProcessHandler, val text: String = "", val exitCode: Int = 0) : EventObject(source)
