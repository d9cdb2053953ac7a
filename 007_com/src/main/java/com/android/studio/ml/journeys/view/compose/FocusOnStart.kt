package com.android.studio.ml.journeys.view.compose

import androidx.compose.ui.focus.FocusRequester

/**
 * Requests focus once on its FocusRequester whenever run is called.
 */
internal class FocusOnStart(private val focusRequester: FocusRequester) {
  fun run() {
    focusRequester.requestFocus()
  }
}
