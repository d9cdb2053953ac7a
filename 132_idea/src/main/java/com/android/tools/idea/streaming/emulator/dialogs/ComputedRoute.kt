package com.android.tools.idea.streaming.emulator.dialogs

/** A route computed between two places. */
data class ComputedRoute(
  val points: List<RoutePoint>,
  val totalDurationSeconds: Int,
  val originLabel: String,
  val destinationLabel: String,
  val travelMode: TravelMode,
)
