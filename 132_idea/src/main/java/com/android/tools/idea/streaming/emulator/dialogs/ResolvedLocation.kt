package com.android.tools.idea.streaming.emulator.dialogs

/**
 * Represents a geographic search result location.
 */
data class ResolvedLocation(
  val point: GeoPoint,
  val label: String,
  val matchedSavedPoint: SavedPointItem? = null,
)
