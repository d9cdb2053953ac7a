package com.android.tools.sherlock.common.system.perfetto.models.state

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackConfig
import com.android.tools.sherlock.common.system.views.constants.Theme
import java.util.concurrent.CopyOnWriteArrayList

/** The ids of the tracks pinned to the top of the timeline, in the order they were pinned. */
class PinnedPanelsState {
  interface Listener {
    fun onPanelPinned(id: String) {}

    fun onPanelUnpinned(id: String) {}

    /** The pinned tracks were replaced all at once. */
    fun onPinnedPanelsReloaded() {}
  }

  private val pinned = LinkedHashSet<String>()
  private val listeners = CopyOnWriteArrayList<Listener>()

  val pinnedPanels: Set<String>
    get() = LinkedHashSet(pinned)

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  fun isPinned(id: String): Boolean = id in pinned

  fun pin(id: String) {
    if (pinned.add(id)) listeners.forEach { it.onPanelPinned(id) }
  }

  fun unpin(id: String) {
    if (pinned.remove(id)) listeners.forEach { it.onPanelUnpinned(id) }
  }

  /** The pin icon shown on a track: filled when it is pinned. */
  fun icon(id: String): Theme.Icon = if (isPinned(id)) Theme.Icon.PINNED else Theme.Icon.PIN

  /** Pins the tracks saved with the editor state, in their order. */
  fun restorePinnedPanels(ids: Collection<String>) {
    pinned.clear()
    pinned.addAll(ids)
    listeners.forEach { it.onPinnedPanelsReloaded() }
  }

  /** Pins the tracks that the track builders marked to be pinned by default. */
  fun pinDefaultPanels(tracks: TrackConfig) =
    restorePinnedPanels(tracks.getAllElements().filter { it.isPinnedByDefault }.map { it.id })
}
