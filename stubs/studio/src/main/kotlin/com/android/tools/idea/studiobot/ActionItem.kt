// Stand-in for the IDE's LLM API ActionItem: an action an answer offers (a button with its label).
package com.android.tools.idea.studiobot

sealed class ActionItem {
  data class Button(val text: String) : ActionItem()
}
