package com.android.altlang.dap.trace

import com.intellij.ui.SearchTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Filters the trace by the search field's text as it is typed, and keeps it in the settings for the next session. */
internal class SearchDocumentListener(private val tab: DapTraceTab, private val field: SearchTextField) : DocumentListener {
  override fun insertUpdate(e: DocumentEvent) = changed()

  override fun removeUpdate(e: DocumentEvent) = changed()

  override fun changedUpdate(e: DocumentEvent) = changed()

  private fun changed() {
    val text = field.text
    tab.model.setFilter(text)
    tab.settings?.filter = text
  }
}
