package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.permodule.PerModuleProjectModel
import com.intellij.openapi.components.Service
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class DependencyBuildService {

  /**
   * Cached state derived from [model]. The memo maps are ConcurrentHashMaps, so they
   * can be filled concurrently. The file-availability caches ([filesMissing] and
   * [processorsMissing]) start empty and are the ones dropped by [forgettingFilesOnDisk].
   * [closures] and [buildsNothing] are carried over.
   */
  private class StateCache(
    val model: PerModuleProjectModel,
    val closures: ConcurrentHashMap<String, Set<String>> = ConcurrentHashMap(),
    val buildsNothing: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap(),
  ) {
    /**
     * Declared in the body rather than the constructor, so every StateCache, copies included,
     * starts with empty maps.
     */
    val filesMissing = ConcurrentHashMap<String, Boolean>()
    val processorsMissing = ConcurrentHashMap<String, Boolean>()
    /**
     * Set on every construction, so a copy from forgettingFilesOnDisk gets a new start time;
     * nanoTime values only make sense as differences, not as clock times.
     */
    val sinceNanos: Long = System.nanoTime()

    /**
     * A copy where the file-on-disk caches are fresh but the model, [closures] and
     * [buildsNothing] are carried over.
     */
    fun forgettingFilesOnDisk(): StateCache = StateCache(model, closures, buildsNothing)
  }
}
