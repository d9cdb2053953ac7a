/*
 * When the action system is configured, turns on usage statistics for internal builds outside unit
 * tests and hides the notification about it; other builds keep their existing settings.
 */
package com.android.tools.asfp.stats

import com.android.tools.asfp.application.AsfpApplicationManager
import com.intellij.internal.statistic.persistence.UsageStatisticsPersistenceComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer
import com.intellij.openapi.application.ApplicationManager
import org.jetbrains.annotations.ApiStatus

class AsfpStatsInitializer() : ActionConfigurationCustomizer {
  @ApiStatus.Experimental
  override fun customize(): ActionConfigurationCustomizer.CustomizeStrategy {
    // Uses the interface's default customization strategy unchanged.
    return super.customize()
  }

  override fun customize(actionManager: ActionManager) {
    // Returns early so test runs leave the persisted statistics settings untouched.
    if (ApplicationManager.getApplication().isUnitTestMode) return
    if (AsfpApplicationManager.getInstance().isInternal) {
      UsageStatisticsPersistenceComponent.getInstance().isAllowed = true
      UsageStatisticsPersistenceComponent.getInstance().isShowNotification = false
    }
  }
}
