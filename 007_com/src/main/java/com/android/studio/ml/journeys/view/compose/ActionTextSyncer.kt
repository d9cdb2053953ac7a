/*
 * Streams the text field's contents into an ActionTextCollector, so typed text becomes a new
 * action. The call suspends while the coroutine keeps collecting.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener

internal class ActionTextSyncer(private val textState: TextFieldState, private val model: JourneysEditorViewModel, private val listener: JourneysEditorViewListener, private val focusIndex: MutableIntState) {

  suspend fun sync() = run {
    // snapshotFlow emits the current text first, then each distinct changed value read inside a
    // snapshot. The collector drops empty strings.
    snapshotFlow { textState.text.toString() }
      .collect(ActionTextCollector(model, listener, focusIndex))
  }
}
