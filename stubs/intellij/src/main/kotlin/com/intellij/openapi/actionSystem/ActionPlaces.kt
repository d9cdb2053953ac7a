// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionPlaces: the names of the places actions
// are shown in.
package com.intellij.openapi.actionSystem

object ActionPlaces {
  const val STATUS_BAR_PLACE: String = "StatusBarPlace"
}
