// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.InspectionProfileEntry: an inspection of a profile.
package com.intellij.codeInspection

abstract class InspectionProfileEntry {
  /** The inspection's short name: its class name without the "Inspection" suffix. */
  open val shortName: String
    get() = getShortName(javaClass.simpleName)

  companion object {
    @JvmStatic fun getShortName(className: String): String = className.removeSuffix("Inspection")
  }
}
