/*
 * Shows a filter icon beside a text field and keeps that field in two-way sync with
 * FilterModel.filterText. Each side writes to the other only when the values differ, which stops
 * the updates from looping. handleForwardedKeys lets keys typed in another component edit the
 * field.
 */
package com.android.tools.altlang.attach

import com.intellij.util.ui.components.BorderLayoutPanel
import icons.StudioIcons
import java.awt.event.KeyEvent
import javax.swing.JLabel
import javax.swing.JTextField

/**
 * Query field, just a simple wrapper around a [JTextField].
 */
class FilterView(private val model: FilterModel) : BorderLayoutPanel() {
  val field = JTextField()

  init {
    addToLeft(JLabel(StudioIcons.Common.FILTER))
    addToCenter(field)

    field.onTextChange {
      model.filterText.setIfDifferent(field.text)
    }

    // Copies the model's current text into the field before the model listener is attached.
    field.text = model.filterText.get()
    model.filterText.afterChange {
      if (field.text != it) {
        field.text = it
      }
    }
  }

  fun handleForwardedKeys(event: KeyEvent) {
    // Backspace removes the last character, and an empty field is left unchanged.
    if (event.keyCode == KeyEvent.VK_BACK_SPACE && field.text.isNotEmpty()) {
      field.text = field.text.substring(0, field.text.length - 1)
    }

    // Append forwarded characters that are accepted by the filter.
    if (FilterModel.isValidProcessFilterCharacter(event.keyChar)) {
      // The backspace character counts as an ISO control character, so it is never appended after
      // the deletion above.
      field.text += event.keyChar
    }
  }
}
