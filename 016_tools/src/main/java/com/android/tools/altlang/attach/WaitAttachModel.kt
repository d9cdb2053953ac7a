package com.android.tools.altlang.attach

import com.android.tools.altlang.attach.process.impl.name
import com.android.tools.altlang.attach.process.impl.pid
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import kotlinx.coroutines.CompletableDeferred

class WaitAttachModel(propertyGraph: PropertyGraph, private val processModel: ProcessModel) {
  /**
   * The process that we currently need to watch. It will be attached to once it is discovered.
   */
  val processName: GraphProperty<WatchedProcess?> = propertyGraph.property(null)

  /**
   * Holds information on the process being watched.
   * [name] is the name of the process to watch.
   * [priorPids] is the set of PIDs of processes with the same name prior to starting the watch.
   * [deferred] is the deferred result of the process watch.
   */
  data class WatchedProcess(val name: String,
                            var priorPids: Set<Int> = setOf(),
                            val deferred: CompletableDeferred<ProcessAttachInfo> = CompletableDeferred()) {
    // Log messages print only the name.
    override fun toString() = name
  }

  init {
    // When we start watching for a process, record the list of PIDs of processes with the same name
    // that already exist.
    processName.afterChange { watchedProcess ->
      if (watchedProcess != null && watchedProcess.priorPids.isEmpty()) {
        // make this part of the ProcessModel?
        val processList = processModel.allProcesses.get()
        // Recorded only when the set is empty, so a caller-supplied set is kept. These PIDs are
        // later ignored, so only a newly started process with this name triggers an attach.
        watchedProcess.priorPids = processList
          .filter { it.name == watchedProcess.name }
          .map { it.pid }
          .toSet()
      }
    }
  }
}
