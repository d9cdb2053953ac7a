package com.android.tools.asfp.sync

/** The actions of an IDE module's generated-files widget; [DependencyBuildService.click] asks it what a click builds. */
class DependencyWidgetActionProvider {
  companion object {
    /**
     * Whether a click on a module's widget also runs its annotation processors: when their outputs are what the module
     * lacks, or when its files show errors although its generated files are there.
     */
    fun buildsProcessors(state: DependencyState?, hasErrors: Boolean): Boolean =
      state == DependencyState.PROCESSORS_MISSING || state == DependencyState.READY && hasErrors
  }
}
