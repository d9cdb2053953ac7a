/*
 * Tracks whether the machine holds production certificates by running the gcertstatus command on
 * an IO thread and storing the outcome in hasProdAccess. pollGcert repeats that check in an
 * endless loop, while refreshGcert runs it once. Each check publishes refreshed or expired events
 * on the application message bus. Callers react to expiry with notifyGcertExpired, which shows one
 * warning per project whose button reruns the check and calls back once access returns.
 */
package com.android.tools.asfp.application

import com.android.tools.asfp.project.ExpireOnCloseNotification
import com.android.tools.idea.concurrency.createChildScope
import com.intellij.notification.Notifications
import com.intellij.notification.NotificationType
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.io.awaitExit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

internal class GcertManager : Disposable {

  companion object {

    val instance: GcertManager
      get() = service()

    private val LOG: Logger
      get() = logger<GcertManager>()
  }

  private val scope = AsfpApplicationManager.instance.rootScope
    .createChildScope(
      true,
      CoroutineName("AsfpGcert"),
      this
    )

  private val notificationsManager = NotificationsManager.getNotificationsManager()

  /**
   * Volatile because checkGcert writes it on IO threads while other threads read it, such as
   * requireGcert and the notification action.
   */
  @Volatile
  var hasProdAccess = false

  override fun dispose() {
  }

  /**
   * Each call launches its own loop, so calling twice doubles the checks; with the defaults it
   * checks at once, then every 3 seconds, whether at least 30 minutes of validity remain.
   */
  fun pollGcert(
    buffer: Duration = 30.minutes,
    sleep: Duration = 3.seconds,
  ) {
    scope.launch {
      withContext(Dispatchers.IO) {
        //retry forever until cancelled
        while (true) {
          checkGcert(buffer)
          delay(sleep.inWholeMilliseconds)
        }
      }
    }
  }

  suspend fun refreshGcert() {
    require(AsfpApplicationManager.instance.isInternal)

    withContext(Dispatchers.IO) {
    }
    checkGcert()
  }

  /**
   * If the process fails to start, hasProdAccess keeps its old value and no event is sent.
   * onGcertRefreshed fires only on a false-to-true change, but onGcertExpired fires on every
   * failing check, so while polling it repeats every few seconds.
   */
  private suspend fun checkGcert(timeout: Duration = 30.minutes) {
    require(AsfpApplicationManager.instance.isInternal)

    withContext(Dispatchers.IO) {
      val prev = hasProdAccess
      try {
        // Exit code 0 means access; the margin is in whole minutes, so 30.minutes gives
        // "--check_remaining=30m" and 90 seconds truncates to "1m".
        hasProdAccess = ProcessBuilder("gcertstatus", "--check_loas2", "--nocheck_ssh", "--check_remaining=${timeout.inWholeMinutes}m")
          .start()
          .awaitExit() == 0
      } catch (e: Exception) {
        LOG.warn("Unable to check gcert status", e)
        return@withContext
      }
      when {
        hasProdAccess && !prev -> {
          ApplicationManager.getApplication().messageBus
            .syncPublisher(GcertChangeNotifier.TOPIC)
            .onGcertRefreshed()
        }
        !hasProdAccess -> {
          ApplicationManager.getApplication().messageBus
            .syncPublisher(GcertChangeNotifier.TOPIC)
            .onGcertExpired()
        }
      }
    }
  }

  /**
   * Expired events can arrive on every poll cycle, so this keeps the warnings to one open
   * notification per project.
   */
  fun notifyGcertExpired(project: Project, onSuccessfulGcertRefresh: () -> Any) {
    if(getOpenNotificationsFor(project).isNotEmpty()){
      //don't create any more notifications if some are already open
      return
    }
    Notifications.Bus.notify(
      GcertExpiredNotification(
        onSuccessfulGcertRefresh = onSuccessfulGcertRefresh
      ),
      project
    )
  }

  private fun getOpenNotificationsFor(project: Project): Array<GcertExpiredNotification> =
    notificationsManager.getNotificationsOfType(GcertExpiredNotification::class.java, project)

  fun clearOpenNotificationsFor(project: Project) {
    getOpenNotificationsFor(project).forEach { it.expire() }
  }

  inner class GcertExpiredNotification(
    onSuccessfulGcertRefresh: () -> Any,
  ) : ExpireOnCloseNotification(
    "Asfp Action Required",
    "LOAS certificates are expired!",
    NotificationType.WARNING
  ) {
    init {
      addAction(
        object : AnAction("Refresh LOAS certificates") {
          override fun actionPerformed(e: AnActionEvent) {
            scope.launch {
              // refreshGcert checks with the default 30-minute margin, so the callback runs only
              // if at least that much validity remains afterward.
              refreshGcert()
              if (hasProdAccess) {
                onSuccessfulGcertRefresh()
              }
            }
          }
        }
      )
    }
  }
}
