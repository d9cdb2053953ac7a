/*
 * Accept-all diff action that first runs the inherited accept behaviour, then the supplied
 * callback; disabledSupplier defaults to AlwaysTrue and is passed to the parent unchanged.
 */
package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.bot.diff.AcceptAllChangesAction
import com.intellij.openapi.actionSystem.AnActionEvent

class MetricLoggingAcceptAllChangesAction(
  private val metricsLoggingCallBack: () -> Unit,
  disabledSupplier: () -> Boolean = AlwaysTrue,
) :
  AcceptAllChangesAction(
    disabledSupplier = disabledSupplier,
  ) {
  override fun actionPerformed(ev: AnActionEvent) {
    super.actionPerformed(ev)
    metricsLoggingCallBack()
  }
}
