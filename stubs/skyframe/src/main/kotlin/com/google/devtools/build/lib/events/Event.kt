// Stand-in for Bazel's events Event: a message with a kind.
package com.google.devtools.build.lib.events

/**
 * Unlike Bazel's Event, this one carries no location or tag.
 */
data class Event(val kind: EventKind, val message: String) {
  override fun toString(): String = "$kind: $message"

  companion object {
    @JvmStatic fun info(message: String) = Event(EventKind.INFO, message)

    @JvmStatic fun warn(message: String) = Event(EventKind.WARNING, message)

    @JvmStatic fun error(message: String) = Event(EventKind.ERROR, message)

    @JvmStatic fun progress(message: String) = Event(EventKind.PROGRESS, message)
  }
}
