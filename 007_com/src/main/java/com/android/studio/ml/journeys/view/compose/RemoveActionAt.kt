/*
 * Delete handler that removes one index from the card heights, the focus requesters and the
 * listener's actions, keeping the three lists aligned by position.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import kotlin.jvm.internal.Ref

internal class RemoveActionAt(private val cardHeights: Ref.ObjectRef<SnapshotStateList<Int>>, private val itemIndex: Int, private val focusRequesterList: SnapshotStateList<FocusRequester>, private val listener: JourneysEditorViewListener) :
  () -> Unit {
  override fun invoke() {
    // element is read at call time, so whichever list the ref holds then is edited.
    cardHeights.element.removeAt(itemIndex)
    focusRequesterList.removeAt(itemIndex)
    listener.removeAction(itemIndex)
  }
}
