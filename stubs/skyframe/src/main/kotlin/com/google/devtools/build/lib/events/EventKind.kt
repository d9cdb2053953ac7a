// Stand-in for Bazel's events EventKind.
package com.google.devtools.build.lib.events

enum class EventKind { INFO, WARNING, ERROR, PROGRESS }
