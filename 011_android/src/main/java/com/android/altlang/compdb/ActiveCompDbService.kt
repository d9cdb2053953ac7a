package com.android.altlang.compdb

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import java.util.concurrent.atomic.AtomicReference

/** Per-project holder for the currently active comp-DB [SynthesisResult]. */
@Service(Service.Level.PROJECT)
class ActiveCompDbService {
  /**
   * One atomic slot, so that recoverIfAbsent can compare-and-set against explicit assignments.
   */
  private val active = AtomicReference<SynthesisResult?>(null)

  /** The clangd major version, or null while unknown. Consumers must null-check. */
  @Volatile
  var clangdMajor: Int? = null

  var activeSynthesis: SynthesisResult?
    get() = active.get()
    set(value) = active.set(value)

  /**
   * Atomically install [recovered] only when no result is currently published, returning the
   * winning value. An explicit [activeSynthesis] set always wins: a recovery fills the gap only
   * while the slot is still empty.
   */
  fun recoverIfAbsent(recovered: SynthesisResult): SynthesisResult {
    // A lost CAS means a value is already set. The fallback to recovered only covers a concurrent
    // reset to null between the two reads.
    return if (active.compareAndSet(null, recovered)) recovered else (active.get() ?: recovered)
  }

  companion object {
    fun getInstance(project: Project): ActiveCompDbService = project.service()
  }
}
