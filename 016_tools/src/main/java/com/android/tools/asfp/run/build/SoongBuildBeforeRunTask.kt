/*
 * Stores one Soong build step's settings as a SoongBuildBeforeRunTaskState that is saved and
 * restored through getState and loadState. Its description and build command are worked out on
 * each read from the state's command and target.
 */
package com.android.tools.asfp.run.build

import com.intellij.execution.BeforeRunTask
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.util.Key

/**
 * [BeforeRunTask] that provides configuration support for Soong build operations before deploying and launching the application.
 */
internal class SoongBuildBeforeRunTask : BeforeRunTask<SoongBuildBeforeRunTask>(ID), PersistentStateComponent<SoongBuildBeforeRunTaskState> {
  companion object {
    val ID: Key<SoongBuildBeforeRunTask> = Key.create("SoongBuild.BeforeRunTask")
  }

  private var _state: SoongBuildBeforeRunTaskState = SoongBuildBeforeRunTaskState()

  /**
   * The current task's configuration description.
   */
  val description: String? get() = when (_state.command) {
    null -> null
    BuildCommand.TARGET -> "Target build: m ${_state.target}"
    BuildCommand.FULL -> "Full build: m"
    BuildCommand.PARTIAL -> "Partial build: m sync"
  }

  /**
   * The command issued to Soong during the build operation.
   *
   * @see BuildCommand
   */
  val buildCommand: String? get() = when (_state.command) {
    null -> null
    // If target is null this yields the string "null".
    BuildCommand.TARGET -> _state.target.toString()
    // An empty target means plain `m`.
    BuildCommand.FULL -> ""
    BuildCommand.PARTIAL -> "sync"
  }

  override fun getState(): SoongBuildBeforeRunTaskState {
    return this._state
  }

  override fun loadState(state: SoongBuildBeforeRunTaskState) {
    // Resetting the count on load means the provider's before-and-after comparison measures only
    // edits made in its dialog.
    state.resetModificationCount()
    this._state = state
  }

  override fun equals(other: Any?): Boolean {
    // The cast runs only after base equality has passed; the two tasks are then equal only if
    // their states are also equal.
    if (!super.equals(other)) return false
    other as SoongBuildBeforeRunTask
    return _state == other._state
  }

  override fun hashCode(): Int {
    return super.hashCode() + _state.hashCode()
  }
}
