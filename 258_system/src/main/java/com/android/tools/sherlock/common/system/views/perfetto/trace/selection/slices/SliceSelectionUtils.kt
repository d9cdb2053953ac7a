package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceTrack
import com.google.common.util.concurrent.ListenableFuture
import java.awt.Toolkit

object SliceSelectionUtils {
  /**
   * Handles a click on a slice and updates the selection based on the id and type. If the
   * ctrl/cmd (depending on the OS) key is being pressed, then the slice will be added to the
   * existing selection.
   */
  fun onSliceClick(
    id: Long,
    type: Selection.Kind,
    track: SliceTrack<*>,
    state: PerfettoTraceState,
    mods: Int,
  ): Boolean {
    // Ctrl on most platforms and Cmd on macOS; holding it makes the click add to the current
    // selection instead of replacing it.
    val mainModifierMask = Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
    val isAddToSelection = (mods and mainModifierMask) != 0
    // Negative ids are never looked up; returning false tells the caller the click selected
    // nothing.
    if (id >= 0) {
      updateSelectionState(type, isAddToSelection, track.getSlice(id), state)
      return true
    }
    return false
  }

  private fun updateSelectionState(
    type: Selection.Kind,
    isAdding: Boolean,
    selection: ListenableFuture<out Selection<*>>,
    state: PerfettoTraceState,
  ) {
    if (isAdding) {
      state.addSelection(type, selection)
    } else {
      state.setSelections(type, selection)
    }
  }
}
