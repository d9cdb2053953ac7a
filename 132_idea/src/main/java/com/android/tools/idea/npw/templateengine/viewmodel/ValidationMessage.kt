package com.android.tools.idea.npw.templateengine.viewmodel

/** What is wrong with the values of a wizard step: a warning lets the user go on, an error does not. */
sealed interface ValidationMessage {
  val message: String

  data class Warning(override val message: String) : ValidationMessage

  data class Error(override val message: String) : ValidationMessage
}
