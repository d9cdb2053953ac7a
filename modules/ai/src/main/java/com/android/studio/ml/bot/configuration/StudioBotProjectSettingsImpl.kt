/*
 * Keeps one project's context-sharing answer in persisted platform state: reading gives Unknown
 * while nothing is stored, and each write tells the app-wide settings listeners.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/** The assistant's settings of one project, kept in the project's settings folder. */
@State(name = "StudioBotProjectSettings", storages = [Storage("studiobot.xml")])
class StudioBotProjectSettingsImpl :
  SimplePersistentStateComponent<StudioBotProjectSettingsImpl.State>(State()), StudioBotProjectSettings {
  enum class ProjectContextSharing { OptedIn, OptedOut, Unknown }

  class State : BaseState() {
    var projectContextSharing by enum<ProjectContextSharing>()
  }

  override var projectContextSharing: ProjectContextSharing
    get() = state.projectContextSharing ?: ProjectContextSharing.Unknown
    set(value) {
      state.projectContextSharing = value
      // This runs after the state is written, so a listener that reads projectContextSharing sees
      // the new value.
      StudioBotSettingsNotificationService.getInstance().notifySettingsUpdated()
    }
}
