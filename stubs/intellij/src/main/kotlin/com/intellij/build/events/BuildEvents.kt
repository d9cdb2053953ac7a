// Stand-in for the IntelliJ Platform's com.intellij.build.events.BuildEvents: builders of a build's events (its start
// and end, a node's start and end under a parent, messages and output).
package com.intellij.build.events

import com.intellij.build.BuildDescriptor
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.MessageEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.util.Key

class BuildEvents private constructor() {
  fun startBuild(message: String, descriptor: BuildDescriptor): Builder = Builder(descriptor.id, message)

  fun start(id: Any, message: String): Builder = Builder(id, message)

  fun finish(id: Any, message: String, result: EventResult): Builder = Builder(id, message, result = result)

  fun finishBuild(id: Any, message: String, result: EventResult): Builder = Builder(id, message, result = result)

  fun message(message: String, kind: MessageEvent.Kind): Builder = Builder(Any(), message, kind = kind)

  fun output(text: String): Builder = Builder(Any(), text, output = true)

  class Builder internal constructor(
    private val id: Any,
    private val message: String,
    private val result: EventResult? = null,
    private val kind: MessageEvent.Kind? = null,
    private val output: Boolean = false,
  ) {
    private var parentId: Any? = null
    private var time = System.currentTimeMillis()
    private var description: String? = null
    private var stdOut = true

    fun withParentId(parentId: Any?): Builder = apply { this.parentId = parentId }

    fun withTime(time: Long): Builder = apply { this.time = time }

    fun withDescription(description: String?): Builder = apply { this.description = description }

    fun withOutputType(type: Key<*>): Builder = apply { stdOut = type != ProcessOutputType.STDERR }

    // Here start and startBuild give a bare BuildEvent, and finish and finishBuild both give a
    // FinishBuildEventImpl, where IntelliJ builds distinct start events and a FinishEvent for a
    // node.
    fun build(): BuildEvent = when {
      output -> OutputBuildEventImpl(parentId, message, stdOut)
      kind != null -> MessageEventImpl(parentId, kind, "", message, description)
      result != null -> FinishBuildEventImpl(id, parentId, time, message, result)
      else -> object : BuildEvent {
        override val id = this@Builder.id
        override val parentId = this@Builder.parentId
        override val eventTime = time
        override val message = this@Builder.message
      }
    }
  }

  companion object {
    private val instance = BuildEvents()

    @JvmStatic
    fun getInstance(): BuildEvents = instance
  }
}
