package com.android.tools.idea.streaming.emulator.dialogs

/**
 * With only a name, a route is DRIVING, zero seconds, no points.
 */
data class SavedRouteItem(
  val name: String,
  val description: String = "",
  val mode: TravelMode = TravelMode.DRIVING,
  val durationSeconds: Int = 0,
  val points: List<RoutePoint> = emptyList()
)
