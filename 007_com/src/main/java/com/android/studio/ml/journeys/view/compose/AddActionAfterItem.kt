/*
 * Click handler that inserts a blank action below one item and moves focus onto it; for item 2,
 * both are 3.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.runtime.MutableIntState
import com.android.studio.ml.journeys.view.JourneysEditorViewListener

internal class AddActionAfterItem(private val listener: JourneysEditorViewListener, private val itemIndex: Int, private val focusIndex: MutableIntState) :
  () -> Unit {
  override fun invoke() {
    listener.addNewActionAt(itemIndex + 1)
    focusIndex.intValue = itemIndex + 1
  }
}
