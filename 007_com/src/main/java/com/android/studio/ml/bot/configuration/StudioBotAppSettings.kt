/*
 * Decides whether a project's context may be shared. Business Gemini users with the always-share
 * flag set share unconditionally; for everyone else the app-wide mode decides, and AskPerProject
 * defers to the project's own opt-in.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

private const val CURRENT_ONBOARDING_VERSION = 3

fun StudioBotAppSettings.isContextSharingEnabled(project: Project): Boolean {
  val useGeminiEnterprise = GeminiUserInfo.isBusiness(GeminiUserInfoProvider.current().userInfo.value)

  if (useGeminiEnterprise && StudioBotFlags.getInstance().alwaysShareContext()) {
    return true
  }

  return when (contextSharingMode) {
    ContextSharingMode.AlwaysShare -> true
    ContextSharingMode.AskPerProject ->
      project.service<StudioBotProjectSettings>().projectContextSharing ==
        StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
    // Unknown counts as NeverShare, so nothing is shared until a mode is chosen.
    ContextSharingMode.NeverShare, ContextSharingMode.Unknown -> false
  }
}
