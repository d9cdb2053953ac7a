package com.android.tools.asfp.sync

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.sync.Mutex

/**
 * Project-level state for per-module project loading: a [lock] and the last loader [result].
 */
@Service(Service.Level.PROJECT)
class PerModuleProjectState {
  /**
   * A coroutine Mutex is not reentrant, so a holder must not try to lock it again.
   */
  val lock: Mutex = Mutex()

  /**
   * Volatile so readers that do not hold the lock still see the latest result.
   */
  @Volatile var result: PerModuleProjectLoader.Result? = null

  companion object {
    fun getInstance(project: Project): PerModuleProjectState = project.service()
  }
}
