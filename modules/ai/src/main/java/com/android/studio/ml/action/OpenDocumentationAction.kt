/*
 * The URL is fixed when the action is built; performing it hands that URL to the platform's
 * browser launcher, whatever the event's context.
 */
package com.android.studio.ml.action

import com.android.studio.ml.SmlBundle
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Opens the product's documentation at [url] in the browser. */
class OpenDocumentationAction(private val url: String) :
  AnAction(SmlBundle.message("sml.completion.statusBarWidget.documentationAction.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    BrowserUtil.browse(url)
  }
}
