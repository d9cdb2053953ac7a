// Stand-in for the IntelliJ Platform's inspection tool wrapper (com.intellij.codeInspection.ex.InspectionToolWrapper),
// as a profile hands it out: the inspection itself.
package com.intellij.profile.codeInspection

import com.intellij.codeInspection.InspectionProfileEntry

class InspectionProfileTool(private val tool: InspectionProfileEntry) {
  fun getTool(): InspectionProfileEntry = tool
}
