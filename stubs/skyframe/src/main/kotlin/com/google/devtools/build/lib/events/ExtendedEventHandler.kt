// Stand-in for Bazel's events ExtendedEventHandler: takes reported events and posted objects.
package com.google.devtools.build.lib.events

interface ExtendedEventHandler {
  fun handle(event: Event)

  fun post(obj: Postable)

  /** Marker of objects sent through [post]. */
  interface Postable
}
