/*
 * Handles gcert changes for one project: expiry shows a notification whose callback clears it as a
 * refresh would, and a refresh clears that project's open notifications.
 */
package com.android.tools.asfp.gcert

import com.android.tools.asfp.application.GcertChangeNotifier
import com.android.tools.asfp.application.GcertManager
import com.intellij.openapi.project.Project

class GcertProjectListener(private val project: Project) : GcertChangeNotifier {
  override fun onGcertRefreshed() {
    GcertManager.getInstance().clearOpenNotificationsFor(project)
  }

  override fun onGcertExpired() {
    GcertManager.getInstance().notifyGcertExpired(project) { onGcertRefreshed() }
  }
}
