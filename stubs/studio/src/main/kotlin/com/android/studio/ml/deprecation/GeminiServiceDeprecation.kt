// Stand-in for the assistant's support-window check (the IDE's GeminiServiceDeprecation): on the user's activity with
// the assistant it compares this version with the policy that GeminiApiStatusProvider holds, and tells the user once
// when the version is out of its support window.
package com.android.studio.ml.deprecation

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicBoolean

@Service(Service.Level.APP)
class GeminiServiceDeprecation {
  private val notified = AtomicBoolean(false)

  /** Whether this version is still supported; out of the window, [userActivity] shows the notice (once). */
  fun checkWithinSlo(userActivity: Boolean): Boolean {
    val policy = GeminiApiStatusProvider.getInstance().getCurrentDeprecationPolicy()
    val within = policy.status == DeprecationPolicy.DeprecationStatus.SUPPORTED
    if (!within && userActivity && notified.compareAndSet(false, true)) {
      val title = policy.header.ifEmpty { "This version of the AI assistant is out of its support window" }
      Notifications.Bus.notify(Notification("Gemini", title, policy.description, NotificationType.WARNING))
    }
    return within
  }

  companion object {
    @get:JvmName("instance")
    val instance: GeminiServiceDeprecation
      get() = ApplicationManager.getApplication().getService(GeminiServiceDeprecation::class.java)
  }
}
