// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ProjectModelExternalSource: who added a model part.
package com.intellij.openapi.roots

data class ProjectModelExternalSource(val id: String)
