/*
 * Provides an IDE action that collects service bundle settings and writes the bundle to disk.
 * Inside one coroutine, it first looks up the vsidlc path on the IO dispatcher. It then builds and
 * shows the dialog on the EDT, and runs ServiceBundleGenerator under a cancellable background
 * progress task. When generation finishes, it refreshes the virtual file system and posts a
 * notification. A failure other than cancellation is logged and shown in an error dialog instead.
 */
package com.android.tools.sdv.actions

import com.android.tools.asfp.project.getAndroidBuildTop
import com.android.tools.sdv.bundle.ServiceBundleGenerator
import com.android.tools.sdv.bundle.VsidlcPathResolver
import com.android.tools.sdv.bundle.ui.NewServiceBundleDialog
import com.intellij.ide.projectView.ProjectView
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val LOG = Logger.getInstance(NewServiceBundleAction::class.java)


/** Opens a dialog capturing service bundle parameters and generates the bundle files. */
class NewServiceBundleAction : AnAction(), DumbAware {

  // update runs on a background thread; this is enough because update reads only e.project.
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Only require a project.
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // This is null when no file is selected; it is passed to the dialog as its starting directory.
    val initialDirectory = e.getData(CommonDataKeys.VIRTUAL_FILE)

    // The vsidlc lookup runs on Dispatchers.IO; the dialog is built and shown on Dispatchers.EDT.
    currentThreadCoroutineScope().launch {
      val vsidlcPath = withContext(Dispatchers.IO) { VsidlcPathResolver.findVsidlc(project) }

      // The dialog is a Swing component, so it is created on the EDT.
      val dialog = withContext(Dispatchers.EDT) {
        NewServiceBundleDialog(
            project = project,
            initialDirectory = initialDirectory,
            initialVsidlcPath = vsidlcPath,
        )
      }

      val config = withContext(Dispatchers.EDT) {
        // showAndGet returns false when the user cancels; config is then null and the coroutine
        // returns without generating anything.
        if (!dialog.showAndGet()) null else dialog.buildConfig()
      } ?: return@launch

      // Resolving the Android build top may fail; generation then proceeds without one.
      val androidBuildTop = runCatching { getAndroidBuildTop(project) }.getOrNull()

      try {
        val bundlePath = withBackgroundProgress(project, "Generating SDV Service Bundle", cancellable = true) {
          withContext(Dispatchers.IO) {
            // This gives the blocking generator a ProgressIndicator tied to this coroutine, so
            // cancelling the background task becomes visible through the indicator.
            coroutineToIndicator { indicator ->
              val generator = ServiceBundleGenerator()
              val path = generator.generate(config, androidBuildTop, indicator)
              // The refresh lets the IDE see the newly written files; if the path is not found,
              // the refresh is skipped.
              LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)?.let { generatedDir ->
                VfsUtil.markDirtyAndRefresh(true, true, true, generatedDir)
              }
              path
            }
          }
        }
        withContext(Dispatchers.EDT) {
          NotificationGroupManager.getInstance()
            .getNotificationGroup("SDV Notifications")
            .createNotification(
              "SDV Service Bundle Created",
              "Service bundle '${config.bundleName}' generated successfully at: $bundlePath",
              NotificationType.INFORMATION
            )
            .apply {
              // This lookup does not refresh and relies on the refresh above; if it returns null,
              // the notification has no "Show in Project" action.
              val vf = LocalFileSystem.getInstance().findFileByNioFile(bundlePath)
              if (vf != null) {
                addAction(
                  NotificationAction.createSimple("Show in Project") {
                    ProjectView.getInstance(project).select(null, vf, true)
                  }
                )
              }
            }
            .notify(project)
        }
      } catch (e: CancellationException) {
        // This catch must come before the generic Exception catch, since CancellationException is
        // an Exception. Rethrowing it lets the cancellation propagate instead of being reported as
        // a failure.
        throw e
      } catch (ex: Exception) {
        LOG.warn("SDV service bundle generation failed", ex)
        withContext(Dispatchers.EDT) {
          // A null or blank message falls back to the exception's simple class name, for example
          // "IOException".
          val rawMsg = ex.message?.takeIf { it.isNotBlank() } ?: ex.javaClass.simpleName
          // An 800-character message is cut to its first 500 characters, followed by a pointer to
          // the IDE log.
          val displayMsg = if (rawMsg.length > 500) rawMsg.take(500) + "...\n(See IDE log for full details)" else rawMsg
          Messages.showErrorDialog(
            project,
            "Failed to generate SDV service bundle:\n$displayMsg",
            "SDV Service Bundle Generation Failed"
          )
        }
      }
    }
  }
}
