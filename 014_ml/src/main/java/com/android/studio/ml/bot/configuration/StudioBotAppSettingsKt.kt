/*
 * Answers whether project context may be shared by combining the app-wide mode with the
 * per-project choice.
 */
@file:JvmName("StudioBotAppSettingsKt")

package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Increment the onboarding version to repeat flow.
 */
private const val CURRENT_ONBOARDING_VERSION = 3

fun StudioBotAppSettings.isContextSharingEnabled(project: Project): Boolean =
    when (contextSharingMode) {
        ContextSharingMode.NeverShare, ContextSharingMode.Unknown -> false
        ContextSharingMode.AlwaysShare -> true
        // Only an explicit `OptedIn` yields true; `Unknown` and `OptedOut` both count as not
        // sharing.
        ContextSharingMode.AskPerProject ->
            project.service<StudioBotProjectSettings>().projectContextSharing ==
                    StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
    }
