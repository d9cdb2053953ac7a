/*
 * Pointer input handler that requests focus on each tap.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapToFocus(private val focusRequester: FocusRequester) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // detectTapGestures keeps handling taps until the pointer input scope is cancelled.
    detectTapGestures(onTap = { focusRequester.requestFocus() })
  }
}
