/*
 * Holds, per project, where the Journeys recorder stands, as Compose state so that views reading
 * runningState recompose when it changes. Each RunningState carries the tooltip its recorder
 * button shows. notify posts a message through the "Journeys" notification group.
 */
package com.android.studio.ml.journeys.recorder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The project's Journeys recorder: where the recording stands, and its notices. */
@Service(Service.Level.PROJECT)
class RecorderService(private val project: Project) {
  /**
   * Starts as STOPPED; callers move it through STARTING, RUNNING and STOPPING by assigning value.
   */
  val runningState: MutableState<RunningState> = mutableStateOf(RunningState.STOPPED)

  companion object {
    enum class RunningState(val tooltip: String) {
      STOPPED("Record a journey on the device"),
      STARTING("Starting the recorder..."),
      RUNNING("Stop recording"),
      STOPPING("Stopping the recorder..."),
    }

    @JvmStatic fun getInstance(project: Project): RecorderService = project.service()

    @JvmStatic
    fun notify(project: Project, content: String, type: NotificationType) {
      // The group is looked up by the name "Journeys", so that name must match a registered
      // notification group.
      NotificationGroupManager.getInstance().getNotificationGroup("Journeys").createNotification(content, type).notify(project)
    }
  }
}
