// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.stepping.XSmartStepIntoVariant: one call that smart
// step into offers.
package com.intellij.xdebugger.stepping

abstract class XSmartStepIntoVariant {
  /** The call as the chooser lists it. */
  abstract val text: String
}
