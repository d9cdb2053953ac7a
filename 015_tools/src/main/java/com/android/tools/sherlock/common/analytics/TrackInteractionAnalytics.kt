/*
 * Sends one analytics event for each track interaction, tagged with the kind of track involved.
 * Group and pin toggles find the kind by looking the track id up in the given TrackConfig.
 * Selections take the kind straight from the selection's own grouping, so they need no lookup.
 */
package com.android.tools.sherlock.common.analytics

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.google.wireless.android.sdk.stats.SherlockEvent
import com.google.wireless.android.sdk.stats.SherlockEvent.PerfettoTrackInteractionMetadata.Interaction

/** Records what is done with the timeline's tracks, by the kind of track. */
object TrackInteractionAnalytics {
  fun logTrackGroupToggled(tracks: TrackConfig, id: String, expanded: Boolean) =
    log(Interaction.TRACK_GROUP_TOGGLED, kindOf(tracks, id), expanded)

  fun logTrackPinToggled(tracks: TrackConfig, id: String, pinned: Boolean) =
    log(Interaction.TRACK_PIN_TOGGLED, kindOf(tracks, id), pinned)

  /** One event per kind of item selected. */
  fun logTrackItemSelected(selection: Selection.Selections?) {
    // A null selection logs nothing, and kinds with an empty item list are skipped; for selections
    // the enabled field is always true.
    selection?.forEach { kind, items -> if (!items.isEmpty()) log(Interaction.TRACK_ITEM_SELECTED, kind.name, true) }
  }

  /**
   * An id that findElement does not resolve, or an element without a kind, is still logged, under
   * UNKNOWN.
   */
  private fun kindOf(tracks: TrackConfig, id: String): String = tracks.findElement(id)?.trackKind?.name ?: "UNKNOWN"

  private fun log(interaction: Interaction, trackKind: String, enabled: Boolean) {
    SherlockAnalytics.sherlockEvent(SherlockEvent.Type.PERFETTO_TRACK_INTERACTION)
      .setPerfettoTrackInteractionMetadata(
        SherlockEvent.PerfettoTrackInteractionMetadata.newBuilder()
          .setInteraction(interaction)
          .setTrackKind(trackKind)
          .setEnabled(enabled)
      )
      .log()
  }
}
