package com.android.studio.ml.bot.ui

/** The screen that the chat tool window shows. */
sealed interface NavDestination {
  /** Waiting to learn who the user is and which model is active. */
  data object Initializing : NavDestination

  /** The user must sign in first. */
  data object Login : NavDestination

  /** The user goes through the model's onboarding. */
  data object Onboarding : NavDestination

  /** The chat cannot run here (e.g. an unsupported region or configuration). */
  data object Unsupported : NavDestination

  /** The conversation: the timeline and the query box. */
  data object Timeline : NavDestination

  /** A screen change that leaves the current screen as it is. */
  data object Ignore : NavDestination
}
