// Stand-in for the IDE's LLM API ActionItem: an action an answer offers (a button with its label and what it does).
package com.android.tools.idea.studiobot

sealed class ActionItem {
  /** A button with its label, doing [action] when pressed. */
  class Button(val text: String, val action: () -> Unit = {}) : ActionItem()
}
