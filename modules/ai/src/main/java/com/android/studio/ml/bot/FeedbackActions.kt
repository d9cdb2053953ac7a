package com.android.studio.ml.bot

import com.intellij.openapi.actionSystem.AnAction

/** Whether [action] asks the user for feedback on an answer (kept off an error whose model takes no feedback). */
internal fun feedbackActionFilter(action: AnAction): Boolean =
  action.templatePresentation.text?.contains("feedback", ignoreCase = true) == true
