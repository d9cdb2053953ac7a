/*
 * Reads the field's current text as a String, acting as the snapshotFlow producer.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.text.input.TextFieldState

internal class TextValueProvider(private val textState: TextFieldState) : () -> String {
  override fun invoke(): String {
    return textState.text.toString()
  }
}
