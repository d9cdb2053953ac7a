// Stand-in for the IntelliJ Platform's com.intellij.openapi.externalSystem.model.project.ProjectData.
package com.intellij.openapi.externalSystem.model.project

data class ProjectData(val externalName: String, val linkedExternalProjectPath: String)
