// Stand-in for the IDE's com.android.tools.idea.insights.model.event.Event: one occurrence of a crash, with the device
// it happened on and its stack trace.
package com.android.tools.idea.insights.model.event

data class Event(val eventData: EventData, val stackTrace: List<String> = emptyList()) {
  data class EventData(val device: Device, val operatingSystemInfo: OperatingSystemInfo)

  data class Device(val manufacturer: String, val model: String)

  data class OperatingSystemInfo(val displayVersion: String)
}
