/*
 * Swing document filter that lets an insert or replace through only when every character of the
 * new text is a digit; any other edit is silently dropped.
 */
package com.android.studio.ml.templates.modelproviders

import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

class DigitDocumentFilter : DocumentFilter() {
  override fun insertString(fb: FilterBypass?, offset: Int, string: String?, attr: AttributeSet?) {
    // A null string is dropped, but an empty one passes because all() is true when there are no
    // characters.
    if (string != null && string.all { it.isDigit() }) {
      super.insertString(fb, offset, string, attr)
    }
  }

  override fun replace(fb: FilterBypass?, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
    if (text != null && text.all { it.isDigit() }) {
      super.replace(fb, offset, length, text, attrs)
    }
  }
}
