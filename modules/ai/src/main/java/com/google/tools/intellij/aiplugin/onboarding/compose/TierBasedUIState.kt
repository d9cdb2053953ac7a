package com.google.tools.intellij.aiplugin.onboarding.compose

/** What [TierBasedComposePage] shows: a loader, the prompt for the user's input, or the error. */
enum class TierBasedUIState { LOADING, USER_INPUT_REQUIRED, ERROR }
