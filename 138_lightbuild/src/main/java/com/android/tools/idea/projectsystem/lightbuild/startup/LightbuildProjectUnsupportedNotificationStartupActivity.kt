/*
 * Checks at project startup whether a Lightbuild project is being opened while the Lightbuild flag
 * is off. If so, it shows a modal interruption on the EDT, which is skipped in unit test mode, and
 * then posts an error notification with two actions. After both steps a per-project service's Job
 * is completed, so other code can await the end of this activity. The companion holds the
 * notification texts and URLs.
 */
package com.android.tools.idea.projectsystem.lightbuild.startup

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystemProviderUtils
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Throws up a notification if we encounter a Lightbuild project, since Lightbuild support is disabled by default in this
 * version of Studio.
 */
class LightbuildProjectUnsupportedNotificationStartupActivity : ProjectActivity {
  /**
   * The job is completed only at the end of execute; after that, await returns immediately.
   */
  @Service(Service.Level.PROJECT)
  class LightbuildProjectUnsupportedNotificationStartupActivityService {
    private val job: CompletableJob = Job()

    suspend fun await() { job.join() }

    fun complete() = job.complete()

    companion object {
      @JvmStatic fun getInstance(project: Project): LightbuildProjectUnsupportedNotificationStartupActivityService = project.service()
    }
  }

  override suspend fun execute(project: Project) {
    // Only the modal step depends on test mode; the notification step runs either way.
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      maybeModallyInterrupt(project)
    }
    maybeNotify(project)

    LightbuildProjectUnsupportedNotificationStartupActivityService.getInstance(project).complete()
  }

  companion object {
    /**
     * TITLE is also the id used to look up the notification group in maybeNotify.
     */
    const val TITLE = "Lightbuild Support Disabled"

    /**
     * trimIndent removes the shared leading indent and the blank first and last lines, leaving a
     * two-line message.
     */
    val BODY = """
      This project uses Lightbuild for its build configuration. Lightbuild support is disabled in this version of Android Studio.
      You can open this project with a recent Canary version of Android Studio instead.
    """.trimIndent()

    const val NOT_SUPPORTED_ACTION_TEXT = "View documentation on Lightbuild support"
    const val NOT_SUPPORTED_URL = "https://developer.android.com/r/lightbuild/android-studio-lightbuild-not-supported"

    const val DOWNLOAD_PREVIEW_ACTION_TEXT = "Download a recent Canary build"
    const val DOWNLOAD_PREVIEW_URL = "https://developer.android.com/studio/preview"
  }

  /**
   * The flag and applicability checks are repeated in each method, so each method can be called on
   * its own. The action is invoked on the EDT because it is modal UI.
   */
  suspend fun maybeModallyInterrupt(project: Project) {
    val flagOn = StudioFlags.LIGHTBUILD_ENABLE.get()
    if (flagOn) return
    if (!LightbuildProjectSystemProviderUtils.isProjectApplicable(project)) return

    withContext(Dispatchers.EDT) { ModallyInterruptAction(project).invoke() }
  }

  fun maybeNotify(project: Project) {
    val flagOn = StudioFlags.LIGHTBUILD_ENABLE.get()
    if (flagOn) return
    if (!LightbuildProjectSystemProviderUtils.isProjectApplicable(project)) return

    val readMoreAction = ReadMoreAction()
    val downloadPreviewAction = DownloadPreviewAction()

    // The notification uses the ERROR type and carries the read-more and download-preview actions,
    // in that order.
    NotificationGroupManager.getInstance()
        .getNotificationGroup(TITLE)
        .createNotification(TITLE, BODY, NotificationType.ERROR)
        .addAction(readMoreAction)
        .addAction(downloadPreviewAction)
        .notify(project)
  }
}
