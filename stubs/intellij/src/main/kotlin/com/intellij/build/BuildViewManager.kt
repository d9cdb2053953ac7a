// Stand-in for the IntelliJ Platform's com.intellij.build.BuildViewManager: the Build window's content. Each event
// becomes lines of text, which the window (BuildViewToolWindowFactory) shows and `lines` keeps.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.build.progress.BuildProgress
import com.intellij.build.progress.BuildProgressDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class BuildViewManager(val project: Project) : BuildProgressListener {
  /** Every line shown, in order. */
  val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
  private val lineListeners = CopyOnWriteArrayList<(String) -> Unit>()

  fun addLineListener(listener: (String) -> Unit) {
    lineListeners += listener
  }

  private val listeners = CopyOnWriteArrayList<BuildProgressListener>()

  /** Tells [listener] each event until [disposable] is disposed. */
  fun addListener(listener: BuildProgressListener, disposable: com.intellij.openapi.Disposable) {
    listeners += listener
    com.intellij.openapi.util.Disposer.register(disposable) { listeners -= listener }
  }

  override fun onEvent(buildId: Any, event: BuildEvent) {
    listeners.forEach { it.onEvent(buildId, event) }
    // Each event becomes plain text lines here, where IntelliJ's Build window shows events as a
    // tree of nodes.
    val text = when (event) {
      is OutputBuildEventImpl -> event.message.removeSuffix("\n")
      is MessageEvent -> "${event.kind}: ${event.message}"
      else -> event.message
    }
    text.split('\n').forEach { line ->
      lines += line
      lineListeners.forEach { it(line) }
    }
  }

  private inner class Progress : BuildProgress<BuildProgressDescriptor> {
    private var buildId: Any = Any()

    /**
     * IntelliJ's build progress sends start and finish events with a result; here start, finish
     * and fail only send output text.
     */
    override fun start(descriptor: BuildProgressDescriptor) = apply {
      buildId = descriptor.getBuildDescriptor().id
      onEvent(buildId, OutputBuildEventImpl(buildId, "${descriptor.getTitle()} started", true))
    }

    override fun output(text: String, stdOut: Boolean) = apply { onEvent(buildId, OutputBuildEventImpl(buildId, text, stdOut)) }

    override fun finish() = apply { onEvent(buildId, OutputBuildEventImpl(buildId, "Build finished", true)) }

    override fun fail() = apply { onEvent(buildId, OutputBuildEventImpl(buildId, "Build failed", false)) }
  }

  companion object {
    @JvmStatic
    fun createBuildProgress(project: Project): BuildProgress<BuildProgressDescriptor> =
      project.getService(BuildViewManager::class.java).Progress()
  }
}
