package com.android.studio.ml.bot.configuration

/** The assistant's settings of one project. */
interface StudioBotProjectSettings {
  /** The user's answer for this project when context sharing is asked per project. */
  var projectContextSharing: StudioBotProjectSettingsImpl.ProjectContextSharing
}
