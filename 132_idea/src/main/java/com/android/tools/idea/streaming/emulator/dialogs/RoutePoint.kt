package com.android.tools.idea.streaming.emulator.dialogs

/** A point of a route, reached [delaySeconds] after the point before it. */
data class RoutePoint(val latitude: Double, val longitude: Double, val elevation: Double, val delaySeconds: Double)
