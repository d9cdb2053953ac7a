package com.android.tools.idea.compose.preview.interactive

import androidx.compose.runtime.MutableState
import com.android.tools.idea.compose.preview.BackNavigationEdge
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private suspend fun handleBackPress(
  selectedEdge: MutableState<BackNavigationEdge>,
  onBackPressStart: (BackNavigationEdge) -> Unit,
  onBackPress: () -> Unit,
  backStarted: MutableState<Boolean>,
) {

  // Start the back gesture once, then wait briefly before completing the back press.
  if (!backStarted.value) {
    // Set before the delay suspends, so an overlapping call skips the start and only completes.
    backStarted.value = true
    onBackPressStart(selectedEdge.value)
    delay(100.toDuration(DurationUnit.MILLISECONDS))
  }
  // Runs on every call, even when the start was skipped.
  onBackPress()
}
