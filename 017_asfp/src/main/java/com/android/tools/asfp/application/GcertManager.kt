/*
 * Tracks whether the user holds valid certificates by running gcertstatus on the IO dispatcher,
 * storing the result in a volatile flag and publishing refresh or expiry events on the application
 * message bus. A refresh runs gcert in a terminal, waits for it to exit, then checks again. Expiry
 * warnings appear at most once per project at a time, and their button calls back only if access
 * returned.
 */
package com.android.tools.asfp.application

import com.android.tools.asfp.project.ExpireOnCloseNotification
import com.android.tools.idea.concurrency.createChildScope
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.io.awaitExit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GcertManager : Disposable {

  /**
   * Child of the application root scope, with this object as its disposable parent; polling and
   * button clicks launch here.
   */
  internal val scope = AsfpApplicationManager.getInstance().rootScope.createChildScope(
    true,
    CoroutineName("AsfpGcert"),
    this,
  )

  /**
   * Written on IO threads and read elsewhere, such as in the notification action; false until a
   * check succeeds.
   */
  @Volatile
  var hasProdAccess: Boolean = false

  override fun dispose() {}

  fun pollGcert(
    buffer: Duration = 30.minutes,
    sleep: Duration = 3.seconds,
  ) {
    // Runs until the scope is cancelled. A 30-minute buffer becomes --check_remaining=30m, and a
    // 3-second sleep becomes 3000 ms.
    scope.launch {
      withContext(Dispatchers.IO) {
        while (true) {
          checkGcert(buffer)
          delay(sleep.inWholeMilliseconds)
        }
      }
    }
  }

  /**
   * Awaiting the terminal's exit lets the next check see the result of the user's gcert run;
   * non-internal builds fail the require.
   */
  suspend fun refreshGcert() {
    require(AsfpApplicationManager.getInstance().isInternal)
    withContext(Dispatchers.IO) {
      ProcessBuilder("x-terminal-emulator", "-e", "/bin/bash", "-c", "gcert").start().awaitExit()
    }
    checkGcert()
  }

  // Runs gcertstatus to update [hasProdAccess] and publishes refresh/expiry events.
  private suspend fun checkGcert(buffer: Duration = 30.minutes) {
    require(AsfpApplicationManager.getInstance().isInternal)
    withContext(Dispatchers.IO) {
      val command = arrayOf("gcertstatus", "--check_loas2", "--nocheck_ssh", "--check_remaining=${buffer.inWholeMinutes}m")
      val prev = hasProdAccess
      // If the process can't start, the flag keeps its old value and nothing is published.
      val exitCode = try {
        ProcessBuilder(*command).start().awaitExit()
      } catch (e: Exception) {
        LOG.warn("Unable to check gcert status", e)
        return@withContext
      }
      // Refreshed fires only on a false-to-true change, but expired fires on every failed check.
      hasProdAccess = exitCode == 0
      if (hasProdAccess && !prev) {
        ApplicationManager.getApplication().messageBus.syncPublisher(GcertChangeNotifier.TOPIC).onGcertRefreshed()
      } else if (!hasProdAccess) {
        ApplicationManager.getApplication().messageBus.syncPublisher(GcertChangeNotifier.TOPIC).onGcertExpired()
      }
    }
  }

  private val notificationsManager = NotificationsManager.getNotificationsManager()

  fun notifyGcertExpired(project: Project, onSuccessfulGcertRefresh: () -> Any) {
    // Prevents stacked warnings when expiry is reported on each poll.
    if (getOpenNotificationsFor(project).isNotEmpty()) return
    Notifications.Bus.notify(GcertExpiredNotification(onSuccessfulGcertRefresh), project)
  }

  private fun getOpenNotificationsFor(project: Project): Array<out GcertExpiredNotification> {
    return notificationsManager.getNotificationsOfType(GcertExpiredNotification::class.java, project)
  }

  fun clearOpenNotificationsFor(project: Project) {
    getOpenNotificationsFor(project).forEach { it.expire() }
  }

  inner class GcertExpiredNotification(onSuccessfulGcertRefresh: () -> Any) : ExpireOnCloseNotification(
    "Asfp Action Required",
    "LOAS certificates are expired!",
    NotificationType.WARNING,
  ) {
    init {
      addAction(object : AnAction("Refresh Gcert") {
        override fun actionPerformed(e: AnActionEvent) {
          scope.launch {
            refreshGcert()
            // Uses the flag set by the check at the end of refreshGcert.
            if (hasProdAccess) {
              onSuccessfulGcertRefresh()
            }
          }
        }
      })
    }
  }

  companion object {
    fun getInstance(): GcertManager = service()

    /** [getInstance], under the name the callers use. */
    val instance: GcertManager
      @JvmName("instance") get() = getInstance()
    private val LOG get() = Logger.getInstance(GcertManager::class.java)
  }
}
