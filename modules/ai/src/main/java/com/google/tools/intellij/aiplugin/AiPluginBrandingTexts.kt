package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ChatWelcomeInformation
import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings

/** The AI plug-in's welcome in an empty chat. */
val chatWelcomeMessage: String
  get() = SmlIjBundle.message("aiplugin.onboarding.gcpProject.welcome.html")

/** The AI plug-in shows no note under its welcome. */
val chatWelcomeInformation: ChatWelcomeInformation? = null

/** The tips name no finish-changes shortcut: that toolbar is not part of this build. */
internal const val finishChangesMarkdown = ""

/** The tips card tells of next edit predictions while they are on. */
internal fun shouldShowNextEditTip(): Boolean = NextEditPredictionSettings.getInstance().isEnabled
