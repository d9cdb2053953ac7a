package com.android.tools.asfp.run.configs

import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Async [SoongModuleResolver.findByName] lookup of the rule type for the chosen module.
 *
 * The resolved rule type is applied ONLY when [SoongTestRunConfiguration.moduleName] still
 * equals the lookup key AND the config has no stored rule type. Otherwise it is discarded.
 */
@Service(Service.Level.PROJECT)
internal class ModuleRuleTypeResolver(
  private val project: Project,
  private val scope: CoroutineScope,
) {
  /** Dispatcher the lookup runs on; replaceable in tests. */
  @VisibleForTesting internal var lookupDispatcher: CoroutineDispatcher = Dispatchers.Default

  /**
   * The lookup runs on [lookupDispatcher], so the config is updated off the calling thread. The
   * Job is returned.
   */
  fun resolve(config: SoongTestRunConfiguration, moduleName: String) = scope.launch(lookupDispatcher) {
    // smartReadAction waits for indexing to finish, so the checks below can run long after this
    // call returns.
    val ruleType = smartReadAction(project) {
      SoongModuleResolver.getInstance(project).findByName(moduleName)?.ruleType
    } ?: return@launch  // module or rule type not found: leave the config unchanged
    if (config.moduleName != moduleName) return@launch  // changed module since lookup started
    // A rule type set while the lookup ran is kept, not overwritten.
    if (config.moduleRuleType == null) config.moduleRuleType = ruleType
  }

  companion object {
    fun getInstance(project: Project): ModuleRuleTypeResolver = project.service()
  }
}
