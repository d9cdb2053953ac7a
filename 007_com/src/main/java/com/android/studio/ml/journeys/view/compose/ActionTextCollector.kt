/*
 * Watches edited text for a new action and hands each non-empty value to the listener, moving the
 * focus index to the slot just past the current list.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.runtime.MutableIntState
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import kotlinx.coroutines.flow.FlowCollector

internal class ActionTextCollector(private val model: JourneysEditorViewModel, private val listener: JourneysEditorViewListener, private val focusIndex: MutableIntState) :
  FlowCollector<String> {
  override suspend fun emit(text: String) {
    if (text.length > 0) {
      // The list size is read before the listener runs. With three actions, focus goes to index 3.
      focusIndex.intValue = model.actionValueList.value.size
      listener.addNewActionWithText(text)
    }
  }
}
