// Stand-in for the IntelliJ Platform's com.intellij.internal.statistic.persistence.UsageStatisticsPersistenceComponent:
// whether usage statistics may be sent, and whether the consent notice shows.
package com.intellij.internal.statistic.persistence

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

@Service(Service.Level.APP)
class UsageStatisticsPersistenceComponent {
  var isAllowed: Boolean = false

  var isShowNotification: Boolean = true

  companion object {
    @JvmStatic fun getInstance(): UsageStatisticsPersistenceComponent = ApplicationManager.getApplication().service()
  }
}
