// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.breakpoints.SuspendPolicy.
package com.intellij.xdebugger.breakpoints

/** What a breakpoint stops when hit: every thread, its own thread, or nothing (e.g. a logging breakpoint). */
enum class SuspendPolicy { ALL, THREAD, NONE }
