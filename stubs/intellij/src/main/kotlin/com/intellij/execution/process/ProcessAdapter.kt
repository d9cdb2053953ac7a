// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessAdapter.
package com.intellij.execution.process

/** A [ProcessListener] to extend, overriding only the events it wants. */
abstract class ProcessAdapter : ProcessListener
