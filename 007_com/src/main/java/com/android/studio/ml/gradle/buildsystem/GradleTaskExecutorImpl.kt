/*
 * Runs Gradle tasks through the IDE's Gradle build invoker and streams the IDE's build-view
 * reports as a Flow of BuildEvent values. Each collection of the flow registers a
 * GradleBuildProgressListener, runs the build and then suspends until the channel closes. The
 * listener keeps only events for the request's task id and maps them to BuildEvent values. It
 * disposes itself on the finish event, which closes the channel and ends the flow.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.android.tools.idea.gradle.project.build.invoker.GradleBuildInvoker
import com.intellij.build.BuildProgressListener
import com.intellij.build.BuildViewManager
import com.intellij.build.FileNavigatable
import com.intellij.build.events.Failure
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FileMessageEvent
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import org.jetbrains.annotations.VisibleForTesting

import java.nio.file.Path

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.guava.await

/**
 * A default implementation of [GradleTaskExecutor].
 */
internal class GradleTaskExecutorImpl: GradleTaskExecutor {
  override fun execute(project: Project, gradleTasks: List<String>, path: Path): Flow<BuildEvent> {
    // Delegates the Gradle build execution to the IDE's Gradle build invoker.
    val request = GradleBuildInvoker.Request.builder(
      project,
      path.toFile(),
      gradleTasks,
      null).build()

    // An unlimited buffer means the listener's trySend calls never fail for lack of space, so no
    // event is dropped while the collector lags.
    return buildEventsFlow(project, request).buffer(capacity = Channel.UNLIMITED)
  }

  private fun buildEventsFlow(project : Project,
                              request: GradleBuildInvoker.Request) : Flow<BuildEvent> {
    return callbackFlow {
      // Create a build listener for this particular build invoker request.
      val buildListener = GradleBuildProgressListener(request.taskId, channel)

      // The listener is also its own parent Disposable, so disposing it unregisters it. It is
      // registered before the build starts, so no early event is missed.
      project.getService(BuildViewManager::class.java)
        .addListener(buildListener, buildListener)

      // Run the invoker.
      try {
        GradleBuildInvoker.getInstance(project)
          .executeTasks(request)
          .await()

      } catch (e: Exception) {
        // If starting or awaiting the build throws, a Failed event is queued and the channel is
        // closed, so awaitClose returns instead of waiting for a finish event.
        trySend(BuildEvent.Failed(e))
        Disposer.dispose(buildListener)
      }

      // Awaits for the flow to be closed.
      awaitClose { Disposer.dispose(buildListener) }
    }
  }

  /**
   * A listener class for observing [BuildEvent]s that match the provided [taskId].
   *
   * This class handles converting build events from the IDE's build mechanism
   * into [BuildEvent]s.
   */
  @VisibleForTesting
  internal class GradleBuildProgressListener(private val taskId: ExternalSystemTaskId,
                                             channel: SendChannel<in BuildEvent>) :
    BuildProgressListener, Disposable {

    private val channel: SendChannel<BuildEvent> = channel

    override fun onEvent(buildId: Any, event: com.intellij.build.events.BuildEvent) {
      // Ignore events not related to this task.
      if (taskId != buildId) return

      when {
        event is OutputBuildEvent -> {
          // Only output whose parent is the build itself is forwarded; output nested under other
          // events is skipped.
          if (event.parentId == taskId) {
            channel.trySend(BuildEvent.Output(event.message, event.isStdOut))
          }
        }

        event is FileMessageEvent -> {
          // Every file message becomes an Error whatever its kind, and the kind is carried along
          // as the severity.
          channel.trySend(BuildEvent.Error(event.filePosition.file.path,
                                                        event.message,
                                                        event.kind,
                                                        event.filePosition))
        };

        event  is FinishBuildEventImpl -> {
          val result = event.result

          if (result is FailureResult) {
            val failures: List<Failure> = result.failures

            // Only failures that point at a file and carry a message become Error events; the
            // Finished event below is sent regardless.
            for (failure in failures) {
              if (failure.navigatable != null
                  && failure.navigatable is FileNavigatable
                  && failure.message != null) {
                val filePosition = (failure.navigatable as FileNavigatable).filePosition
                channel.trySend(
                  BuildEvent.Error(filePosition.file.path,
                                   failure.message!!,
                                   MessageEvent.Kind.ERROR,
                                   filePosition))
              }
            }

            channel.trySend(BuildEvent.Finished(isSuccessful = false))

          } else {
            channel.trySend(BuildEvent.Finished(isSuccessful = true))
          }
        }
      }

      // Once the build has finished, dispose this listener so that it gets
      // unregistered and the channel is closed.
      if (event is FinishBuildEvent) {
        // This tests the FinishBuildEvent interface, not the Impl class above, so a finish event
        // of another class still closes the flow, without a Finished value.
        Disposer.dispose(this)
      }
    }

    /**
     * Closing the channel completes the callbackFlow; a later trySend fails quietly instead of
     * throwing.
     */
    override fun dispose() { channel.close() }
  }
}
