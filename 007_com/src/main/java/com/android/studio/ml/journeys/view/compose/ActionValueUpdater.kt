/*
 * Passes an edited prompt value for one action row to the listener's file-writing callback;
 * TextFieldSync uses it as the collector for text changes.
 */
package com.android.studio.ml.journeys.view.compose

import com.android.studio.ml.journeys.ActionData
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener

internal class ActionValueUpdater(
  private val itemIndex: Int,
  private val model: JourneysEditorViewModel,
  private val item: ActionData,
  private val listener: JourneysEditorViewListener,
) {
  suspend operator fun invoke(value: String) {
    // Skips indexes past the current value list and text equal to the item's prompt, so only real
    // edits are written.
    if (
      itemIndex < model.actionValueList.value.size && item.prettyPrintedPrompt != value
    ) {
      listener.actionValueUpdatedWriteToFile(itemIndex, value)
    }
  }
}
