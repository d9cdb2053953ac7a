// Stand-in for the IntelliJ Platform's ModuleEntity.Builder (com.intellij.platform.workspace.jps.entities): the
// stand-in's entities are changeable themselves.
package com.intellij.platform.workspace.jps.entities

typealias ModuleEntityBuilder = ModuleEntity
