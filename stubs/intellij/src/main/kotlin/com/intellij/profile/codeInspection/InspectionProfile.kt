// Stand-in for the IntelliJ Platform's inspection profile (com.intellij.codeInspection.ex.InspectionProfileImpl): the
// project's inspections by short name, with whether each is enabled.
package com.intellij.profile.codeInspection

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

open class InspectionProfile(private val inspections: List<InspectionProfileEntry>) {
  private val enabled = ConcurrentHashMap<String, Boolean>()

  fun getInspectionTool(shortName: String, project: Project?): InspectionProfileTool? =
    inspections.firstOrNull { it.shortName == shortName }?.let(::InspectionProfileTool)

  fun getTool(toolClass: Class<out InspectionProfileEntry>): InspectionProfileEntry? = inspections.firstOrNull { toolClass.isInstance(it) }

  fun setToolEnabled(shortName: String, enabled: Boolean, project: Project?) {
    this.enabled[shortName] = enabled
  }

  fun isToolEnabled(shortName: String): Boolean = enabled[shortName] ?: false
}
