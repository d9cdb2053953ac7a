package com.android.tools.asfp.debug.attach

import com.intellij.util.ui.components.BorderLayoutPanel
import icons.StudioIcons
import java.awt.event.KeyEvent
import javax.swing.JLabel
import javax.swing.JTextField
import com.android.tools.altlang.attach.onTextChange

/**
 * View to assist in filtering text by allowing the view to update or consume text changes.
 *
 * - Avoids broadcast loops
 */
class FilterView(private val model: FilterModel) : BorderLayoutPanel() {

  val field = JTextField()

  init {
    addToLeft(JLabel(StudioIcons.Common.FILTER))
    addToCenter(field)

    // Field to model only; setIfDifferent keeps the model's change listener from echoing the same
    // text back.
    field.onTextChange {
      model.filterText.setIfDifferent(field.text)
    }

    // prime the view with data
    field.text = model.filterText.get()

    // if the model updates from another source, keep the view synchronized
    model.filterText.afterChange { value ->
      if (field.text != value) {
        // The guard matters because setting the text fires onTextChange again.
        field.text = value
      }
    }
  }

  // Use when another component in the model forwards key events, otherwise they are not sent to
  // this field
  fun handleForwardedKeys(event: KeyEvent) {

    // Backspace removes the last character, e.g. "abc" becomes "ab". It is a control character, so
    // it is never appended below.
    if (event.keyCode == KeyEvent.VK_BACK_SPACE) {
      // handle backspace while the filtered component has focus
      if (field.text.length > 0) {
        field.text = field.text.substring(0, field.text.length - 1)
      }
    }

    if (FilterModel.isValidProcessFilterCharacter(event.keyChar)) {
      // Always appends at the end, whatever the caret position.
      field.text += event.keyChar
    }
  }
}
