package com.android.tools.idea.streaming.emulator.dialogs

/** How a route is travelled, and so how fast its points follow each other. */
enum class TravelMode(val displayName: String, val defaultSpeedMetersPerSecond: Double) {
  DRIVING("Driving", 13.9),
  CYCLING("Cycling", 4.5),
  WALKING("Walking", 1.4),
}
