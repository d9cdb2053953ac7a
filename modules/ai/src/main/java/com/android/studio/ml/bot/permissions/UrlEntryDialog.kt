package com.android.studio.ml.bot.permissions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.JComponent
import javax.swing.JTextField

/** Asks for one URL to add to an allowed or blocked list. */
class UrlEntryDialog : DialogWrapper(null as Project?) {
  private val urlField = JTextField(40)

  val enteredUrl: String
    get() = urlField.text.trim()

  init {
    title = "Add URL"
    init()
  }

  override fun createCenterPanel(): JComponent = urlField
}
