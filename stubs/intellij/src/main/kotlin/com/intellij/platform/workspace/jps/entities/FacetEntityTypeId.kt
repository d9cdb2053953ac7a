// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.jps.entities.FacetEntityTypeId.
package com.intellij.platform.workspace.jps.entities

data class FacetEntityTypeId(val name: String)
