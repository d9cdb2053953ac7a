/*
 * Requests keyboard focus for a journey card through its FocusRequester whenever a tap is detected
 * on it, and handles no other gesture.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class JourneyCardTapHandler(private val focusRequester: FocusRequester) :
  PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(onTap = { focusRequester.requestFocus() })
  }
}
